/*
 * Stand-in for com.android.datetimepicker.time.RadialPickerLayout (the datetimepicker library is
 * not served). A plain view: TimePickerDialog shows its time picker in it and passes it back.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the library view, which draws a radial clock face and takes touches, this stub is an
 * empty FrameLayout.
 */
public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
