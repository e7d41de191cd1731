/*
 * Activity base that reads the data URI of the launching intent, and of each intent later
 * delivered to onNewIntent, and splits it into query params and a fragment. When the params hold a
 * non-empty spm value, it is copied as an extra onto the intent returned by getIntent().
 */
package com.fenvolin.compat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.fenvolin.util.Urls;

public class UrlBaseActivity extends BaseActivity {
    protected ArrayMap<String, String> mParams;
    protected String mFragment;

    protected static final String SPM = "spm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParamAndFragment(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initParamAndFragment(intent);
    }

    protected void initParamAndFragment(Intent intent) {
        String url = getUrl(intent);
        // With no data URI, mParams and mFragment keep their earlier values, which are null on
        // first creation.
        if (!TextUtils.isEmpty(url)) {
            mParams = Urls.getParams(url);
            mFragment = Urls.getFragment(url);
            putParamsToIntent();
        }
    }

    private void putParamsToIntent() {
        if (mParams != null && mParams.containsKey(SPM)) {
            try {
                String value = mParams.get(SPM);
                // An spm key with an empty value adds no extra.
                if (TextUtils.isEmpty(value)) return;
                Intent intent = getIntent();
                // getIntent() need not be the intent just passed to onNewIntent.
                if (intent != null) intent.putExtra(SPM, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayMap<String, String> getParams_2() {
        return mParams;
    }

    protected String getUrl(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) return uri.toString();
        }
        return null;
    }
}
