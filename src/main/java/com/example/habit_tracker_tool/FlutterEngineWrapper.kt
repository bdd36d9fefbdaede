package com.example.habit_tracker_tool

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import c6.j_2

import io.flutter.embedding.engine.a_2

import r5.f_2

class FlutterEngineWrapper(val name: String) {

    private val methodChannelName="habit_widget_service_${name}"

    private var backgroundChannel: j_2? = null
    private var flutterEngine: a_2? = null
    private var flutterLoader: f_2? = null

    private val TAG="FlutterEngingeWrapper_${name}"

    /**
     * Throws until start has completed, and again after stop.
     */
    fun getMethodChannel():j_2{
        return backgroundChannel!!
    }

    @SuppressLint("LogNotTimber")
    fun start(context: Context){
        // Only a completed start sets flutterEngine, so later calls are no-ops.
        if(flutterEngine!=null){
            Log.i(TAG, "Engine is already started")
            return
        }
        runBlockingMainThread {
            flutterLoader = f_2()

            if (!flutterLoader!!.m()) {
                flutterLoader!!.q(context)
            }
            flutterLoader!!.g(context, null)
            // This local shadows the field until setup finishes.
            val flutterEngine= a_2(context,null, true)
            backgroundChannel = j_2(flutterEngine.j(), methodChannelName)
            // The wrapper name is the single argument passed to initWidgetData.
            flutterEngine.j().k(
                p5.a_2.c_2(
                    flutterLoader!!.i(),
                    "package:habit_tracker_tool/main_mobile.dart",
                    "initWidgetData"
                ),
                listOf(name)
            )

            this@FlutterEngineWrapper.flutterEngine = flutterEngine
        }
    }

    @SuppressLint("LogNotTimber")
    fun stop(){
        runBlockingMainThread {
            // Clearing the channel makes getMethodChannel throw until the next start.
            flutterEngine?.g()
            flutterEngine=null
            backgroundChannel=null
        }
    }
}
