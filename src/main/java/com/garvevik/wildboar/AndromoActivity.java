package com.garvevik.wildboar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content view through setContentView() and gives
 * the hooks that each screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a link names a screen of this app, that is an activity declared in its
     * manifest under the app's package.
     */
    public static class LinkChecker {
        public boolean isReachable(Context context, String link) {
            // A null or empty link names no screen, so it is refused before the package manager is
            // asked.
            if (link == null || link.length() == 0) {
                return false;
            }
            try {
                // The link is a class name under the app's package: "Main" becomes the package
                // name plus ".Main". A class not declared in the manifest throws
                // NameNotFoundException.
                context.getPackageManager().getActivityInfo(
                        new ComponentName(context, context.getPackageName() + '.' + link), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate so the window and theme exist before the screen's layout
        // is set.
        setContentView();
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // This base names no parent screens, so callers get an empty array, never null.
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void onToolbarSwatchReady(int vibrantSwatch, int mutedSwatch) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screen has inflated its own items into the menu; the menu is shown. This base adds no
     * items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
