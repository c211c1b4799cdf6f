package fm.xiami.curadio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import fm.xiami.curadio.R;

public class RadioIndexScrollView extends ScrollView{
	
	View radioPager;
	OnScrollChangedListener scrollChangedListener;
	
	public RadioIndexScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		int height = radioPager.getHeight(); 
			
		// Touches over the pager while it is still partly visible are left to it for its own
		// swipes. The pager sits at the content's top, so the touch is moved by the scroll offset.
		if(ev.getY()+getScrollY()<height && getScrollY()<height){
			//单一滑动
			return false;
		}else{
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onFinishInflate() {
		// radio_pager must be a child of this view.
		radioPager = findViewById(R.id.radio_pager);
		super.onFinishInflate();
	}
	
	public void setOnScrollChangedListener(OnScrollChangedListener listener){
		this.scrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// A listener must be set before the first scroll; its return value is ignored.
		this.scrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public interface OnScrollChangedListener{
		boolean onScrollChanged(int l, int t, int oldl, int oldt);
	}
	
	
}
