// Stand-in for Firebase Performance Monitoring, which is not served: the members the app calls.
package com.google.firebase.perf.metrics

import android.os.SystemClock

/** A named span of time with attributes; nothing is uploaded. */
class Trace(val name: String) {
    private val attributes = mutableMapOf<String, String>()
    var startTime = 0L
        private set
    var stopTime = 0L
        private set

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    fun stop() {
        stopTime = SystemClock.elapsedRealtime()
    }

    /**
     * Takes any name and any number of attributes in this stub; Firebase checks the name and caps
     * custom attributes at five.
     */
    fun putAttribute(attribute: String, value: String) {
        attributes[attribute] = value
    }

    fun getAttribute(attribute: String): String? = attributes[attribute]
}
