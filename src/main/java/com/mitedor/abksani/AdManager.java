// A stand-in for the ad service, which is not rebuilt: it shows no ad.
package com.mitedor.abksani;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    /**
     * Shows no ad: the banner container stays empty and is hidden.
     */
    static void loadBanner(Activity activity, LinearLayout container) {
        // A null container is allowed; there is then nothing to hide.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to reset.
     */
    static void reset() {
    }
}
