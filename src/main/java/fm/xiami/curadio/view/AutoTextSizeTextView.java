package fm.xiami.curadio.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks its text size, from the size the layout gives down to half of it, until the text fits
 * on one line.
 */
public class AutoTextSizeTextView extends TextView {
	private float mMaxSize;

	public AutoTextSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxSize = getTextSize();
	}

	private void fitText(String text, int width) {
		int avail = width - getPaddingLeft() - getPaddingRight();
		// 还没有宽度（或构造中）时不处理
		if (avail <= 0 || mMaxSize == 0)
			return;
		Paint paint = new Paint(getPaint());
		float size = mMaxSize;
		paint.setTextSize(size);
		while (size > mMaxSize / 2 && paint.measureText(text) > avail) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		fitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw)
			fitText(getText().toString(), w);
	}
}
