// Stand-in for the CollectionItemPicker library, which is not available here: a vertical stack of
// horizontal rows holding one clickable label per item, a row wrapping when its width is used up.
package com.anton46.collectionitempicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CollectionPicker extends LinearLayout {

    /** Labels per row while the width is still unknown. */
    private static final int ROW_SIZE_UNLAID = 3;

    private final List<Item> items = new ArrayList<>();
    private OnItemClickListener listener;

    public CollectionPicker(Context context) {
        this(context, null);
    }

    public CollectionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setItems(List<Item> items) {
        this.items.clear();
        this.items.addAll(items);
        buildRows();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            // Rebuilt after this layout pass, now that the width is known.
            post(new Runnable() {
                @Override
                public void run() {
                    buildRows();
                }
            });
        }
    }

    private void buildRows() {
        removeAllViews();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int margin = dp(4);
        LinearLayout row = null;
        int used = 0;
        int inRow = 0;
        for (int position = 0; position < items.size(); position++) {
            TextView label = createLabel(items.get(position), position);
            label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int labelWidth = label.getMeasuredWidth() + 2 * margin;
            boolean full = width > 0 ? inRow > 0 && used + labelWidth > width : inRow == ROW_SIZE_UNLAID;
            if (row == null || full) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                used = 0;
                inRow = 0;
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            row.addView(label, params);
            used += labelWidth;
            inRow++;
        }
    }

    private TextView createLabel(final Item item, final int position) {
        TextView label = new TextView(getContext());
        label.setText(item.text);
        label.setPadding(dp(10), dp(6), dp(10), dp(6));
        label.setClickable(true);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(item, position);
                }
            }
        });
        return label;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
