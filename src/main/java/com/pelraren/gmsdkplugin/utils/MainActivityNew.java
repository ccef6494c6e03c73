/*
 * On a button tap, resolves the "uri" extra through UriUtils and passes the first two returned
 * strings, plus the "type" extra as an int, to OpenFileOnTv.openFileOnTv. It then reports the
 * click to the SensorsData auto-track helper.
 */
package com.pelraren.gmsdkplugin.utils;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.pelraren.gmsdkplugin.R;

public class MainActivityNew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        String uri =  getIntent().getStringExtra("uri");
        String type =  getIntent().getStringExtra("type");
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] filepath = UriUtils.getFileFromUri(Uri.parse(uri), MainActivityNew.this);
                Log.w("playLocalMedia", "成功: result "+filepath);
                // The "type" extra must hold a decimal integer, since Integer.parseInt throws on
                // null or other text. The resolved array needs at least two elements.
                OpenFileOnTv.openFileOnTv(filepath[0],filepath[1], Integer.parseInt(type));
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }
}
