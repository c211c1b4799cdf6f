/*
 * Feeds a grid with IImagable items, each cell a rounded cover image above its name, with bitmaps
 * from the application's shared ImageUtil. getView treats any item whose getName() is null as a
 * blank cell and returns an empty FrameLayout of fixed minimum height for it, which is how the
 * Radio entries appended by addAll appear.
 */
package fm.xiami.curadio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.IImagable;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class CommonGridAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater mInflater;
	List<IImagable> mRadios;
	ImageUtil mImageUtil;

	public CommonGridAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mRadios = new ArrayList<IImagable>();
		mImageUtil = ((RadioApplication) context.getApplicationContext())
				.getImageUtil();
	}

	@Override
	public int getCount() {
		return mRadios.size();
	}

	/**
	 * Replaces the items and appends three empty placeholder entries.
	 */
	public <T extends IImagable> void addAll(List<T> radios) {
		// Because the list is cleared first, a null argument leaves the grid empty, with no blank
		// cells at all.
		mRadios.clear();
		if (null != radios) {
			mRadios.addAll(radios);
			for (int i = 0; i < 3; i++) {
				// Padding happens for any non-null list, so an empty list still yields three blank
				// cells; adding at index size() appends at the end.
				mRadios.add(mRadios.size(), new Radio());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return mRadios.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mRadios.get(position).getName() == null) {
			// placeholder entry: empty cell
			FrameLayout container = new FrameLayout(mContext);
			// setMinimumHeight takes pixels, so a blank cell is at least 150 px tall instead of
			// collapsing to zero.
			container.setMinimumHeight(150);
			return container;
		} else {
			// convertView is not reused, since a recycled cell may be a blank FrameLayout that has
			// no cover_img or radio_name child.
			convertView = mInflater.inflate(R.layout.common_grid_item, null);
			ImageView cover = (ImageView) convertView.findViewById(R.id.cover_img);
			cover.setImageBitmap(mImageUtil.getRound10Image(mRadios.get(position)));
			((TextView) convertView.findViewById(R.id.radio_name))
					.setText(mRadios.get(position).getName());
		}
		return convertView;
	}

}
