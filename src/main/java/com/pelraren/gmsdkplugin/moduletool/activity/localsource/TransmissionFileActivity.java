package com.pelraren.gmsdkplugin.moduletool.activity.localsource;

import android.support.v7.app.AppCompatActivity;

/** File transmission: the categories of the phone's files that can be sent to the TV. */
public class TransmissionFileActivity extends AppCompatActivity {
}
