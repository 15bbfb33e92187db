package com.allarel.tahsin.audio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout through {@link #setContentView()},
 * the layout's R.id.toolbar becomes the action bar, and Up opens the first parent class.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen has a parent in this app to go Up to. */
    static class ParentChecker {
        /** The design name is the screen's look; every look reaches its parent the same way. */
        boolean isReachable(AndromoActivity activity, String design) {
            String[] names = activity.getParentClassNamesArray();
            return names.length > 0 && !names[0].equals(activity.getClass().getName())
                    && new Intent().setClassName(activity, names[0]).resolveActivity(activity.getPackageManager()) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null && isParentReachable()) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Once the subclass has built its views, hands it the toolbar's color (no image swatch: -1). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finishes menu creation; handled is true when the subclass's own menu is to show regardless. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called with the toolbar's color and an image swatch's color; -1 means none. */
    protected void onToolbarSwatchReady(int defaultColor, int swatchRgb) {
    }

    /** Called when ads held back may load; the stand-in ad service holds none back. */
    public void onDelayedAdLoad() {
    }

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
