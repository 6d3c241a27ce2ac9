/*
 * Sends one HEAD request per execute call on a new thread and reports the outcome to the listener
 * through a main-looper Handler.
 */
package com.sollavo.v2.utils

import android.os.Handler
import android.os.Looper
import com.sollavo.core.utils.Logger
import java.net.HttpURLConnection
import java.net.URL

/** Checks off the main thread that a URL answers a HEAD request; the answer comes back on the main thread. */
class LinkChecker(private val url: String?, private val listener: ResponseListener) {

    interface ResponseListener {
        fun valid()
        fun invalid()
    }

    fun execute() {
        Thread {
            val valid = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                val code = connection.responseCode
                connection.disconnect()
                // Codes 200 through 399 count as reachable, so 204 is valid and 404 is invalid.
                code in 200..399
            } catch (e: Exception) {
                Logger.logD("$TAG: $url can't be reached: $e")
                // A null or malformed url, a timeout or no network all end here and count as
                // invalid.
                false
            }
            Handler(Looper.getMainLooper()).post { if (valid) listener.valid() else listener.invalid() }
        }.start()
    }

    companion object {
        private const val TAG = "LinkChecker"
    }
}
