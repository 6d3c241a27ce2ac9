/*
 * Builds a JSON report from the user's email and message plus the app log, build details and
 * device details, then posts it to the server's reports path on a new thread.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import android.os.Build
import com.bralevio.v2.rc.BuildConfig
import com.google.gson.JsonObject
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.Logger
import kotlin.concurrent.thread

class ReportProblemRepository(private val context: Context) {

    companion object {
        const val TAG = "ReportProblemRepository"
        const val REPORTS_PATH = "reports"
    }

    // Posts the report off the main thread; onResult gets true only when the server stored it
    fun sendReport(email: String, message: String, onResult: (Boolean) -> Unit) {
        val report = JsonObject().apply {
            addProperty("email", email)
            addProperty("message", message)
            // The whole app log goes into the body, so a long log makes a large request.
            addProperty("log", Logger.getAppLog())
            addProperty("app", context.packageName)
            addProperty("version", BuildConfig.VERSION_NAME)
            addProperty("versionCode", BuildConfig.VERSION_CODE)
            addProperty("flavor", BuildConfig.FLAVOR)
            addProperty("buildType", BuildConfig.BUILD_TYPE)
            addProperty("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            addProperty("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }
        // A plain thread per call, so onResult runs on that worker thread; callers must move to
        // the main thread before touching UI or setting LiveData values.
        thread {
            val stored = try {
                ModelRequest.httpPost(REPORTS_PATH, report.toString())
                // Returning from httpPost without an exception is what counts as stored; any
                // exception gives false, and there is no retry.
                true
            } catch (e: Exception) {
                Logger.logE("$TAG: report not sent", e)
                false
            }
            Logger.logD("$TAG: report stored $stored")
            onResult(stored)
        }
    }
}
