// A small stand-in written for this project, replacing the swipe-back layout of QMUI's arch
// module (not served here): a FrameLayout without the swipe gesture, so there is nothing to enable.
package com.qmuiteam.qmui.arch;

import android.content.Context;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEnableSwipeBack(boolean enable) {
    }
}
