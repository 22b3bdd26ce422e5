/*
 * Streams camera preview frames to the page. openStream frees any open camera, previews into a
 * texture that is never shown, and answers each frame with its size and Base64 data, marked not
 * complete; closing releases the camera. init must run first, as texture is lateinit.
 */
package com.velrerix.platform.uteachassistant.api

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Base64
import com.velrerix.platform.uteachassistant.EduBridgePlugin.Companion.sendCallback

// The app's camera stream, previewing into an off-screen texture.
class VisionApi {
    private lateinit var texture: SurfaceTexture
    private var camera: Camera? = null

    fun init() {
        texture = SurfaceTexture(0)
    }

    fun openStream(jsData: JsData) {
        release()
        // Camera.open throwing or returning null both answer -1.
        val camera = runCatching { Camera.open() }.getOrNull() ?: return sendCallback(-1, jsData, 1)
        val size = camera.parameters.previewSize
        camera.setPreviewTexture(texture)
        camera.setPreviewCallback { data, _ ->
            sendCallback(mapOf("width" to size.width, "height" to size.height, "data" to Base64.encodeToString(data, Base64.NO_WRAP)), jsData, 0)
        }
        camera.startPreview()
        this.camera = camera
    }

    fun closeStream(jsData: JsData) {
        release()
        sendCallback(0, jsData, 1)
    }

    fun release() {
        camera?.release()
        camera = null
    }
}
