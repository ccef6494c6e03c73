package com.pelraren.start;

import com.pelraren.controlfordemo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Start of the keystone demo (README): launches its launcher Activity under Robolectric, the
 * host here, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("[dialog] " + Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
        System.out.println("[screen] " + Screen.texts(activity.getWindow().getDecorView()));
    }
}
