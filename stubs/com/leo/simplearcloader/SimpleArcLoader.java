// Stand-in for the SimpleArcLoader library's loader view: only the style and speed constants the
// app passes to ArcConfiguration.
package com.leo.simplearcloader;

public class SimpleArcLoader {

    public static final int SPEED_SLOW = 0;

    public enum STYLE { SIMPLE_ARC }

    private SimpleArcLoader() {
    }
}
