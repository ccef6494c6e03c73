/*
 * Checks the demo's first screen: on start, MainActivity shows the IP dialog with its prompt and
 * the "192.168." prefix, and the tool grid lists six entries in a fixed order. Screen.texts
 * collects the texts found under a view.
 */
package com.pelraren.controlfordemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;

import com.pelraren.start.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsIpDialogAndSixGridEntries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> dialogTexts = Screen.texts(dialog.getWindow().getDecorView());
        // The gathered texts are the failure message, so a failing run shows what was actually
        // there.
        assertTrue(dialogTexts.toString(), dialogTexts.containsAll(Arrays.asList("请输入IP进行连接:", "192.168.")));
        GridView grid = activity.findViewById(R.id.toolsgrid);
        // Order matters: DemoJobsTest clicks grid items 0, 4 and 5 by position.
        assertEquals(Arrays.asList("有形幕布模式", "未定义", "未定义", "未定义", "梯形校正复位", "清除连接"),
                Screen.texts(grid));
    }
}
