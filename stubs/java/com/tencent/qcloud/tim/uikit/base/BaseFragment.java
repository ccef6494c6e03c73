// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.base;

import android.support.v4.app.Fragment;

/** Base of the kit's screens that live in a tab. */
public class BaseFragment extends Fragment {
}
