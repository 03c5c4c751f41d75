/*
 * A LinearLayout with no added behavior. Only the context-and-attributes constructor exists, the
 * one layout inflation calls, so it cannot be built from code with a context alone.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The group title and subtitle block of Main29Activity, which ViewBehavior moves as the app bar
 * collapses. Its views (hvll, header_view_title, header_view_sub_title) are declared inside it in
 * the layout.
 */
public class HeaderView extends LinearLayout {
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
