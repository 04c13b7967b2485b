/*
 * Gives the podcast screens a shared lifecycle: onCreate asks the subclass for its layout and then
 * installs the toolbar, onPostCreate hands the theme's primary colour to onToolbarSwatchReady,
 * onStart reports the screen to Analytics, and onStop tells AdLoader. Subclasses answer the
 * abstract questions that steer these steps. Up from a detail screen returns to its list screen,
 * which is found by class name.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: sets the content view and the toolbar, reports the screen to
 * analytics, and takes a detail screen Up to the list screen it belongs to.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is of the given family; the app uses the material one.
     */
    public static class ThemeHelper {
        public boolean hasTheme(Context context, String themeType) {
            // Only the exact lower-case word matches; any other string, or null, gives false.
            return "material".equals(themeType);
        }
    }

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the list screens, which a detail screen goes Up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is created, with the toolbar's colour and -1 for its title colour,
     * which the screen then takes from R.attr.toolbar_theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below, or the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view is allowed; the screen then gets no support action
            // bar here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The Up arrow is shown only on a detail screen whose parent can be reached.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final TypedValue colorPrimary = new TypedValue();
        // When the theme has no colorPrimary, -1 is passed instead, the same marker the title
        // colour always receives.
        onToolbarSwatchReady(getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true) ? colorPrimary.data : -1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The inflater argument is not used; the menu shows only when the base class agrees and
        // the caller passes true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            for (String parent : getParentClassNamesArray()) {
                // A detail class is tied to its list by name prefix: a parent named Foo matches
                // Foo_Detail but not FooList. The first match in the array wins.
                if (getClass().getName().startsWith(parent + "_")) {
                    startActivity(new Intent().setClassName(this, parent)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                }
            }
            // The screen finishes even when no parent matched, so Up then acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
