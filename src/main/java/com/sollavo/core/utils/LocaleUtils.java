/*
 * Reads string resources and the layout direction from the application context. Nothing is cached,
 * so each call reflects the current configuration. A single lazily created instance is shared.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.view.View;

import com.sollavo.v2.SollavoApplication;

public class LocaleUtils {
    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    private Context getContext() {
        return SollavoApplication.getAppContext();
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * True when the current configuration lays views out right to left, as it does for an RTL
     * locale such as Arabic or Hebrew.
     */
    public boolean isRtlLocale() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
