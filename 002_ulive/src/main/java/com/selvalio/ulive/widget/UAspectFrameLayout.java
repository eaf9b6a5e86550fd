package com.selvalio.ulive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;

public class UAspectFrameLayout extends FrameLayout {

    public enum Mode {
        FULL, ORIGIN
    }

    private float ratio = -1;
    private Mode showMode = Mode.FULL;

    public UAspectFrameLayout(Context context) {
        super(context);
    }

    public UAspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(Mode targetMode) {
        showMode = targetMode;
    }

    /**
     * Ratio is width over height. It is flipped to at least 1 in landscape and at most 1 in
     * portrait, so 0.5625 in landscape becomes about 1.78.
     */
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        if (Utils.isLandspace(getContext()) && aspectRatio < 1.0f) {
            aspectRatio = 1.0f/aspectRatio;
        }
        if (!Utils.isLandspace(getContext()) && aspectRatio > 1.0f) {
            aspectRatio = 1.0f/aspectRatio;
        }
        L.d("UAspectFrameLayout", "setAspectRatio, isLandspace = " + Utils.isLandspace(getContext()) + " aspect ratio to " + aspectRatio
                + " (was " + ratio + ")");

        float screenW = Utils.screenWidth(getContext());
        float screenH = Utils.screenHeight(getContext());
        L.d("UAspectFrameLayout", "Screen: w & h = " + screenW + "x" + screenH);
        // Only a changed value triggers a new layout pass.
        if (ratio != aspectRatio) {
            ratio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float screenW = Utils.screenWidth(getContext());
        float screenH = Utils.screenHeight(getContext());

        // Until a positive ratio is set (the default is -1), this measures as a plain FrameLayout.
        if (ratio <= 0.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
        int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Remove padding from the measured width/height.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        initialWidth -= horizontalPadding;
        initialHeight -= verticalPadding;

        double viewAspectRatio = (double) initialWidth / initialHeight;
        // Relative mismatch: a ratio of 1.78 against a 1.6 view gives about 0.11, so the size is
        // forced.
        double aspectDeviation = ratio / viewAspectRatio - 1;

        if (Math.abs(aspectDeviation) < 0.01) {
            // We're very close already.  We don't want to risk unnecessary
            // layout changes.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // ORIGIN keeps the offered size with padding added back, but still forces it EXACTLY.
        if (showMode == Mode.ORIGIN) {
            initialWidth = initialWidth + horizontalPadding;
            initialHeight = initialHeight + verticalPadding;
        } else if (showMode == Mode.FULL) {
            // by height
            initialHeight = (int) screenH;
            // FULL covers the screen. With ratio 0.5 on a 1080x1920 screen, the width of 960 is
            // too narrow, so the frame becomes 1080x2160 and overflows vertically.
            initialWidth = (int) (initialHeight * ratio);
            if (initialWidth < screenW) {
                initialWidth = (int) screenW;
                if (ratio != 0.0f) {
                    // by width
                    initialHeight = (int) (screenW / ratio);
                }
            }
        }

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
