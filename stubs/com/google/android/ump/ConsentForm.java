// Stand-in for UMP's consent form (com.google.android.ump.ConsentForm; UMP is not served): a dialog that asks
// for consent; either answer is stored (consent OBTAINED), closes the form and calls the dismissed listener.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    private final ConsentInformation information;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissed) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app and its partners use data to personalise ads. Do you agree?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> answer(dismissed))
                .setNegativeButton("Do not consent", (dialog, which) -> answer(dismissed))
                .show();
    }

    private void answer(OnConsentFormDismissedListener dismissed) {
        information.setAnswered();
        dismissed.onConsentFormDismissed(null);
    }
}
