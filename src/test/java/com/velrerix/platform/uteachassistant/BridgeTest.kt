/*
 * Robolectric tests for the bridge. Bridge builds MainActivity, takes the handlers the plugin left
 * on the stubbed messenger, and acts as both event sink and method result, so calls into the
 * "launch" channel and events out of "edu_native_post_flutter" are captured. prompt wraps a
 * function call in the "@bridge.call:" JSON that jsPrompt takes, and answer decodes the JSON
 * inside each event's JavaScript text. addPeripheral fakes one BLE device through Robolectric
 * shadows. Numbers come back through Gson as Double, so expectations read 3.0 or -1.0.
 */
package com.velrerix.platform.uteachassistant

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.hardware.Camera
import android.os.Looper
import com.google.gson.Gson
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

const val ADDRESS = "00:11:22:33:44:55"
const val SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
const val CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb"
const val CHANNEL = "com.velrerix.platform.uteachassistant/"

/**
 * Runs the tasks queued on the main looper, such as EventSinkHolder's posts, so events exist
 * before they are read.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Plays Flutter's Dart side and the web page.
class Bridge : EventChannel.EventSink, MethodChannel.Result {
    // setup() runs onCreate, where the stub FlutterActivity makes the engine and calls
    // configureFlutterEngine.
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val handlers = activity.flutterEngine.dartExecutor.binaryMessenger.handlers
    val events = ArrayList<String>()
    private var answer: Any? = null
    // Listening at construction makes every event from the first call land in events.
    val stream = (handlers[CHANNEL + "edu_native_post_flutter"] as EventChannel.StreamHandler).also { it.onListen(null, this) }

    override fun success(event: Any?) {
        // Maps are events, and only their "js" text is kept; anything else is taken as the direct
        // method result.
        if (event is Map<*, *>) events.add(event["js"] as String) else answer = event
    }

    override fun notImplemented() {}

    fun call(method: String, arguments: Any? = null): Any? {
        // Reset so that a call with no result returns null, as the malformed "{" prompt expects.
        answer = null
        (handlers[CHANNEL + "launch"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), this)
        idle()
        return answer
    }

    fun prompt(func: String, vararg args: Any): Any? {
        events.clear()
        // id 3 and callback "cb" are fixed, and hasFeature checks that both are echoed.
        call("jsPrompt", "@bridge.call:" + Gson().toJson(mapOf("id" to 3, "func" to func, "args" to args, "callback" to "cb")))
        return events.lastOrNull()?.let { answer()["data"] }
    }

    // Keeps the text between the first "(" and the last character, so
    // "window.bridgeJS.call({...})" yields "{...}".
    fun answer(index: Int = events.size - 1): Map<*, *> =
        Gson().fromJson(events[index].substringAfter("(").dropLast(1), Map::class.java)

    // Reads private fields by reflection; null when no stream is open.
    fun camera() = handlers[CHANNEL + "launch"]!!.field("vision")!!.field("camera") as Camera?

    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
}

fun Map<*, *>.pick(vararg keys: String) = keys.map { this[it] }

// The simulated peripheral: one service and characteristic; writes come back as notifications.
fun addPeripheral() {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    adapter.enable()
    val device = adapter.getRemoteDevice(ADDRESS)
    // The scan record is null and the shadow device has no name, so startScanning reports "".
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
    // Runs when the app calls connectGatt for this address: it builds the service, then reports
    // the link as connected.
    shadowOf(device).setGattConnectionInterceptor { gatt ->
        val link = shadowOf(gatt)
        val ch = object : BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC), PROPERTY_WRITE or PROPERTY_NOTIFY, 0) {
            // Any setValue, as the shadow's write does here, is echoed through the app's
            // gattCallback as a change, so a write comes back as a notification.
            override fun setValue(value: ByteArray) = super.setValue(value).also {
                link.gattCallback.onCharacteristicChanged(gatt, this, value)
            }
        }
        // Gives notify the descriptor it looks up, so it writes the enable value.
        ch.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        link.addDiscoverableService(BluetoothGattService(UUID.fromString(SERVICE), 0).apply { addCharacteristic(ch) })
        link.notifyConnection(ADDRESS)
    }
}

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val bridge = Bridge()

    // Starts the program: runs each line of -Dprompts as jsPrompt and prints what comes back.
    @Test
    fun example() {
        addPeripheral()
        // Each non-blank line is passed unchanged to jsPrompt; while a stream is open, a frame is
        // fed after each line.
        for (prompt in System.getProperty("prompts", "").lines().filter(String::isNotBlank)) {
            println("> $prompt\nanswer: ${bridge.call("jsPrompt", prompt)}")
            bridge.camera()?.let { shadowOf(it).invokePreviewCallback(ByteArray(460800)) }
            idle()
            bridge.events.forEach { println(it.take(200)) }
            bridge.events.clear()
        }
    }

    private fun device() = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))

    /**
     * index counts connectGatt calls on the device, so 1 is the second connection.
     */
    private fun gatt(index: Int) = shadowOf(device().bluetoothGatts[index])

    @Test
    fun hasFeature() {
        val features = listOf("locationPermission", "bluetoothEnable", "locationEnable")
        assertEquals(listOf(-1.0, -1.0, 0.0), features.map { bridge.prompt("common.hasFeature", it) })
        assertEquals(listOf(3.0, "cb"), bridge.answer().pick("id", "callback"))
        shadowOf(bridge.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(0.0, bridge.prompt("common.hasFeature", "locationPermission"))
    }

    @Test
    fun unknownNamespaceBadPromptAndRequestFeature() {
        val answer = bridge.call("jsPrompt", """@bridge.call:{"id":4,"func":"x.y"}""")
        // An unknown namespace is answered at once as the method result, code 901 and complete 1,
        // with no event.
        assertEquals("""{"msg":"no handler for this namespace","code":901,"id":4,"complete":1}""", answer)
        assertEquals(null, bridge.call("jsPrompt", "{"))
        assertEquals(0.0, bridge.prompt("common.requestFeature", "locationPermission"))
        // The permission request goes out with request code 2.
        assertEquals(2, shadowOf(bridge.activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun eventStreamCountsIdsUntilCancel() {
        repeat(2) { EduBridgePlugin.callBridge(arrayListOf("a"), "f") }
        idle()
        bridge.stream.onCancel(null)
        EduBridgePlugin.callBridge(arrayListOf(), "f")
        idle()
        // The event sent after onCancel is not delivered, so only the first two remain, with ids
        // one apart.
        assertEquals(2, bridge.events.size)
        assertTrue(bridge.events[0].startsWith("window.bridgeJS.call("))
        assertEquals(bridge.answer(0)["id"] as Double + 1, bridge.answer()["id"])
    }

    @Test
    fun visionStreamAndCloseWeb() {
        bridge.prompt("vision.openStream")
        var camera = shadowOf(bridge.camera())
        camera.invokePreviewCallback(byteArrayOf(1, 2, 3))
        idle()
        val frame = mapOf("width" to 640.0, "height" to 480.0, "data" to "AQID")
        // The shadow camera reports 640 by 480; bytes 1, 2, 3 encode to "AQID".
        assertEquals(listOf(frame, 0.0), bridge.answer().pick("data", "complete"))
        assertEquals(0.0, bridge.prompt("vision.closeStream"))
        assertTrue(camera.isReleased)
        val states = listOf("loadingWeb", "loadEnd", "loadingWeb").map { bridge.call(it)!!; EduBridgePlugin.isWebLoading() }
        addPeripheral()
        ble("connect")
        bridge.prompt("vision.openStream")
        camera = shadowOf(bridge.camera())
        bridge.call("closeWeb")
        // closeWeb clears loading, releases the camera and closes the connection.
        assertEquals(listOf(true, false, true, false), states + EduBridgePlugin.isWebLoading())
        assertTrue(camera.isReleased && gatt(0).isClosed)
    }

    private fun ble(func: String, vararg args: Any) = bridge.prompt("bluetooth.$func", ADDRESS, *args)

    @Test
    fun bluetoothJobs() {
        addPeripheral()
        assertEquals(mapOf("deviceId" to ADDRESS, "name" to "", "rssi" to -50.0), ble("startScanning"))
        assertEquals(0.0, bridge.answer()["complete"])
        assertEquals(0.0, ble("stopScanning"))
        assertEquals(0.0, ble("connect"))
        assertEquals(listOf(SERVICE), ble("discoverServices"))
        assertEquals(listOf(CHARACTERISTIC), ble("discoverCharacteristics", SERVICE))
        // notify answers nothing itself; the write below is echoed, so answer(0) is the
        // notification and the last event is the write result.
        ble("notify", SERVICE, CHARACTERISTIC)
        assertEquals(0.0, ble("writeCharacteristic", SERVICE, CHARACTERISTIC, "0aff"))
        assertEquals(listOf("0aff", 0.0), bridge.answer(0).pick("data", "complete"))
        assertEquals(185.0, ble("requestMtu", 185.0))
        assertEquals(0.0, ble("disconnect"))
        ble("connect")
        // A remote disconnect with nothing pending reaches the page as a bluetooth.onDisconnect
        // call.
        gatt(1).notifyDisconnection(ADDRESS)
        idle()
        assertEquals(listOf(listOf(ADDRESS), "bluetooth.onDisconnect"), bridge.answer().pick("args", "func"))
    }

    @Test
    fun bluetoothFailuresAnswerMinusOne() {
        assertEquals(-1.0, ble("disconnect"))
        ble("connect")
        // Without addPeripheral, the connect never succeeds; status 133 with state 0 makes the
        // parked connect answer -1.
        device().simulateGattConnectionChange(133, 0)
        idle()
        assertEquals(-1.0, bridge.answer()["data"])
        addPeripheral()
        ble("connect")
        val calls = listOf("discoverCharacteristics", "notify", "writeCharacteristic")
        // CHARACTERISTIC is passed as the service UUID, so every lookup gives null and each call
        // answers -1.
        assertEquals(List(3) { -1.0 }, calls.map { ble(it, CHARACTERISTIC, SERVICE, "00") })
    }
}
