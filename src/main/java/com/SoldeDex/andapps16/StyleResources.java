package com.SoldeDex.andapps16;

/**
 * Attribute sets of the app's own views.
 */
public class StyleResources {

    public static class Styleables {
        /** Index 0 is insetForeground, the drawable painted over the system window insets. */
        public static final int[] ScrimInsetsFrameLayout=R.styleable.ScrimInsetsFrameLayout;
    }
}
