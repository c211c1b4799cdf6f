/*
 * Adapter backing a grid of artists, one cell per Artist, each showing a rounded cover from
 * ImageUtil and the artist's name. addAll replaces the whole list, and the grid redraws through
 * notifyDataSetChanged.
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
import fm.xiami.curadio.data.model.Artist;
import fm.xiami.curadio.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of similar artists. Covers come from the cache; SimilarArtistWindow's download task sets
 * them on the visible cells once downloaded.
 */
public class SimilarGridAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	List<Artist> mArtists;
	ImageUtil mImageUtil;

	public SimilarGridAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mArtists = new ArrayList<Artist>();
		mImageUtil = ((RadioApplication) context.getApplicationContext())
				.getImageUtil();
	}

	/**
	 * Replaces the contents and redraws. A null list clears the grid.
	 */
	public void addAll(List<Artist> artists) {
		mArtists.clear();
		if (null != artists) {
			mArtists.addAll(artists);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mArtists.size();
	}

	@Override
	public Object getItem(int position) {
		return mArtists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The artist ID serves as the item id, so each cell's id is tied to its artist rather than
		// to its position.
		return mArtists.get(position).getArtistID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they are. Both the image and the name are overwritten for
		// every position, so no stale artist stays visible.
		if (convertView == null) {
			// The view is inflated with a null parent, so the inflater does not apply the root
			// layout parameters from the XML.
			convertView = mInflater.inflate(R.layout.similar_grid_item, null);
		}
		Artist artist = mArtists.get(position);
		((ImageView) convertView.findViewById(R.id.cover_img)).setImageBitmap(mImageUtil.getRound10Image(artist));
		((TextView) convertView.findViewById(R.id.radio_name)).setText(artist.getArtistName());
		return convertView;
	}
}
