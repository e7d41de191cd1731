/*
 * Base activity that records its own destruction, offers typed view lookups and closes itself when
 * the toolbar home button is pressed. onDestroy sets a flag that isDestroyed reads below
 * JELLY_BEAN_MR2; on that level and above, the framework's own isDestroyed is used.
 */
package com.fenvolin.compat;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.fenvolin.compat.permission.WDPermissionActivity;

public class BaseActivity extends WDPermissionActivity implements ActivityCompatJellyBean {
    protected final String TAG = getClass().getName();

    private String mPageName;
    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    public String getPageName() {
        return mPageName;
    }

    public void setPageName(String mPageName) {
        this.mPageName = mPageName;
    }

    @Override
    protected void onDestroy() {
        // Set before super so that code running during base-class teardown already sees the
        // activity as destroyed on older API levels.
        mDestroyed = true;
        super.onDestroy();
    }

    /**
     * The cast to T is unchecked, so a wrong type fails with ClassCastException at the caller;
     * returns null when no view has the id.
     */
    public <T extends View> T findView(int id) {
        View view = findViewById(id);
        if (view != null) {
            return (T) view;
        } else {
            return null;
        }
    }

    /**
     * A null parent falls back to searching the activity's own view hierarchy.
     */
    public <T extends View> T findView(View parent, int id) {
        if (parent == null) {
            return findView(id);
        } else {
            return (T) parent.findViewById(id);
        }
    }

    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return super.isDestroyed();
        }
        return this.mDestroyed;
    }

    /**
     * 左上角返回键默认行为
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
