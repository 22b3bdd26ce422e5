package com.velrerix.platform.uteachassistant

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

// Hands messages to the current sink on the main thread; drops them when there is none.
class EventSinkHolder {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sink: EventChannel.EventSink? = null

    fun setSink(sink: EventChannel.EventSink?) {
        this.sink = sink
    }

    fun success(message: Any) {
        // The sink is read when the post runs, so messages queued before setSink(null) are
        // dropped.
        mainHandler.post { sink?.success(message) }
    }
}
