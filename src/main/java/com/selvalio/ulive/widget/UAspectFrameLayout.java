/*
 * Sizes a FrameLayout to a stored width/height ratio. setAspectRatio flips the ratio to suit the
 * orientation (at least 1 in landscape, at most 1 in portrait), stores it and requests a layout.
 * onMeasure then reads that ratio and showMode and may replace the parent's measure specs with
 * EXACTLY specs before FrameLayout measures the children.
 */
package com.selvalio.ulive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selvalio.ulive.common.Utils;
import com.selvalio.ulive.core.Logger;

/**
 * 自定义FrameLayout，显示模式支持FULL与ORIGIN。
 * <ul>
 *     <li>FULL。按比例拉伸，使其填满容器，多余的将被截掉。所以显示出来的画面可能不是完整的。
 *     <li>ORIGIN。使用容器给定的尺寸（含内边距）进行显示，不做拉伸。
 * </ul>
 */
public class UAspectFrameLayout extends FrameLayout {
    /**
     * Starts at -1, meaning unset; onMeasure changes nothing while this is not positive.
     */
    private float aspectRatio = -1.0f;
    public enum Mode {
        FULL,
        ORIGIN
    }
    private Mode showMode = Mode.FULL;

    public UAspectFrameLayout(Context context) {
        super(context);
    }

    public UAspectFrameLayout(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    /**
     * 设置SurfaceView的显示模式
     * @param targetMode 需要显示的模式
     */
    public void setShowMode(Mode targetMode) {
        // Calls no requestLayout, so a new mode takes effect only on the next measure pass.
        showMode = targetMode;
    }

    /**
     * 对SurfaceView的宽高比(宽 / 高)进行设置
     */
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio < 0.0f) {
            throw new IllegalArgumentException();
        }
        Logger.debug("UAspectFrameLayout", "lifecycle->AspectFrameLayout->setAspectRatio->isLandspace = "+Utils.isLandspace(getContext())+", aspectRatio = "+aspectRatio);

        // 横屏时保证宽高比 >= 1，宽高比 < 1时取倒数
        if (Utils.isLandspace(getContext()) && aspectRatio < 1.0f) {
            // Example: 0.75 in landscape becomes 1.333.
            aspectRatio = 1 / aspectRatio;
        }

        // 竖屏时反之
        if (!Utils.isLandspace(getContext()) && aspectRatio > 1.0f) {
            aspectRatio = 1 / aspectRatio;
        }

        Logger.debug("UAspectFrameLayout", "onSurfaceChanged Setting aspect ratio to " + aspectRatio + " (was " + this.aspectRatio + ")");
        // Relayout is requested only when the normalized value actually changes.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.debug("UAspectFrameLayout", "onMeasure target=" + aspectRatio
                + " width=[" + MeasureSpec.toString( widthMeasureSpec )
                + "] height=[" + MeasureSpec.toString( heightMeasureSpec ) + "]");

        // 获取屏幕尺寸
        float screenWidth = Utils.screenWidth(getContext());
        float screenHeight = Utils.screenHeight(getContext());

        Logger.debug("UAspectFrameLayout", "lifecycle->UAspectFrameLayout->onMeasure: "+screenWidth+"x"+screenHeight);

        if (aspectRatio > 0) {
            int specWidth = MeasureSpec.getSize( widthMeasureSpec );
            int specHeight = MeasureSpec.getSize( heightMeasureSpec );

            int hPadding = getPaddingLeft() + getPaddingRight();
            int vPadding = getPaddingTop() + getPaddingBottom();

            // Compares against the content area, not the full spec size.
            specWidth -= hPadding;
            specHeight -= vPadding;

            // 很小的差异是不需要考虑的。
            double aspectFactor = aspectRatio / ((double) specWidth / (double) specHeight);
            // Example: ratio 1.7778 with a 1920x1080 content area gives a factor of 1.0, so the
            // parent's specs pass through unchanged.
            if (!(Math.abs( aspectFactor - 1.0 ) < 0.01)) {
                int newWidth = specWidth;
                int newHeight = specHeight;

                // 使用容器尺寸（加回内边距）进行显示
                if (showMode == Mode.ORIGIN) {
                    // Adds the padding back, so the forced size equals the parent-given size.
                    newWidth = specWidth + hPadding;
                    newHeight = specHeight + vPadding;
                    Logger.debug("UAspectFrameLayout", "lifecycle->UAspectFrameLayout->onMeasure->new mSize = "+newWidth+"x"+newHeight+" + padding "+hPadding+"x"+vPadding);
                }
                // NOTE：通过计算拉伸视图进行显示
                else if (showMode == Mode.FULL) {
                    // Example: on a 1080x1920 screen with ratio 0.5625, height 1920 gives width
                    // 1080, so the size stays 1080x1920. With ratio 0.5, the width is 960, so it
                    // is widened to 1080 and the height becomes 2160, which overflows the screen.
                    newHeight = (int) screenHeight;
                    newWidth = (int) (newHeight * aspectRatio);

                    // 宽度不够屏幕宽度时，以屏幕宽度为准进行拉伸，填满窗口
                    if (newWidth < screenWidth) {
                        newWidth = (int) screenWidth;
                        if (aspectRatio != 0) {
                            newHeight = (int) (screenWidth / aspectRatio);
                        }
                    }

                    Logger.debug("UAspectFrameLayout", "lifecycle->UAspectFrameLayout->onMeasure->new mSize = "+newWidth+"x"+newHeight+", aspect = "+(float) newWidth / (float) newHeight+", target = "+aspectRatio);
                }

                // EXACTLY makes FrameLayout take these sizes as its own measured size.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec( newWidth, MeasureSpec.EXACTLY );
                heightMeasureSpec = MeasureSpec.makeMeasureSpec( newHeight, MeasureSpec.EXACTLY );
            }
        }

        // Runs in every case, with the original specs whenever no adjustment was made.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
}
