/*
 * Lets the normal VideoView measure run first, then stretches one side so the view keeps the
 * measured aspect ratio while covering the parent's spec on the other side. It records half the
 * overflow as a negative left or top offset.
 */
package ru.evsanor.lilya.ui.home;

import android.content.Context;
import android.widget.VideoView;

public class CenterCropVideoView extends VideoView {
    public CenterCropVideoView(Context context) {
        super(context);
    }


    private int leftAdjustment;
    private int topAdjustment;

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // getDefaultSize with 0 returns the spec's size for AT_MOST or EXACTLY specs, and 0 for
        // UNSPECIFIED ones.
        int measuredHeight = getDefaultSize( 0, heightSpec );
        int measuredWidth = getDefaultSize( 0, widthSpec );

        // Reset adjustments before recomputing them.
        leftAdjustment = 0;
        topAdjustment = 0;

        // Example: spec 1080x1920, and super measures 1080x608. The width matches, so newWidth =
        // 1080/608*1920 ≈ 3410 and leftAdjustment = -(3410-1080)/2 = -1165.
        if (width == measuredWidth) {
            // Fixed height; adjust width and left.
            int newWidth = (int) (((float) width / height) * measuredHeight);
            setMeasuredDimension(newWidth, measuredHeight);
            leftAdjustment = -(newWidth - measuredWidth) / 2;
        } else {
            // Fixed width; adjust height and top.
            int newHeight = (int) (((float) height / width) * measuredWidth);
            setMeasuredDimension(measuredWidth, newHeight);
            topAdjustment = -(newHeight - measuredHeight) / 2;
        }
    }

}
