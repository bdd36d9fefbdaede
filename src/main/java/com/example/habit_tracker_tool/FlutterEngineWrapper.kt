/*
 * Runs a Flutter engine, not attached to any view, whose method channel name and Dart entry-point
 * argument both come from the given name. start loads Flutter, opens the channel and launches the
 * entry point on the main thread, and stop destroys the engine and drops the channel.
 * getMethodChannel works only between start and stop, and start does nothing while an engine
 * exists.
 */
package com.example.habit_tracker_tool

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import io.flutter.plugin.common.MethodChannel

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterEngineWrapper(val name: String) {

    private val methodChannelName="habit_widget_service_${name}"

    private var backgroundChannel: MethodChannel? = null
    private var flutterEngine: FlutterEngine? = null
    private var flutterLoader: FlutterLoader? = null

    private val TAG="FlutterEngingeWrapper_${name}"

    fun getMethodChannel():MethodChannel{
        return backgroundChannel!!
    }

    @SuppressLint("LogNotTimber")
    fun start(context: Context){
        // This field is set only as the last step below, so it marks a fully started engine.
        if(flutterEngine!=null){
            Log.i(TAG, "Engine is already started")
            return
        }
        runBlockingMainThread {
            flutterLoader = FlutterLoader()

            if (!flutterLoader!!.initialized()) {
                flutterLoader!!.startInitialization(context)
            }
            flutterLoader!!.ensureInitializationComplete(context, null)
            val flutterEngine= FlutterEngine(context,null, true)
            // The channel is created before the entry point runs, so it exists when the Dart code
            // starts.
            backgroundChannel = MethodChannel(flutterEngine.dartExecutor, methodChannelName)
            flutterEngine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    flutterLoader!!.findAppBundlePath(),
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
            flutterEngine?.destroy()
            flutterEngine=null
            backgroundChannel=null
        }
    }
}
