// Stand-in for the TouchImageView library (credited on the About screen; not served by Maven Central):
// an ImageView whose picture zooms with two fingers and pans with one. canScrollHorizontally tells
// ExtendedViewPager whether the zoomed picture can still move that way, so the pager turns the page
// only at the picture's edge.
package cz.selravex.apidi.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaler;
    private float zoom = 1f, lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        fit();
    }

    // Whole picture centred in the view, unzoomed
    private void fit() {
        Drawable d = getDrawable();
        zoom = 1f;
        if (d == null || getWidth() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private RectF picture() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    // A picture smaller than the view stays centred; a bigger one leaves no gap at its edges
    private void keepInside() {
        RectF r = picture();
        float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX() : Math.max(Math.min(0, -r.left), getWidth() - r.right);
        float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY() : Math.max(Math.min(0, -r.top), getHeight() - r.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * Pinch and one-finger drag only, with no double-tap zoom and no fling after a quick swipe,
     * both of which the TouchImageView library has.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        int keep = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaler.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            keepInside();
        }
        lastX = event.getX(keep);
        lastY = event.getY(keep);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = picture();
        return direction > 0 ? r.right > getWidth() + 1 : direction < 0 && r.left < -1;
    }
}
