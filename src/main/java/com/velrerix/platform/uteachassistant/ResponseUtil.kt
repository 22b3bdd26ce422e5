package com.velrerix.platform.uteachassistant

// Status fields of every answer: 0 success, 901 no handler.
object ResponseUtil {
    /**
     * Every nonzero code gets the no-handler text, not only 901.
     */
    fun fields(code: Int): Map<String, Any> =
        mapOf("code" to code, "msg" to if (code == 0) "success" else "no handler for this namespace")
}
