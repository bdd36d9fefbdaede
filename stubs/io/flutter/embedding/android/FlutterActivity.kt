// Stand-in for the Flutter embedding's FlutterActivity, the app's own screen: it stands for the Dart UI,
// which nothing here renders.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
