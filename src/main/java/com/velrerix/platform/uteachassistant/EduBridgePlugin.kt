/*
 * Bridges a web page's JavaScript to native Android features through Flutter. Flutter forwards
 * each JS prompt string over the method channel, and the plugin parses its JSON. It routes the
 * call by the prefix of `func` to Bluetooth, vision or permission and feature checks. Replies go
 * back as JS source strings pushed through the event channel sink. The companion object holds all
 * shared state: the channels, the sink holder, the current activity, the callback counter and the
 * web-loading flag. `register` must run before any channel traffic, because it fills those
 * lateinit fields and creates the Bluetooth API.
 */
package com.velrerix.platform.uteachassistant

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velrerix.platform.uteachassistant.api.BluetoothApi
import com.velrerix.platform.uteachassistant.api.VisionApi
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class EduBridgePlugin : MethodChannel.MethodCallHandler {
    companion object {
        fun register(flutterEngine: FlutterEngine,activity:MainActivity) {
            // The channel names must match the names used on the Dart side, or no messages arrive.
            methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.velrerix.platform.uteachassistant/launch")
            eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.velrerix.platform.uteachassistant/edu_native_post_flutter")
            curActivity=activity
            val plugin = EduBridgePlugin()
            methodChannel.setMethodCallHandler(plugin)
            eventSink=EventSinkHolder()
            // `initialize` runs last because it uses `eventChannel`, which is assigned above.
            plugin.initialize()
        }

        private lateinit var methodChannel: MethodChannel
        private lateinit var eventChannel: EventChannel
        private lateinit var eventSink: EventSinkHolder

        /**
         * Shared by every `callBridge` call and never reset, so each native-to-JS call carries a
         * distinct id for as long as the process lives.
         */
        private var callbackId = 1

        lateinit var curActivity: MainActivity

        /**
         * Set by `loadingWeb` and cleared by `closeWeb` or `loadEnd`; it is only read through
         * `isWebLoading`.
         */
        private var webLoading = false

        fun isWebLoading(): Boolean {
            return webLoading
        }

        /**
         * Starts a native-to-JS call: the args, id, empty callback and function name are
         * serialized into a `window.bridgeJS.call(...)` expression for Flutter to evaluate. For
         * example, the first call sends id 1, and the counter then becomes 2.
         */
        fun callBridge(argsData:ArrayList<Any>,funcName:String) {
            val data = HashMap<String, Any>()
            data["args"] = argsData

            data["id"] = callbackId
            data["callback"] = ""
            data["func"] = funcName

            val message = mapOf(
                "js" to "window.bridgeJS.call(${Gson().toJson(data)})",
                "type" to "1",
            )
            eventSink.success(message)
            // Incremented after sending, so the message carries the id before the increment.
            callbackId++

        }

        /**
         * Answers a JS-to-native call. It echoes the JS message's id and any `callback` name,
         * passes `complete` through, and merges in `ResponseUtil.fields(0)`.
         */
        fun sendCallback(data:Any,jsData:Map<String,Any>,complete:Int) {
            val responseData = HashMap<String, Any>()
            responseData["complete"] = complete
            // Gson decodes JSON numbers into a `Map<String, Any>` as Double, so an id of 7 arrives
            // as 7.0 and is turned back into 7.
            responseData["id"] = (jsData["id"] as Double).toInt()
            responseData["data"] = data
            responseData.putAll(ResponseUtil.fields(0))
            if (jsData.containsKey("callback")) {
                responseData["callback"] = jsData["callback"] as String
            }
            val message = mapOf(
                "js" to "window.bridgeJS.onCallback(${Gson().toJson(responseData)})",
                "type" to "1"
            )

            eventSink.success(message)

        }
    }

    private lateinit var bluetooth: BluetoothApi

    private val vision = VisionApi()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "jsPrompt" -> handleJsPrompt(call, result)
            "loadingWeb" -> {
                webLoading = true
                result.success("")
            }
            "closeWeb"->{
                webLoading=false
                // Both APIs are released on close; `bluetooth` is already set because the handler
                // is only attached in `register`, after which `initialize` runs.
                vision.release()
                bluetooth.release()
                result.success("")
            }
            "loadEnd" -> {
                webLoading = false
                result.success("")
            }
            else -> result.notImplemented()
        }
    }

    private fun handleJsPrompt(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A non-String argument throws here and ends up in the catch below.
            var msg = call.arguments as String
            if (msg.startsWith("@bridge.call:")) {
                msg = msg.replace("@bridge.call:", "")
            } else if (msg.startsWith("@bridge.onCallback:")) {
                msg = msg.replace("@bridge.onCallback:", "")
            }

            val jsData: Map<String, Any> = Gson().fromJson(msg, object : TypeToken<Map<String, Any>>() {}.type)
            val func = jsData["func"] as String

            // For `common.*` calls, Flutter gets an empty reply at once, and the real answer comes
            // later through `sendCallback`. A sub-name other than the two below sends no callback
            // at all.
            if (func.startsWith("common")) {
                result.success("")
                val realFunc = func.replace("common.", "")
                when (realFunc) {
                    "hasFeature" -> checkFeature(jsData)
                    "requestFeature" -> requestFeature(jsData)
                }
            } else if (func.startsWith("bluetooth")) {
                val realFunc = func.replace("bluetooth.", "")
                dispatchBluetooth(realFunc, jsData)
                result.success("")
            } else if (func.startsWith("vision")) {
                val realFunc = func.replace("vision.", "")
                dispatchVision(realFunc, jsData)
                result.success("")
            } else {
                val data = HashMap<String, Any>()
                data["complete"] = 1
                data["id"] = (jsData["id"] as Double).toInt()
                data.putAll(ResponseUtil.fields(901))
                result.success(Gson().toJson(data))
            }
        } catch (e: Exception) {
            Log.d("edu", "dealPromptMsg====== $e")
        }
    }

    // 分发 bluetooth 调用
    private fun dispatchBluetooth(func: String, jsData: Map<String, Any>) {
        // Names not listed are ignored, and the caller still receives an empty success.
        when (func) {
            "startScanning" -> bluetooth.startScanning(jsData)
            "stopScanning" -> bluetooth.stopScanning(jsData)
            "connect" -> bluetooth.connect(jsData)
            "disconnect" -> bluetooth.disconnect(jsData)
            "discoverServices" -> bluetooth.discoverServices(jsData)
            "discoverCharacteristics" -> bluetooth.discoverCharacteristics(jsData)
            "notify" -> bluetooth.notify(jsData)
            "writeCharacteristic" -> bluetooth.writeCharacteristic(jsData)
            "requestMtu" -> bluetooth.requestMtu(jsData)
        }
    }

    // 分发 vision 调用
    private fun dispatchVision(func: String, jsData: Map<String, Any>) {
        when (func) {
            "openStream" -> vision.openStream(jsData)
            "closeStream" -> vision.closeStream(jsData)
        }
    }

    private fun getActivityContext(): Context {
        return curActivity.context
    }

    private fun checkFeature(jsData: Map<String, Any>) {
        // An empty `args` list sends no callback.
        val args = jsData["args"] as ArrayList<String>
        if (args.isNotEmpty()) {
            // The code is 0 for granted or enabled and -1 otherwise; an unrecognized feature name
            // keeps 0.
            var testCode = 0
            when (args[0]) {
                "locationPermission" -> {
                    testCode = if (ContextCompat.checkSelfPermission(
                        getActivityContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        0
                    } else {
                        -1
                    }
                }

                "bluetoothEnable" -> {
                    // A device with no Bluetooth adapter yields null here, which the safe call
                    // turns into -1.
                    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    testCode =
                        if (bluetoothAdapter?.isEnabled == true) {
                            0
                        } else {
                            -1
                        }
                }

                "locationEnable" -> {
                    val locationManager =
                        getActivityContext().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                    val gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                    val network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                    // Either provider counts, so location is reported as enabled with only network
                    // location on.
                    testCode = if (gps || network) {
                        0
                    } else {
                        -1
                    }
                }
            }

            sendCallback(testCode, jsData, 1)
        }
    }

    private fun requestFeature(jsData: Map<String, Any>) {
        val args = jsData["args"] as ArrayList<String>
        if (args.isNotEmpty()) {
            when (args[0]) {
                "locationPermission" -> {
                    // Request code 2 is passed to the activity. The user's answer is not awaited
                    // here, so the callback below always reports 0 right after asking.
                    ActivityCompat.requestPermissions(
                        curActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        2
                    )
                }
            }
            sendCallback(0, jsData, 1)
        }
    }

    /**
     * Creates a fresh `BluetoothApi` on each call, and attaches the stream handler that lets Dart
     * listeners receive the sink.
     */
    fun initialize() {
        bluetooth = BluetoothApi()
        bluetooth.init()
        vision.init()
        eventChannel.setStreamHandler(EventStreamHandler())
    }

    /**
     * Binds the Dart listener's sink to the shared holder on listen and clears it on cancel. As a
     * result, messages from `callBridge` and `sendCallback` reach Flutter only while a listener is
     * attached.
     */
    class EventStreamHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
            eventSink.setSink(sink)
            Log.d("edu", "EventChannel onListen called====$eventSink")

        }

        override fun onCancel(arguments: Any?) {
            eventSink.setSink(null)
            Log.d("edu", "EventChannel onCancel called")

        }
    }
}
