/*
 * Stand-in for the TouchImageView library (com.ortiz.touchview), which no registry here serves.
 * It holds only what the meibography viewer calls: an ImageView whose picture is fitted to the
 * view and scaled about its centre by setZoom, kept between a minimum and a maximum zoom.
 */
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView
{
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;
    private float currentZoom = MIN_ZOOM;

    public TouchImageView(Context context)
    {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public float getCurrentZoom()
    {
        return currentZoom;
    }

    /** Sets the zoom, 1 being the whole picture fitted to the view, within the bounds. */
    public void setZoom(float zoom)
    {
        currentZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        applyZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    private void applyZoom()
    {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
        {
            return;
        }
        float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(fit * currentZoom, fit * currentZoom);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit * currentZoom) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * fit * currentZoom) / 2f);
        setImageMatrix(matrix);
    }
}
