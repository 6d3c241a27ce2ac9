// Stand-in for the Ogury SDK's thumbnail (floating) ad (com.ogury.ed.OguryThumbnailAd; the SDK is not served).
// A load fills only with an ad the host (runner or test) has served for the ad unit through serveAd(),
// else it ends in onAdError(LOAD_FAILED). show() lays the ad over the activity at the given margins (dp) with
// a close button; clicking the ad or closing it calls the listener. Callbacks arrive on the main looper.
package com.ogury.ed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ogury.core.OguryError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OguryThumbnailAd {
    public static final String VIEW_TAG = "OguryThumbnailAd";
    private static final int LOAD_FAILED = 0;
    private static final int AD_DISABLED = 2;
    private static final Map<String, String> servedAds = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private OguryThumbnailAdListener listener;
    private String ad;
    private int width;
    private int height;
    private List<Class<? extends Activity>> blackListedActivities = Arrays.asList();

    public OguryThumbnailAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The host serves an ad (its text) for an ad unit; null withdraws it. */
    public static synchronized void serveAd(String adUnitId, String adText) {
        if (adText == null) servedAds.remove(adUnitId);
        else servedAds.put(adUnitId, adText);
    }

    private static synchronized String servedAd(String adUnitId) {
        return servedAds.get(adUnitId);
    }

    public void setListener(OguryThumbnailAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return ad != null;
    }

    public void load(int maxWidthDp, int maxHeightDp) {
        width = maxWidthDp;
        height = maxHeightDp;
        String served = servedAd(adUnitId);
        handler.post(() -> {
            ad = served;
            if (ad != null) listener.onAdLoaded();
            else listener.onAdError(new OguryError(LOAD_FAILED));
        });
    }

    public void show(Activity activity, int leftMarginDp, int topMarginDp) {
        if (ad == null || blackListedActivities.contains(activity.getClass())) {
            listener.onAdError(new OguryError(ad == null ? LOAD_FAILED : AD_DISABLED));
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        view.setTag(VIEW_TAG);
        TextView text = new TextView(activity);
        text.setText(ad);
        text.setOnClickListener(v -> listener.onAdClicked());
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            decor.removeView(view);
            listener.onAdClosed();
        });
        view.addView(text);
        view.addView(close);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * density), (int) (height * density));
        params.leftMargin = (int) (leftMarginDp * density);
        params.topMargin = (int) (topMarginDp * density);
        decor.addView(view, params);
        ad = null;
        listener.onAdDisplayed();
    }

    @SafeVarargs
    public final void setBlackListActivities(Class<? extends Activity>... activities) {
        blackListedActivities = Arrays.asList(activities);
    }

    /** Fragments are not tracked here: the thumbnail stays on the activity it was shown on. */
    @SafeVarargs
    public final void setBlackListFragments(Class<? extends Fragment>... fragments) {
    }

    /** Other packages' activities never host it here, so the white list changes nothing. */
    public void setWhiteListPackages(String... packages) {
    }
}
