package callara.client.android.photo.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import callara.client.android.photo.view.singlefinger.StickerView;

/**
 * Bar with a text field and a done button, shown over the keyboard to type the text of a bubble.
 */
public class InputBarView extends LinearLayout {

    public interface InputBarListener {
        void onShowInputMethod();

        void onHideInputMethod();
    }

    private final EditText mEditText;
    private InputBarListener mInputBarListener;
    private StickerView mStickerView;

    public InputBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xFFF4F4F4);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button done = new Button(context);
        done.setText("完成");
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStickerView != null) {
                    mStickerView.setText(mEditText.getText().toString());
                }
                hideAll();
            }
        });
        addView(done, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setInputBarListener(InputBarListener listener) {
        mInputBarListener = listener;
    }

    /** Opens the bar and the keyboard on the text of the given bubble. */
    public void showInput(StickerView stickerView) {
        mStickerView = stickerView;
        mEditText.setText(stickerView.getText());
        mEditText.setSelection(mEditText.length());
        setVisibility(VISIBLE);
        mEditText.requestFocus();
        getInputMethodManager().showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        if (mInputBarListener != null) {
            mInputBarListener.onShowInputMethod();
        }
    }

    public void hideAll() {
        getInputMethodManager().hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        setVisibility(GONE);
        mStickerView = null;
        if (mInputBarListener != null) {
            mInputBarListener.onHideInputMethod();
        }
    }

    public void release() {
        mStickerView = null;
        mInputBarListener = null;
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
