// Stand-in for Google's User Messaging Platform entry point (com.google.android.ump; the UMP SDK is not served).
// Consent is required in the EEA debug geography until the user answers the consent form; the answer is kept
// in the app's preferences. Callbacks arrive on the main looper after the call returns.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        ConsentInformation information = getConsentInformation(context);
        MAIN.post(() -> {
            if (information.isConsentFormAvailable()) success.onConsentFormLoadSuccess(new ConsentForm(information));
            else failure.onConsentFormLoadFailure(new FormError());
        });
    }
}
