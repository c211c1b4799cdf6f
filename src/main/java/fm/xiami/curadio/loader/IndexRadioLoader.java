/*
 * Refreshes the recommended and top-100 radios from the API into the DataStore, then reads both
 * lists back. If the refresh fails, the lists already stored are still returned.
 */
package fm.xiami.curadio.loader;

import android.content.Context;

import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.data.model.Radio;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 电台首页：20 推荐电台，21 top100电台；离线时为存储的电台
 */
public class IndexRadioLoader extends RadioMapLoader {
	
	public IndexRadioLoader(Context context) {
		super(context);
	}
	
	@Override
	Map<Integer, List<Radio>> load() {
		DataStore ds = mApp.getDataStore();
		Map<Integer, List<Radio>> radios = new HashMap<Integer, List<Radio>>();
		try {
			// If the recommended update throws, the top-100 update is skipped as well, and both
			// lists come from what was stored earlier.
			ds.updateRecommandRadios(mApp.getApi().getRecommandRadios());
			ds.updateTop100Radios(mApp.getApi().getTop100Radios());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A database error here leaves the map partly or fully empty, but the map itself is
			// never null.
			radios.put(Radio.CTG_RECOMMAND, ds.getRecommandRadios());
			radios.put(Radio.CTG_TOP100, ds.getTop100Radios());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return radios;
	}
}
