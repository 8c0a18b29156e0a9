package com.mitedor.abksani;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view through the subclass's hook, sets up
 * the action bar and hands the subclass the theme's toolbar colour.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Called from onCreate before the action bar is set up; the subclass sets its layout here.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int background, int window);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the action bar setup below, so the subclass's layout is in place by then.
        setContentView();

        // The action bar is shown only when the screen has a toolbar, and offers the up arrow
        // when there is somewhere to go up to.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Set even when the bar was hidden above, so it applies if the bar is shown later.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * The subclass has finished its onCreate, so its views exist: it gets the theme's primary
     * colour as the toolbar background and -1 (no colour) for the window.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar the title goes to the window instead.
            setTitle(resId);
        }
    }

    /**
     * The inflater and the flag are not used; this goes to the plain Activity menu hook.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The framework keeps what the subclass's onRetainCustomNonConfigurationInstance returns.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns null unless a subclass overrides it, so by default nothing is kept across a
     * configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public static class ActivityResolver {

        /**
         * True when the screen names, among its parent classes, an activity other than itself
         * that the manifest declares. The theme is not used.
         */
        public boolean isReachable(Context context, String theme) {
            // Only an AndromoActivity can list parent classes; any other context is never
            // reachable.
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) context).getParentClassNamesArray();
            String ownName = context.getClass().getName();
            PackageManager packageManager = context.getPackageManager();
            for (String name : names) {
                String className = context.getPackageName() + "." + name;
                // A screen that lists itself as a parent does not count as reachable through that
                // name.
                if (className.equals(ownName)) {
                    continue;
                }
                try {
                    // Only whether the lookup throws matters; the returned info is not used.
                    packageManager.getActivityInfo(new ComponentName(context, className), 0);
                    // The first declared parent is enough.
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next name.
                }
            }
            return false;
        }
    }
}
