// Stand-in for the decoder library's viewfinder overlay view, which can't be had here. A plain view
// laid over the camera preview that keeps the styling set on it and the code locations it is shown;
// it draws nothing.
package com.manateeworks.mwoverlay;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MWOverlay extends View {

    public enum OverlayMode { OM_LEGACY, OM_CMB }

    /** OM_CMB: the scanner uses the inflated cmb_scanner_* layouts. */
    public static OverlayMode overlayMode = OverlayMode.OM_CMB;
    public static int viewportLineColor = 0xffff0000;
    public static float viewportLineWidth = 3.0f;
    public static float viewportLineAlpha = 0.5f;
    public static boolean isViewportVisible = true;
    public static float blinkingLineWidth = 1.0f;
    public static float blinkingLineAlpha = 1.0f;
    public static boolean isBlinkingLineVisible = true;
    public static int locationLineColor = 0xff00ff00;
    public static int targetRectLineColor = 0xffff0000;

    private boolean paused;
    private View viewFinder;
    private PointF[] locations;
    private int locationsImageWidth, locationsImageHeight;

    public MWOverlay(Context context) {
        super(context);
    }

    public void setPaused(Context context, boolean paused) {
        this.paused = paused;
    }

    public boolean isAttached() {
        return getParent() != null;
    }

    /** Lays the overlay over the preview, in the preview's parent, at the preview's size. */
    public void addOverlay(Context context, View preview) {
        if (preview == null || !(preview.getParent() instanceof ViewGroup)) return;
        removeOverlay();
        ViewGroup parent = (ViewGroup) preview.getParent();
        ViewGroup.LayoutParams size = preview.getLayoutParams();
        parent.addView(this, size == null ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT) : new ViewGroup.LayoutParams(size));
    }

    public void removeOverlay() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    /** Puts the viewfinder, centred, into overlayView; it moves there from any earlier layout. */
    public void addViewFinderToView(RelativeLayout overlayView, boolean fullScreen) {
        if (viewFinder == null) viewFinder = new View(getContext());
        if (viewFinder.getParent() == overlayView) return;
        if (viewFinder.getParent() != null) ((ViewGroup) viewFinder.getParent()).removeView(viewFinder);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayView.addView(viewFinder, params);
    }

    /** Four corners per code, in pixels of an imageWidth x imageHeight frame. */
    public void showLocations(PointF[] locations, int imageWidth, int imageHeight) {
        this.locations = locations;
        locationsImageWidth = imageWidth;
        locationsImageHeight = imageHeight;
        postInvalidate();
    }
}
