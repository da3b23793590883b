/*
 * Lets the parent ImageView measure as usual, then replaces the width with the measured height, so
 * a row 200 px tall gets an image 200 px wide whatever width the spec asked for.
 */
package info.pelrenor.hdwallpaper.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that is always square: its width follows the measured height.
 */
public class SquareImageViewByHeight extends AppCompatImageView {

    public SquareImageViewByHeight(Context context) {
        super(context);
    }

    public SquareImageViewByHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageViewByHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Called after super.onMeasure, this overrides the width the parent chose; the result may
        // exceed the width the parent allowed.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
    }
}
