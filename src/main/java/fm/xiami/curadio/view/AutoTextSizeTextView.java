package fm.xiami.curadio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoTextSizeTextView extends TextView {
	public AutoTextSizeTextView(Context context, AttributeSet attrs) { super(context, attrs); }
}
