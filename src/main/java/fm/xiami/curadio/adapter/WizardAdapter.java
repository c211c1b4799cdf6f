/*
 * Shows one image page in a ViewPager for each drawable whose resource name is "wizard_" plus one
 * digit. The constructor finds those ids by reflection, inflates a view for each and keeps them
 * all. The pager then adds and removes those same views by position. Each view also serves as its
 * own page key.
 */
package fm.xiami.curadio.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import fm.xiami.curadio.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WizardAdapter extends PagerAdapter {
	
	List<View> wizardPages = new ArrayList<View>();
	
	public WizardAdapter(Context ctx) {
	    // If nothing matches or reflection fails, this list is empty and the pager gets zero
	    // pages.
	    List<Integer> wizardImgs = getPageImgs();
	    int len = wizardImgs.size();
	    for(int i = 0; i < len; i++){
	        // The cast on the next line requires the root of wizard_item to be an ImageView.
	        View img = LayoutInflater.from(ctx).inflate(R.layout.wizard_item, null);
	        ((ImageView)img).setImageResource(wizardImgs.get(i));
	        wizardPages.add(img);
	    }
	}
	
	// Collects the ids of all drawables named "wizard_" followed by a single digit
	List<Integer> getPageImgs(){
	    List<Integer> ids = new ArrayList<Integer>();
        try{
            Field[] fields = R.drawable.class.getDeclaredFields();
            int len = fields.length;
            Field field;
            for(int i = 0; i < len; i++){
                field = fields[i];
                if(field.getName().matches("wizard_\\d")){
                    // Resource ids are static fields, so reading them needs no instance.
                    ids.add(field.getInt(null));
                }
            }
        }catch(Exception e){
            // The ids collected before the failure are still returned.
            e.printStackTrace();
        }
        return ids;
	}

	/**
	 * The view is only detached, not discarded, so the same view is added again when the page
	 * returns.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(wizardPages.get(position));
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		return wizardPages.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView(wizardPages.get(position));
		return wizardPages.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The views themselves are the page keys, so identity comparison is enough.
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
