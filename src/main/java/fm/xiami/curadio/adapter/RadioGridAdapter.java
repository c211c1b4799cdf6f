/*
 * Shows radios in a grid, each cell a rounded cover with the radio's name. addAll replaces the
 * list and refreshes the view. getView reuses recycled cells through a ViewHolder tag and fills
 * them from the radio at that position. Item ids come from getRadioID.
 */
package fm.xiami.curadio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class RadioGridAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater mInflater;
	List<Radio> mRadios;
	ImageUtil mImageUtil;

	public RadioGridAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mRadios = new ArrayList<Radio>();
		mImageUtil = ((RadioApplication) context.getApplicationContext())
				.getImageUtil();
	}

	@Override
	public int getCount() {
		return mRadios.size();
	}

	/**
	 * Clears first, so a null list leaves the grid empty.
	 */
	public void addAll(List<Radio> radios) {
		mRadios.clear();
		if (null != radios) {
			mRadios.addAll(radios);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return mRadios.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the radios' own ids, so the same radio listed twice gives two cells the same id.
		return mRadios.get(position).getRadioID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.radio_grid_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.radio_name);
			holder.cover = (ImageView) convertView.findViewById(R.id.cover_img);
			// Keeping the holder on the view lets recycled cells skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both cover and name are set on every call, so a recycled cell keeps nothing from its
		// previous radio.
		holder.cover.setImageBitmap( mImageUtil.getRound10Image(mRadios.get(position)) );
		holder.name.setText(mRadios.get(position).getRadioName());
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		TextView name;
	}
}
