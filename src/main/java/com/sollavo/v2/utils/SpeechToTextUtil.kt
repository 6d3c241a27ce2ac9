/*
 * Runs one recognition per start call. onSpeech turns the results into a listener call, and
 * badRequest reports failures. Search results and error reasons go to the full player's list
 * listener through FullPlayerUtils' shared instance when one is set.
 */
package com.sollavo.v2.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R

/**
 * Voice commands of the player screens. The listener is the screen (DrawerBaseActivity and its
 * subclasses); the recogniser maps what was said to a Command and calls the listener.
 */
class SpeechToTextUtil(private val activity: Activity, private val listener: SpeechListener) {

    enum class Command { LIVE, STOP, OPEN_PAGE, CLOSE_PAGE, NEXT, PREVIOUS, RESUME }

    interface SpeechListener {
        fun getTip(): String
        fun isCommandAvailable(command: Command?): Boolean
        fun playLive()
        fun pauseCommand()
        fun openPage()
        fun closePage()
        fun playNext()
        fun playPrevious()
        fun resumePlaying()
    }

    /**
     * Listens through Android's SpeechRecognizer while a dialog shows the listener's tip. The first result
     * naming a command goes to the listener when it is available there; any other speech is a podcast search
     * handed to the full player's list listener (FullPlayerUtils); errors and unavailable commands are a bad
     * request for it.
     */
    fun start() {
        // Without the permission it only asks for it and returns. Nothing in this class resumes
        // after the grant, so start has to be called again.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            return
        }
        // A new recogniser per call, destroyed on results, on error or by the cancel button.
        val recognizer = SpeechRecognizer.createSpeechRecognizer(activity)
        // Cancel destroys the recogniser; the results and error paths dismiss the dialog
        // themselves.
        val dialog = AlertDialog.Builder(activity).setMessage(listener.getTip())
                .setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title)) { _, _ -> recognizer.destroy() }
                .show()
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // Dismiss and destroy come first, so the listener reacts with the dialog gone and
                // the recogniser released.
                dialog.dismiss()
                recognizer.destroy()
                onSpeech(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
            }

            override fun onError(error: Int) {
                dialog.dismiss()
                recognizer.destroy()
                // The error code only goes into the reason text.
                badRequest("recognition error $error")
            }

            // The remaining callbacks are required by the interface and do nothing.
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Free-form model: whole phrases come back, and onSpeech looks for command words inside
        // them.
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
    }

    private fun onSpeech(texts: List<String>) {
        // Each result is tried in order, and within it the words in COMMAND_WORDS order, so the
        // first hit wins: a phrase holding both the live and the stop word gives LIVE. Matching is
        // a case-insensitive substring search.
        val command = texts.firstNotNullOfOrNull { text ->
            COMMAND_WORDS.entries.firstOrNull { text.contains(LocaleUtils.getInstance().getString(it.value), true) }?.key
        }
        Logger.logD("$TAG: heard $texts, command $command")
        when {
            command != null && listener.isCommandAvailable(command) -> when (command) {
                Command.LIVE -> listener.playLive()
                Command.STOP -> listener.pauseCommand()
                Command.OPEN_PAGE -> listener.openPage()
                Command.CLOSE_PAGE -> listener.closePage()
                Command.NEXT -> listener.playNext()
                Command.PREVIOUS -> listener.playPrevious()
                Command.RESUME -> listener.resumePlaying()
            }
            // A recognised but unavailable command is reported instead of being treated as a
            // search.
            command != null -> badRequest("command $command not available")
            // Only the first result, the recogniser's best guess, becomes the search text; with no
            // list listener set the speech is dropped.
            texts.isNotEmpty() -> FullPlayerUtils.getInstance().getListener()?.setPodcastsResult(texts[0])
            else -> badRequest("nothing heard")
        }
    }

    private fun badRequest(reason: String) {
        Logger.logD("$TAG: bad request: $reason")
        // With no list listener set, a Toast with the localized bad-request text is shown instead.
        FullPlayerUtils.getInstance().getListener()?.showToast(reason)
                ?: Toast.makeText(activity, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val TAG = "SpeechToTextUtil"
        /**
         * A linked map, so matching follows this declaration order; the words come from string
         * resources, so they follow the locale LocaleUtils applies.
         */
        private val COMMAND_WORDS = linkedMapOf(Command.LIVE to R.string.voice_command_live,
                Command.STOP to R.string.voice_command_stop, Command.OPEN_PAGE to R.string.voice_command_open_page,
                Command.CLOSE_PAGE to R.string.voice_command_close_page, Command.NEXT to R.string.voice_command_next,
                Command.PREVIOUS to R.string.voice_command_previous, Command.RESUME to R.string.voice_command_resume)
    }
}
