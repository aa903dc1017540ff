package com.garvevik.wildboar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * ad area hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void show(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
