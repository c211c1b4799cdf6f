package fm.xiami.curadio.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class BadgeView extends TextView {
	public BadgeView(Context context, View target) { super(context); }
	public void show() {}
	public void hide() {}
}
