/*
 * Tells native code where the keyboard is: on API level 30 and above, the constructor registers an
 * insets listener on the decor view that reports each change through keyboardChanged with the
 * stored handle. Below that level, nothing is registered.
 */
package com.alteria.nativecomponents;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Reports the area of the on-screen keyboard using the window insets on API level 30 and above.
 */
public class JKeyboardHelper {
    static final int WORKING_INSETS_API_LEVEL = 30;
    private long mCppInstance;
    public JKeyboardHelper (long instance) {
        mCppInstance = instance;

        // if it's available use WindowsInsets
        if (QmlApi.Companion.getApiLevel() >= WORKING_INSETS_API_LEVEL) {
            final View decorView = QmlApi.instance.getWindow().getDecorView();

            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v,  windowInsets) -> {

                final DisplayMetrics metrics = QmlApi.instance.getResources().getDisplayMetrics();
                final int bottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                {
                    final Rect visibleArea = new Rect();
                    decorView.getWindowVisibleDisplayFrame(visibleArea);
                    // Pixels are divided by density to get density-independent units, and y is the
                    // visible bottom minus the keyboard height. Example: density 2, visible bottom
                    // 2000 and IME inset 800 give y 600 and height 400.
                    keyboardChanged(mCppInstance, (int) (visibleArea.left / metrics.density),
                            (int) (visibleArea.bottom / metrics.density) - (int) (bottom / metrics.density),
                            (int) (visibleArea.width() / metrics.density),
                            (int) (bottom / metrics.density));
                }

                // Passing the insets on keeps the default inset handling for the view.
                return ViewCompat.onApplyWindowInsets(v, windowInsets);
            });

        }
    }

    public native void keyboardChanged(long instance, int x, int y, int width, int height);
}
