package info.pelrenor.hdwallpaper.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view the user zooms with two fingers (between 1 and 4 times the fitted size) and pans
 * while zoomed. A single tap is delivered as a normal click.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    /**
     * Holds the fit transform followed by zoom and pan. saveScale is the zoom relative to the fit.
     */
    private Matrix matrix;
    private float saveScale = 1f;
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total, then posts only the ratio to the current zoom. Example:
                // saveScale 3.5, factor 1.5 clamps to 4, so 4 / 3.5 ≈ 1.14 is posted.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
                matrix.postScale(newScale / saveScale, newScale / saveScale, detector.getFocusX(), detector.getFocusY());
                saveScale = newScale;
                // Zooming about the focus can open gaps at the edges, which fixTrans takes back.
                fixTrans();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Goes through performClick so click listeners fire on a tap.
                return performClick();
            }
        });
        // The view is usually still 0x0 here, so this returns false. onSizeChanged fits the image
        // later.
        fitImage();
    }

    /**
     * Sets the zoom relative to the fitted image, centred on the view; 1 resets it to fit.
     */
    public void setZoom(float scale) {
        // Starts from a fresh fit, so scale is absolute, not multiplied. Without an image or size,
        // nothing changes.
        if (!fitImage()) {
            return;
        }
        saveScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // Scaling about the view centre keeps the centred image centred.
        matrix.postScale(saveScale, saveScale, getWidth() / 2f, getHeight() / 2f);
        fixTrans();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // a sized drawable and a laid out view to place it in
    private boolean hasImage() {
        Drawable d = getDrawable();
        // matrix is null while the super constructor sets a drawable from attributes, before init
        // runs.
        return matrix != null && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
    }

    // scales the drawable to fit the view, centred, and forgets any zoom
    private boolean fitImage() {
        if (!hasImage()) {
            return false;
        }
        Drawable d = getDrawable();
        // The smaller ratio, so the whole image is visible. View 1080x1920 and image 2000x1000
        // give 0.54, an image 1080x540 moved down by 690.
        float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2f,
                (getHeight() - scale * d.getIntrinsicHeight()) / 2f);
        saveScale = 1f;
        setImageMatrix(matrix);
        return true;
    }

    private RectF imageRect() {
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    // keeps the image centred along an axis where it is smaller than the view, else gapless
    private void fixTrans() {
        if (!hasImage()) {
            return;
        }
        RectF rect = imageRect();
        matrix.postTranslate(fix(rect.left, rect.right, getWidth()), fix(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float fix(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        // Example: size 1000, start 50, end 1500 gives -50, closing the gap on the left.
        return start > 0 ? -start : (end < size ? size - end : 0);
    }

    // lets a parent ViewPager know the zoomed image can still pan that way
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (saveScale <= MIN_SCALE || !hasImage()) {
            return false;
        }
        RectF rect = imageRect();
        // 1 px slack, so float rounding at an edge does not keep claiming the scroll.
        return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the switch.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a pinch belongs to this view, not to the pager around it
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning at fit scale or during a pinch.
                if (!scaleDetector.isInProgress() && saveScale > MIN_SCALE) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTrans();
                }
                // Updated even when not panning, so a pan after a pinch starts from the finger's
                // current spot.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // keep panning from the finger that stays down
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
        }
        // Always true, so the view gets the rest of the gesture.
        return true;
    }
}
