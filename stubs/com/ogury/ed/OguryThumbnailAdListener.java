// Stand-in for the Ogury SDK's thumbnail ad listener (com.ogury.ed.OguryThumbnailAdListener; not served).
package com.ogury.ed;

import com.ogury.core.OguryError;

public interface OguryThumbnailAdListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdError(OguryError error);
}
