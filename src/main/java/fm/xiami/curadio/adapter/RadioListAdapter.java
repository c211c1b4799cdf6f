/*
 * Shows radios as a numbered list, each row a 1-based rank, a rounded cover and the name. addAll
 * replaces the backing list, getCount caps the rows shown at 100, and getView reuses rows through
 * a ViewHolder tag.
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

public class RadioListAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	/**
	 * May hold more than 100 radios; only the first 100 ever reach the list.
	 */
	private List<Radio> radios;
	ImageUtil mImageUtil;

	public RadioListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mImageUtil = ((RadioApplication) context.getApplicationContext())
				.getImageUtil();
		radios = new ArrayList<Radio>();
	}

	public void addAll(List<Radio> results) {
		radios.clear();
		if (null != results) {
			radios.addAll(results);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// at most 100 entries are shown
		return Math.min(100, radios.size());
	}

	@Override
	public Object getItem(int position) {
		// The list asks only for positions below getCount, so indices stay under both 100 and the
		// list size.
		return radios.get(position);
	}

	@Override
	public long getItemId(int position) {
		return radios.get(position).getRadioID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.radio_list_item, null);
			holder = new ViewHolder();
			holder.number = (TextView) convertView
					.findViewById(R.id.radio_number);
			holder.name = (TextView) convertView.findViewById(R.id.radio_name);
			holder.cover = (ImageView) convertView.findViewById(R.id.cover_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The rank comes from the position: position 0 shows 1 and position 99 shows 100.
		holder.number.setText(String.valueOf(position + 1));
		holder.cover.setImageBitmap(mImageUtil
				.getRound8Image(radios.get(position)));
		holder.name.setText(radios.get(position).getRadioName());
		return convertView;
	}

	/**
	 * Caches one inflated row's children; one instance is created per inflated row and stored as
	 * its tag.
	 */
	class ViewHolder {
		ImageView cover;
		TextView name;
		TextView number;
	}

}
