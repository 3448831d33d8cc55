/*
 * Base activity for these screens: onCreate sets the layout through the subclass hook and installs
 * the toolbar as the action bar. onPostCreate then hands the subclass the theme's primary colour
 * and the toolbar text colour through onToolbarSwatchReady. Up navigation depends on the first
 * entry of getParentClassNamesArray. When that entry names a class other than this screen, the
 * home button is shown. Pressing it restarts that parent and finishes the current screen.
 */
package com.zalnevio.psms.medanmp3;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of every Audio screen: content view hook, toolbar, Up to the parent screen.
public abstract class AndromoActivity extends AppCompatActivity {

    // Tells whether a screen's parent can be reached in the app's navigation style.
    public static class NavigationHelper {
        /**
         * The navigation style argument is not read. An empty parent array, or one whose first
         * entry is this screen's own class name, means there is no parent to go to.
         */
        public boolean canReachParent(AndromoActivity activity, String navigationStyle) {
            String[] parents = activity.getParentClassNamesArray();
            return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected void onToolbarSwatchReady(int outerColor, int innerColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because R.id.toolbar only exists once the subclass
        // has inflated its layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable())
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate is done: hand it the toolbar colours of the theme
        Resources.Theme toolbarTheme = ThemeAttributes.obtainTheme(this,
                ThemeAttributes.getResourceId(this, R.attr.toolbar_theme));
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary),
                ThemeAttributes.getTextColor(toolbarTheme));
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance forward
            // instead of stacking a new one above this screen.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
