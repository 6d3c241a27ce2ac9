/*
 * Backs the report-a-problem screen. It classifies the typed email for the form, runs a
 * half-second tick counter on the main looper, and sends the report through
 * ReportProblemRepository, publishing whether it was stored.
 */
package com.sollavo.v2.models

import android.os.Handler
import android.os.Looper
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.presenters.repository.ReportProblemRepository

class ReportProblemViewModel(private val repository: ReportProblemRepository) : ViewModel() {

    enum class MatchEmailResult { VALID, INVALID, EMPTY }

    companion object {
        const val TAG = "ReportProblemViewModel"
        const val TICK_MS = 500L
    }

    private val _emailLiveData = MutableLiveData<MatchEmailResult>()
    val emailLiveData: LiveData<MatchEmailResult> = _emailLiveData

    private val _responseLiveData = MutableLiveData<Boolean>()
    val responseLiveData: LiveData<Boolean> = _responseLiveData

    private val _timeLiveData = MutableLiveData<Long>()
    val timeLiveData: LiveData<Long> = _timeLiveData

    private val handler = Handler(Looper.getMainLooper())
    private var ticks = 0L
    private val tick = object : Runnable {
        override fun run() {
            // Publishes, then increments. The first tick after startTimer shows 0 at once, then
            // one more every TICK_MS, so 4 means about two seconds.
            _timeLiveData.value = ticks++
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun validateEmail(email: String) {
        _emailLiveData.value = when {
            email.isBlank() -> MatchEmailResult.EMPTY
            Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> MatchEmailResult.VALID
            else -> MatchEmailResult.INVALID
        }
    }

    fun startTimer() {
        ticks = 0L
        // Removing first keeps a single tick loop even when startTimer is called twice; the count
        // restarts at 0.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stopTimer() {
        handler.removeCallbacks(tick)
    }

    fun sendReport(email: String, message: String) {
        Logger.logD("$TAG: send report")
        // postValue rather than value, because the repository calls back on its worker thread.
        repository.sendReport(email.trim(), message) { _responseLiveData.postValue(it) }
    }
}
