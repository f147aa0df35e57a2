// Stand-in for the camera device library's preview view, which can't be had here. Nothing renders a
// surface here, so the view hands its listener a detached SurfaceTexture once it is attached and
// laid out with a size, and reports size changes and its detaching as a TextureView would.
package com.manateeworks.cameramanager;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private SurfaceTexture texture;
    private int announcedWidth, announcedHeight;

    public AutoFitTextureView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int width = getWidth(), height = getHeight();
        if (!isAttachedToWindow() || width <= 0 || height <= 0) return;
        if (texture == null) {
            texture = new SurfaceTexture(false);
            final SurfaceTexture available = texture;
            post(new Runnable() {
                @Override
                public void run() {
                    SurfaceTextureListener listener = getSurfaceTextureListener();
                    if (listener != null && texture == available) listener.onSurfaceTextureAvailable(available, width, height);
                }
            });
        } else if (width != announcedWidth || height != announcedHeight) {
            final SurfaceTexture changedTexture = texture;
            // A real TextureView reports a size change from onSizeChanged straight away; this stub
            // posts it to run after layout.
            post(new Runnable() {
                @Override
                public void run() {
                    SurfaceTextureListener listener = getSurfaceTextureListener();
                    if (listener != null && texture == changedTexture) listener.onSurfaceTextureSizeChanged(changedTexture, width, height);
                }
            });
        }
        announcedWidth = width;
        announcedHeight = height;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SurfaceTexture gone = texture;
        texture = null;
        SurfaceTextureListener listener = getSurfaceTextureListener();
        if (gone != null && (listener == null || listener.onSurfaceTextureDestroyed(gone))) gone.release();
    }
}
