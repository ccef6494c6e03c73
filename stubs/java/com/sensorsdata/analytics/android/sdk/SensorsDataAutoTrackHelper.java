// Stand-in for the SensorsData analytics SDK (an analytics service, served by no registry here):
// the auto-track hooks the files call, which record nothing.
package com.sensorsdata.analytics.android.sdk;

import android.view.View;
import android.widget.AdapterView;

public class SensorsDataAutoTrackHelper {
    public static void trackViewOnClick(View view) {
    }

    public static void trackListView(AdapterView<?> adapterView, View view, int position) {
    }

    public static void trackDialog(android.content.DialogInterface dialog, int which) {
    }
}
