/*
 * Shows radios in a ViewPager, three cells to a page. addAll builds every page view in advance and
 * stores them in items. instantiateItem adds the stored view for a page and returns that view as
 * the page key, and destroyItem removes it again. After addAll, getItemPosition lets the pager
 * drop views left from the previous list. Each filled cell is tagged with its Radio, and a click
 * opens ActivateDialog with the application's product status. No pager state is saved: saveState
 * returns null and restoreState does nothing.
 */
package fm.xiami.curadio.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.util.ImageUtil;
import fm.xiami.curadio.view.ActivateDialog;

import java.util.ArrayList;
import java.util.List;

public class RadioPagerAdapter extends PagerAdapter {

	Context mContext;
	RadioApplication mApp;

	public RadioPagerAdapter(Context context) {
		mContext = context;
		mApp = (RadioApplication) mContext.getApplicationContext();
		mImageUtil = mApp.getImageUtil();
		radios = new ArrayList<Radio>();
		items = new ArrayList<View>();
	}

	ImageUtil mImageUtil;
	List<View> items;
	List<Radio> radios;

	/**
	 * One instance is created per filled cell; onClick does not read the cell's tag, so every cell
	 * opens the same dialog.
	 */
	class itemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ActivateDialog.show(mContext, mApp.getProductStatus());
		}

	}

	/**
	 * Builds up to four pages with three radios each.
	 */
	public void addAll(List<Radio> results) {
		radios.clear();
		// results must not be null, because ArrayList.addAll throws on a null argument.
		radios.addAll(results);
		items.clear();
		// getCount is read after radios has been refilled, so the page count matches the new list.
		int pageCount = getCount();
		int count = radios.size();
		// Example with 7 radios: pageCount is 3, and page 2 fills item1 with index 6 and hides
		// item2 and item3, because 7 and 8 are not below 7.
		for (int i = 0; i < pageCount; i++) {
			View v = LayoutInflater.from(mContext).inflate(
					R.layout.radio_pager_item, null);
			View item1 = v.findViewById(R.id.item1);
			View item2 = v.findViewById(R.id.item2);
			View item3 = v.findViewById(R.id.item3);
			// Empty cells are INVISIBLE rather than GONE, so a short last page keeps the
			// three-cell layout.
			if (i * 3 < count) {
				Radio r1 = radios.get(i * 3);
				item1.setTag(r1);
				item1.setOnClickListener(new itemClickListener());
				((ImageView) item1.findViewById(R.id.radio_cover))
						.setImageBitmap(mImageUtil.getRound10Image(r1));
				((TextView) item1.findViewById(R.id.radio_name))
						.setText(r1.getRadioName());
			} else {
				item1.setVisibility(View.INVISIBLE);
			}
			if (i * 3 + 1 < count) {
				Radio r2 = radios.get(i * 3 + 1);
				item2.setTag(r2);
				item2.setOnClickListener(new itemClickListener());
				((ImageView) item2.findViewById(R.id.radio_cover))
						.setImageBitmap(mImageUtil.getRound10Image(r2));
				((TextView) item2.findViewById(R.id.radio_name))
						.setText(r2.getRadioName());
			} else {
				item2.setVisibility(View.INVISIBLE);
			}
			if (i * 3 + 2 < count) {
				Radio r3 = radios.get(i * 3 + 2);
				item3.setTag(r3);
				item3.setOnClickListener(new itemClickListener());
				((ImageView) item3.findViewById(R.id.radio_cover))
						.setImageBitmap(mImageUtil.getRound10Image(r3));
				((TextView) item3.findViewById(R.id.radio_name))
						.setText(r3.getRadioName());
			} else {
				item3.setVisibility(View.INVISIBLE);
			}
			// The index in items matches the page index, and instantiateItem relies on this.
			items.add(v);
		}
		// The refresh makes the pager call getItemPosition for each page it holds.
		notifyDataSetChanged();
	}

	/**
	 * Removes the view the pager holds for that page, which addAll may already have replaced in
	 * items, so the prebuilt view can be added again when the page returns.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Views that addAll dropped are no longer in items, so the pager removes them and asks for the
	 * new ones.
	 */
	@Override
	public int getItemPosition(Object object) {
		return items.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// Rounds the radio count up to whole pages and caps at four: 0 radios give 0 pages, 3 give
		// 1, 4 give 2, and 13 or more give 4, so radios past the twelfth are never shown.
		return Math.min((radios.size() + 2) / 3, 4);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(items.get(position));
		// The stored view itself is the page key, and isViewFromObject matches it by identity.
		return items.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so the pager has no state of this adapter to restore.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
