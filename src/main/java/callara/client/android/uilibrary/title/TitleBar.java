package callara.client.android.uilibrary.title;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.R;

/**
 * The screens' title bar: a left button (back arrow, text or icon), an optional second left
 * button, a centred title, and on the right a text/icon button and an image button. In full
 * screen mode a strip as high as the status bar is kept free above the bar.
 */
public class TitleBar extends LinearLayout {

    private final View mStatusBarView;
    private final TextView mLeftView;
    private final TextView mLeftView2;
    private final TextView mTitleView;
    private final TextView mRightView;
    private final ImageView mRightImageView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.title_bar, this);
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.title_bar_bg));
        }
        mStatusBarView = findViewById(R.id.title_bar_status_bar);
        mLeftView = (TextView) findViewById(R.id.title_bar_left);
        mLeftView2 = (TextView) findViewById(R.id.title_bar_left2);
        mTitleView = (TextView) findViewById(R.id.title_bar_title);
        mRightView = (TextView) findViewById(R.id.title_bar_right);
        mRightImageView = (ImageView) findViewById(R.id.title_bar_right_image);
    }

    public static int getTitleBarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.title_bar_height);
    }

    public static int getTitleBarAndStatusBarHeight(Context context) {
        return getTitleBarHeight(context) + getStatusBarHeight(context);
    }

    private static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * For screens drawn under the status bar: keeps a status-bar-high strip free above the bar.
     */
    public void setFullScreen(boolean fullScreen) {
        mStatusBarView.getLayoutParams().height = getStatusBarHeight(getContext());
        mStatusBarView.setVisibility(fullScreen ? VISIBLE : GONE);
        requestLayout();
    }

    public void setStatusBarOnClickListener(OnClickListener listener) {
        mStatusBarView.setOnClickListener(listener);
    }

    public void setLeftViewIsBack() {
        setLeftView(R.drawable.title_back);
    }

    public void setLeftView(String text) {
        showText(mLeftView, text);
    }

    public void setLeftView(int drawableRes) {
        showIcon(mLeftView, drawableRes);
    }

    public void setLeftViewIsGone() {
        mLeftView.setVisibility(GONE);
    }

    public void setLeftViewTextColor(int color) {
        mLeftView.setTextColor(color);
    }

    public void setLeftViewOnClickListener(OnClickListener listener) {
        mLeftView.setOnClickListener(listener);
    }

    public void setLeftView2(String text) {
        showText(mLeftView2, text);
    }

    public void setLeftView2IsGone() {
        mLeftView2.setVisibility(GONE);
    }

    public void setLeftViewOnClickListener2(OnClickListener listener) {
        mLeftView2.setOnClickListener(listener);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setTitleView(CharSequence title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(VISIBLE);
    }

    public void setTitleViewIsGone() {
        mTitleView.setVisibility(GONE);
    }

    public void setTitleViewIsVisible() {
        mTitleView.setVisibility(VISIBLE);
    }

    public void setTitleViewOnClickListener(OnClickListener listener) {
        mTitleView.setOnClickListener(listener);
    }

    public TextView getRightView() {
        return mRightView;
    }

    public void setRightView(String text) {
        showText(mRightView, text);
    }

    public void setRightView(int drawableRes) {
        showIcon(mRightView, drawableRes);
    }

    public void setRightViewIsGone() {
        mRightView.setVisibility(GONE);
    }

    public void setRightViewIsVisible() {
        mRightView.setVisibility(VISIBLE);
    }

    public void setRightViewTextColor(int color) {
        mRightView.setTextColor(color);
    }

    public void setRightViewOnClickListener(OnClickListener listener) {
        mRightView.setOnClickListener(listener);
    }

    public void setRightImageView(int drawableRes) {
        mRightImageView.setImageResource(drawableRes);
        mRightImageView.setVisibility(VISIBLE);
    }

    public void setRightImageViewOnClickListener(OnClickListener listener) {
        mRightImageView.setOnClickListener(listener);
    }

    private static void showText(TextView view, String text) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        view.setText(text);
        view.setVisibility(VISIBLE);
    }

    private static void showIcon(TextView view, int drawableRes) {
        view.setText(null);
        view.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        view.setVisibility(VISIBLE);
    }
}
