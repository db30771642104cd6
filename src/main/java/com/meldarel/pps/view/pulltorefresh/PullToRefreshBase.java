package com.meldarel.pps.view.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldarel.pps.R;

/**
 * A vertical layout with a pull-down header (R.layout.pull_to_refresh_header) above a refreshable
 * view. Pulling down while the refreshable view is at its top shows the header; releasing past
 * the header height starts refreshing. Only pull-down refresh is supported.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int RESET = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;
	/** Finger distance per pixel of header growth */
	private static final float RATIO = 2f;
	private static final String PULL_TEXT = "下拉刷新", RELEASE_TEXT = "松开刷新", REFRESHING_TEXT = "正在刷新...";

	private T mRefreshableView;
	private View mHeader;
	private ImageView mArrow;
	private ProgressBar mProgress;
	private TextView mHint, mTimeLabel, mTime;
	private RotateAnimation mFlipUp, mFlipDown;
	private int mHeaderHeight, mState = RESET, mTouchSlop;
	private float mStartY;
	private boolean mPulling;
	private OnRefreshListener<T> mListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_header_arrow);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_header_progressbar);
		mHint = (TextView) mHeader.findViewById(R.id.pull_to_refresh_header_hint_textview);
		mTimeLabel = (TextView) mHeader.findViewById(R.id.pull_to_refresh_last_update_time_text);
		mTime = (TextView) mHeader.findViewById(R.id.pull_to_refresh_header_time);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeader.measure(unspecified, unspecified);
		mHeaderHeight = mHeader.getMeasuredHeight();
		setHeaderOffset(0);
		addView(mHeader);

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		mFlipUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipUp.setDuration(250);
		mFlipUp.setFillAfter(true);
		mFlipDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipDown.setDuration(250);
		mFlipDown.setFillAfter(true);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view is scrolled to its top, so that a pull shows the header */
	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mListener = refreshListener;
	}

	/** Ends a pull-down refresh and hides the header. */
	public void onPullDownRefreshComplete() {
		mPulling = false;
		setHeaderOffset(0);
		setState(RESET);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		int visibility = TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE;
		mTime.setText(label);
		mTime.setVisibility(visibility);
		mTimeLabel.setVisibility(visibility);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPulling = false;
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			startPullIfNeeded(ev.getY());
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Nothing below took the touch: keep it if a pull may follow
			mPulling = false;
			mStartY = y;
			return mState != REFRESHING && isReadyForPullDown();
		case MotionEvent.ACTION_MOVE:
			startPullIfNeeded(y);
			if (mPulling) {
				int pull = Math.max(0, (int) ((y - mStartY) / RATIO));
				setHeaderOffset(pull);
				setState(pull >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (mState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setHeaderOffset(mHeaderHeight);
					setState(REFRESHING);
					if (mListener != null) {
						mListener.onPullDownToRefresh(this);
					}
				} else {
					setHeaderOffset(0);
					setState(RESET);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startPullIfNeeded(float y) {
		if (!mPulling && mState != REFRESHING && y - mStartY > mTouchSlop && isReadyForPullDown()) {
			mPulling = true;
			mStartY += mTouchSlop;
		}
	}

	/** Shows the bottom {@code shown} pixels of the header (it grows beyond its height when pulled further) */
	private void setHeaderOffset(int shown) {
		mHeader.setPadding(mHeader.getPaddingLeft(), shown - mHeaderHeight, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
	}

	private void setState(int state) {
		if (state == mState) {
			return;
		}
		int old = mState;
		mState = state;
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mArrow.setVisibility(state == REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mArrow.clearAnimation();
		if (state == RELEASE_TO_REFRESH) {
			mArrow.startAnimation(mFlipUp);
			mHint.setText(RELEASE_TEXT);
		} else if (state == REFRESHING) {
			mHint.setText(REFRESHING_TEXT);
		} else {
			if (old == RELEASE_TO_REFRESH && state == PULL_TO_REFRESH) {
				mArrow.startAnimation(mFlipDown);
			}
			mHint.setText(PULL_TEXT);
		}
	}
}
