package fm.xiami.curadio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fm.xiami.curadio.data.model.Song;

public class LyricView3 extends TextView {
	public LyricView3(Context context, AttributeSet attrs) { super(context, attrs); }
	public void getLyric(Song song) {}
	public void update(int ms) {}
}
