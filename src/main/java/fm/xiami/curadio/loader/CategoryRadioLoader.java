/*
 * Loads category radios grouped by category from the DataStore. When the stored groups hold no
 * radios at all, it first fetches them from the API and stores them.
 */
package fm.xiami.curadio.loader;

import android.content.Context;

import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.data.model.Radio;

import java.util.List;
import java.util.Map;

/**
 * 分类电台，按分类分组；没有存储时先从网络获取
 */
public class CategoryRadioLoader extends RadioMapLoader {
	
	public CategoryRadioLoader(Context context) {
		super(context);
	}
	
	@Override
	Map<Integer, List<Radio>> load() {
		DataStore ds = mApp.getDataStore();
		Map<Integer, List<Radio>> radios = null;
		try {
			radios = ds.getAllCategoryRadios();
			int count = 0;
			for (List<Radio> r : radios.values())
				count += r.size();
			if (count == 0) {
				ds.updateCategoryRadios(mApp.getApi().getCategoryRadios());
				radios = ds.getAllCategoryRadios();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when any step throws, including the very first read from the store.
		return radios;
	}
}
