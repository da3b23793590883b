/*
 * performFiltering only queues a message. Later the main-looper handler calls the parent's
 * performFiltering with the saved text and key code. onFilterComplete hides the indicator before
 * passing the count on. The indicator is optional, since both places check it for null.
 */
package info.pelrenor.hdwallpaper.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Auto complete box that filters only after a short pause in typing. Each new keystroke replaces
 * the pending filter request. The loading indicator shows from the keystroke until the
 * suggestions arrive.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * Milliseconds to wait after the last keystroke before filtering runs.
     */
    private static final int AUTOCOMPLETE_DELAY = 750;

    private ProgressBar mLoadingIndicator;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Calling super here skips this class's override, which would only queue the message
            // again.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context) {
        super(context);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        // Dropping the queued message restarts the 750 ms wait, so typing "sea" quickly filters
        // once, for "sea".
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        // The key code travels in arg1 and the text in obj, and handleMessage reads them back from
        // there.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
