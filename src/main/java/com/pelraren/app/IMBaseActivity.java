package com.pelraren.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the IM screens: an AppCompat activity (the IM screens use the IMTheme, which has no
 * action bar; each screen shows its own TitleBarLayout).
 */
public class IMBaseActivity extends AppCompatActivity {
}
