package fm.xiami.curadio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import fm.xiami.curadio.data.model.Artist;

import java.util.List;

public class SimilarGridAdapter extends BaseAdapter {
	public SimilarGridAdapter(Context context) {}
	public void addAll(List<Artist> artists) {}
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
