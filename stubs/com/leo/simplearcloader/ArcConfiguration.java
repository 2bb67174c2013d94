// Stand-in for the SimpleArcLoader library's dialog settings. Only the text is shown by the
// stand-in dialog; its spinner has one style and speed.
package com.leo.simplearcloader;

import android.content.Context;

public class ArcConfiguration {

    private String text = "";

    public ArcConfiguration(Context context) {
    }

    public void setLoaderStyle(SimpleArcLoader.STYLE style) {
    }

    public void setText(String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }

    public void setAnimationSpeedWithIndex(int speedIndex) {
    }
}
