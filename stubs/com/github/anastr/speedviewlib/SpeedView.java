// Stand-in for the SpeedView gauge library: shows the speed as text, one decimal then the unit.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SpeedView extends TextView {

    private float speed;
    private String unit = "";

    public SpeedView(Context context) {
        super(context);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void speedTo(float speed) {
        this.speed = speed;
        show();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        show();
    }

    private void show() {
        setText(String.format("%.1f", speed) + unit);
    }
}
