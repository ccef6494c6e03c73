package com.pelraren.controlfordemo;

import android.app.Activity;

/**
 * 相机界面 (有形幕布梯形校正)
 */
public class CameraActivity extends Activity {
}
