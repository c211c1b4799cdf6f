/*
 * Turns a vertical row of child views into a category picker driven by touch position. Every touch
 * is taken from the children; its Y coordinate picks a child, which is marked selected. The choice
 * then reaches the listener through a Handler, 300 ms later while the finger moves, or at once on
 * a tap. mPressedChild and mChilds, filled in onFinishInflate, are the state shared by these
 * paths.
 */
package fm.xiami.curadio.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CategoryLinearLayout extends LinearLayout {
	GestureDetector mDetector;
	/**
	 * Only one switch message is pending at a time; each new selection removes the previous one
	 * first.
	 */
	private static final int MSG_SWITCH = 0;
	private int mChildCount;
	private onCategorySwitchListener mCategorySwitchListener;
	private List<View> mChilds = new ArrayList<View>();
	private int mPressedChild=0;

	public CategoryLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

			@Override
			public synchronized boolean onSingleTapUp(MotionEvent e) {
				// A tap reports the currently selected child at once, replacing any delayed
				// message.
				if (mPressedChild >= 0) {
					mHandler.removeMessages(MSG_SWITCH);
					View view = mChilds.get(mPressedChild);
					
					final Message msg = mHandler.obtainMessage(MSG_SWITCH, view);
					mHandler.sendMessage(msg);
				}
				
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {

				return false;
			}
		});

	}

	public void setOnCategorySwitchListener(onCategorySwitchListener listener) {
		mCategorySwitchListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Taking every touch keeps children from handling it, so selection follows only the
		// finger's Y position.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		mDetector.onTouchEvent(event);

		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			toggleChild(y);
			break;
		default:
			break;
		}

		return true;
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (mCategorySwitchListener != null) {
				mCategorySwitchListener.onSwitch((View) msg.obj);
			}

			super.handleMessage(msg);
		};
	};

	void toggleChild(float y) {
		int h = getHeight();
		y -= getPaddingTop();
		// Example: 4 children, height 400, no padding, y = 250 gives index 4 * 250 / 400 = 2.
		// Touches above or below the children give an index outside the range and are ignored.
		int index = (int) (mChildCount * y / (h - getPaddingBottom() - getPaddingTop()));

		if (mPressedChild != index){
			if (index >= 0 && index < mChildCount) {
				if (mPressedChild >= 0){
					mChilds.get(mPressedChild).setSelected(false);
					mChilds.get(mPressedChild).invalidate();
				}
				
				View view = mChilds.get(index);
				view.setSelected(true);
				mPressedChild = index;
				Log.d("cu", "pressed :" + index);
				mHandler.removeMessages(MSG_SWITCH);
				final Message msg = mHandler.obtainMessage(MSG_SWITCH, view);
				// The delay lets a finger slide across several children while only the last one
				// reached within 300 ms is reported.
				mHandler.sendMessageDelayed(msg, 300);
				view.invalidate();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		mChildCount = getChildCount();
		for (int i = 0; i < mChildCount; i++) {
			mChilds.add(getChildAt(i));
		}
		
		mPressedChild = 0;
		// At least one child is needed; an empty layout makes get(0) throw
		// IndexOutOfBoundsException.
		mChilds.get(0).setSelected(true);
		
		super.onFinishInflate();
	}

	public interface onCategorySwitchListener {
		public void onSwitch(View view);
	}
}
