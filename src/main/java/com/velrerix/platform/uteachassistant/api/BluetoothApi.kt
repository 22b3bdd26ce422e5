/*
 * Runs BLE scans, connections and GATT operations for the bridge, answering each call through
 * sendCallback, with -1 for failure. Calls whose result comes later park their call map in
 * pending, keyed by operation name plus address (plus characteristic UUID for notify); the shared
 * gattCallback answers and removes it when Android reports back. Connected handles live in gatts
 * by address, so GATT calls need a prior successful connect, and init must run first because
 * adapter is lateinit.
 */
package com.velrerix.platform.uteachassistant.api

import android.bluetooth.*
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.velrerix.platform.uteachassistant.EduBridgePlugin
import com.velrerix.platform.uteachassistant.EduBridgePlugin.Companion.sendCallback
import java.util.UUID

typealias JsData = Map<String, Any>

// The app's BLE central; args[0] of each call is the device's address.
class BluetoothApi {
    private lateinit var adapter: BluetoothAdapter
    private var scanCallback: ScanCallback? = null
    private val gatts = HashMap<String, BluetoothGatt>()

    // Calls awaiting a GATT callback, by name and address.
    private val pending = HashMap<String, JsData>()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatts[address] = gatt
                answer("connect$address", 0)
            } else {
                gatt.close()
                val dropped = gatts.remove(address) != null
                // Only one reaction follows, tried in order: a pending disconnect gets 0; else a
                // pending connect gets -1 (status 133 before connecting, say); else, if the device
                // had been connected, the page is told through bluetooth.onDisconnect.
                if (!answer("disconnect$address", 0) && !answer("connect$address", -1) && dropped) {
                    EduBridgePlugin.callBridge(arrayListOf(address), "bluetooth.onDisconnect")
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            answer("services${gatt.device.address}", gatt.services.map { it.uuid.toString() })
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            answer("mtu${gatt.device.address}", mtu)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            // Uses get, not remove, so the same call receives every later change, hex-encoded:
            // bytes 0x0a, 0xff give "0aff".
            val jsData = pending["notify${gatt.device.address}${ch.uuid}"] ?: return
            sendCallback(value.joinToString("") { "%02x".format(it) }, jsData, 0)
        }
    }

    fun init() {
        adapter = BluetoothAdapter.getDefaultAdapter()
    }

    fun startScanning(jsData: JsData) {
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = mapOf("deviceId" to result.device.address, "name" to (result.device.name ?: ""), "rssi" to result.rssi)
                // Every result answers the same startScanning call, with 0, so it is not complete.
                sendCallback(device, jsData, 0)
            }
        }
        adapter.bluetoothLeScanner.startScan(scanCallback)
    }

    fun stopScanning(jsData: JsData) {
        stopScan()
        sendCallback(0, jsData, 1)
    }

    fun connect(jsData: JsData) {
        val address = arg(jsData, 0)
        pending["connect$address"] = jsData
        // The call is parked before connectGatt so the state callback can find it; the handle
        // enters gatts only once connected.
        adapter.getRemoteDevice(address).connectGatt(EduBridgePlugin.curActivity.context, false, gattCallback)
    }

    fun disconnect(jsData: JsData) = request("disconnect", jsData) { it.disconnect() }

    fun discoverServices(jsData: JsData) = request("services", jsData) { it.discoverServices() }

    fun discoverCharacteristics(jsData: JsData) {
        val service = service(jsData) ?: return fail(jsData)
        // Reads services cached by an earlier discoverServices; before that, or for an unknown
        // UUID, the lookup gives null and -1.
        sendCallback(service.characteristics.map { it.uuid.toString() }, jsData, 1)
    }

    fun notify(jsData: JsData) {
        val ch = characteristic(jsData) ?: return fail(jsData)
        val gatt = gatts[arg(jsData, 0)]!!
        gatt.setCharacteristicNotification(ch, true)
        val config = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        // Without that descriptor only the local notification flag is set; nothing is answered
        // now, only on later changes.
        config?.let { gatt.writeDescriptor(it, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
        pending["notify${gatt.device.address}${ch.uuid}"] = jsData
    }

    fun writeCharacteristic(jsData: JsData) {
        val ch = characteristic(jsData) ?: return fail(jsData)
        // args[3] is hex, two digits a byte: "0aff" gives 10 and -1; an odd tail like "abc" ends
        // with 0x0c, and non-hex text throws.
        val bytes = arg(jsData, 3).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        sendCallback(gatts[arg(jsData, 0)]!!.writeCharacteristic(ch, bytes, ch.writeType), jsData, 1)
    }

    fun requestMtu(jsData: JsData) = request("mtu", jsData) {
        // The MTU must arrive as a Double, so 185.0 becomes 185; any other number type fails the
        // cast.
        it.requestMtu(((jsData["args"] as List<*>)[1] as Double).toInt())
    }

    fun release() {
        stopScan()
        gatts.values.forEach { it.close() }
        gatts.clear()
        pending.clear()
    }

    private fun stopScan() {
        scanCallback?.let { adapter.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
    }

    private fun request(name: String, jsData: JsData, send: (BluetoothGatt) -> Unit) {
        val gatt = gatts[arg(jsData, 0)] ?: return fail(jsData)
        // Parked before send, so a callback fired during send still finds it; a repeat call on the
        // same address replaces the earlier one.
        pending[name + gatt.device.address] = jsData
        send(gatt)
    }

    private fun service(jsData: JsData) = gatts[arg(jsData, 0)]?.getService(UUID.fromString(arg(jsData, 1)))

    private fun characteristic(jsData: JsData) = service(jsData)?.getCharacteristic(UUID.fromString(arg(jsData, 2)))

    private fun arg(jsData: JsData, index: Int) = (jsData["args"] as List<*>)[index] as String

    private fun fail(jsData: JsData) = sendCallback(-1, jsData, 1)

    private fun answer(key: String, data: Any): Boolean {
        // Removal makes each answer one-shot; false tells onConnectionStateChange that nothing was
        // waiting.
        val jsData = pending.remove(key) ?: return false
        sendCallback(data, jsData, 1)
        return true
    }
}
