// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.base;

import android.view.View;
import android.widget.LinearLayout;

/** A screen's title bar: back (left), title and actions (right). */
public interface ITitleBarLayout {
    enum POSITION {
        LEFT, MIDDLE, RIGHT
    }

    void setTitle(String title, POSITION position);

    void setOnLeftClickListener(View.OnClickListener listener);

    void setOnRightClickListener(View.OnClickListener listener);

    LinearLayout getRightGroup();
}
