package com.meldarel.pps.view.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted into the view (centred, aspect kept) with a crop frame over it. Dragging
 * inside the frame moves it, dragging a corner resizes it; outside the frame the image is dimmed.
 */
public class CropImageView3 extends View {

	private static final int NONE = 0, MOVE = 1, TOP_LEFT = 2, TOP_RIGHT = 3, BOTTOM_LEFT = 4, BOTTOM_RIGHT = 5;

	private Bitmap mBitmap;
	private Drawable mDrawable;
	private int mCropWidth, mCropHeight;
	/** Where the image is drawn, in view coordinates */
	private final Rect mImageRect = new Rect();
	/** The crop frame, in view coordinates */
	private final RectF mFrame = new RectF();
	private int mLaidOutWidth, mLaidOutHeight;
	private int mMode = NONE;
	private float mLastX, mLastY;
	private final float mCornerTouch, mMinSize;
	private final Paint mDimPaint = new Paint();
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CropImageView3(Context context) {
		this(context, null);
	}

	public CropImageView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mCornerTouch = 24 * density;
		mMinSize = 40 * density;
		mDimPaint.setColor(0x99000000);
		mFramePaint.setColor(0xFFFFFFFF);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2 * density);
		mCornerPaint.setColor(0xFFFFFFFF);
	}

	/**
	 * Shows bitmap (drawn through drawable when given) with a centred crop frame of
	 * cropWidth x cropHeight view pixels, clamped to the image area.
	 */
	public void setDrawable(Bitmap bitmap, Drawable drawable, int cropWidth, int cropHeight) {
		mBitmap = bitmap;
		mDrawable = drawable;
		mCropWidth = cropWidth;
		mCropHeight = cropHeight;
		mMode = NONE;
		layoutImage(getWidth(), getHeight());
		invalidate();
	}

	/** The part of the bitmap under the crop frame. */
	public Bitmap getCropImage() {
		if (mBitmap == null) {
			return null;
		}
		if (mLaidOutWidth != viewWidth() || mLaidOutHeight != viewHeight()) {
			layoutImage(getWidth(), getHeight());
		}
		int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
		float sx = (float) bw / mImageRect.width(), sy = (float) bh / mImageRect.height();
		int left = clamp(Math.round((mFrame.left - mImageRect.left) * sx), 0, bw - 1);
		int top = clamp(Math.round((mFrame.top - mImageRect.top) * sy), 0, bh - 1);
		int right = clamp(Math.round((mFrame.right - mImageRect.left) * sx), left + 1, bw);
		int bottom = clamp(Math.round((mFrame.bottom - mImageRect.top) * sy), top + 1, bh);
		return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mBitmap != null) {
			layoutImage(w, h);
		}
	}

	/** Fits the image into the view and centres the crop frame; an unlaid-out view counts as bitmap-sized. */
	private void layoutImage(int w, int h) {
		if (mBitmap == null) {
			return;
		}
		int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
		if (w <= 0 || h <= 0) {
			w = bw;
			h = bh;
		}
		mLaidOutWidth = w;
		mLaidOutHeight = h;
		float scale = Math.min((float) w / bw, (float) h / bh);
		int iw = Math.max(1, Math.round(bw * scale)), ih = Math.max(1, Math.round(bh * scale));
		mImageRect.set((w - iw) / 2, (h - ih) / 2, (w - iw) / 2 + iw, (h - ih) / 2 + ih);
		float cw = Math.min(mCropWidth, iw), ch = Math.min(mCropHeight, ih);
		float cx = mImageRect.exactCenterX(), cy = mImageRect.exactCenterY();
		mFrame.set(cx - cw / 2, cy - ch / 2, cx + cw / 2, cy + ch / 2);
	}

	private int viewWidth() {
		return getWidth() > 0 && getHeight() > 0 ? getWidth() : mBitmap.getWidth();
	}

	private int viewHeight() {
		return getWidth() > 0 && getHeight() > 0 ? getHeight() : mBitmap.getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		if (mDrawable != null) {
			mDrawable.setBounds(mImageRect);
			mDrawable.draw(canvas);
		} else {
			canvas.drawBitmap(mBitmap, null, mImageRect, null);
		}
		int w = getWidth(), h = getHeight();
		canvas.drawRect(0, 0, w, mFrame.top, mDimPaint);
		canvas.drawRect(0, mFrame.bottom, w, h, mDimPaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mDimPaint);
		canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mDimPaint);
		canvas.drawRect(mFrame, mFramePaint);
		float r = mFramePaint.getStrokeWidth() * 3;
		canvas.drawCircle(mFrame.left, mFrame.top, r, mCornerPaint);
		canvas.drawCircle(mFrame.right, mFrame.top, r, mCornerPaint);
		canvas.drawCircle(mFrame.left, mFrame.bottom, r, mCornerPaint);
		canvas.drawCircle(mFrame.right, mFrame.bottom, r, mCornerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mMode = hitTest(x, y);
			mLastX = x;
			mLastY = y;
			if (mMode == NONE) {
				return false;
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mMode == MOVE) {
				moveFrame(x - mLastX, y - mLastY);
			} else if (mMode != NONE) {
				resizeFrame(x, y);
			}
			mLastX = x;
			mLastY = y;
			invalidate();
			return mMode != NONE;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean handled = mMode != NONE;
			mMode = NONE;
			return handled;
		}
		return super.onTouchEvent(event);
	}

	private int hitTest(float x, float y) {
		boolean left = Math.abs(x - mFrame.left) <= mCornerTouch, right = Math.abs(x - mFrame.right) <= mCornerTouch;
		boolean top = Math.abs(y - mFrame.top) <= mCornerTouch, bottom = Math.abs(y - mFrame.bottom) <= mCornerTouch;
		if (top && left) return TOP_LEFT;
		if (top && right) return TOP_RIGHT;
		if (bottom && left) return BOTTOM_LEFT;
		if (bottom && right) return BOTTOM_RIGHT;
		return mFrame.contains(x, y) ? MOVE : NONE;
	}

	private void moveFrame(float dx, float dy) {
		dx = Math.max(mImageRect.left - mFrame.left, Math.min(mImageRect.right - mFrame.right, dx));
		dy = Math.max(mImageRect.top - mFrame.top, Math.min(mImageRect.bottom - mFrame.bottom, dy));
		mFrame.offset(dx, dy);
	}

	/** Moves the dragged corner to (x, y), keeping the opposite corner, a minimum size and the image bounds. */
	private void resizeFrame(float x, float y) {
		float minW = Math.min(mMinSize, mImageRect.width()), minH = Math.min(mMinSize, mImageRect.height());
		if (mMode == TOP_LEFT || mMode == BOTTOM_LEFT) {
			mFrame.left = Math.max(mImageRect.left, Math.min(x, mFrame.right - minW));
		} else {
			mFrame.right = Math.min(mImageRect.right, Math.max(x, mFrame.left + minW));
		}
		if (mMode == TOP_LEFT || mMode == TOP_RIGHT) {
			mFrame.top = Math.max(mImageRect.top, Math.min(y, mFrame.bottom - minH));
		} else {
			mFrame.bottom = Math.min(mImageRect.bottom, Math.max(y, mFrame.top + minH));
		}
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}
}
