/*
 * Wraps an Android View so it can be shown over the app's content inside an overlay layout, placed
 * and sized from coordinates given in density-independent units. setView must be called first.
 * setVisible and resize store the request, then post UI-thread work that builds the overlay
 * through initView on first use and skips the change while no view is set.
 */
package com.alteria.nativecomponents;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class JNativeView {
    protected View mView = null;
    /**
     * Last requested geometry, unscaled. UI-thread runnables read these fields when they run, so a
     * queued resize applies the newest values.
     */
    protected int mX, mY, mWidth, mHeight;
    protected boolean initialized = false;
    protected boolean mVisible = true;
    private LinearLayout mOverlay = null;
    private boolean mDebugMessages = false;
    private boolean mVerboseMessages = false; // Shows even non-changing values

    protected void ld(String format, Object... args) {
        if (mDebugMessages)
            Log.d(this.getClass().getSimpleName(), String.format(format, args));
    }

    protected void lv(String format, Object... args) {
        if (mVerboseMessages)
            Log.d(this.getClass().getSimpleName(), String.format(format, args));
    }

    protected void initialize() {
    }

    public void setView(View view) {
        mView = view;
    }

    /**
     * Returns false while mView is null, so callers drop the change. The overlay is inflated and
     * attached at most once per instance.
     */
    private boolean initView() {
        if (!initialized) {
            initialize();
        }

        if (mView == null) {
            return false;
        }

        if (mOverlay == null) {
            // We use the empty overlay view defined in our metadata to add a component to it.
            LayoutInflater inflater = (LayoutInflater) QmlApi.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout resource id comes from an app metadata entry, and the inflated root is
            // cast to LinearLayout.
            mOverlay = (LinearLayout) inflater.inflate(QmlApi.instance.appMetadata().getInt("com.alteria.nativecomponents.overlayview"), null);
            QmlApi.instance.addContentView(mOverlay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            mOverlay.addView(mView);
        }
        return true;
    }

    public void setVisible(final boolean visible) {
        mVisible = visible;

        QmlApi.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!initView()) {
                    return;
                }

                // GONE also frees the view's layout space, unlike INVISIBLE.
                mView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void resize(int x, int y, int width, int height) {
        lv("resize(%d, %d, %d, %d)", x, y, width, height);

        // The fields start at zero, so a first call of resize(0, 0, 0, 0) posts nothing.
        if (mX == x && mY == y && mWidth == width && mHeight == height) {
            // Only signal actual changes
            return;
        }

        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;

        QmlApi.instance.runOnUiThread(new Runnable() {
            public void run() {
                if (!initView()) {
                    return;
                }

                DisplayMetrics metrics = QmlApi.instance.getResources().getDisplayMetrics();

                // The cast holds because mView was added to the LinearLayout overlay in initView.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
                // Scaling converts to pixels and the int cast truncates: width 33 at density 1.5
                // gives 49.5, stored as 49.
                params.width = (int) (mWidth * metrics.density);
                params.height = (int) (mHeight * metrics.density);
                params.leftMargin = (int) (mX * metrics.density);
                params.topMargin = (int) (mY * metrics.density);
                mView.setLayoutParams(params);

                lv("height: %d, width: %d", mHeight, mWidth);
            }
        });
    }
}
