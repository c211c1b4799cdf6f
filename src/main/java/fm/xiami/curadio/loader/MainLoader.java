/*
 * Refreshes the pager radios into the DataStore and fetches the recent radios straight from the
 * API, then reads the pager radios back.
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
 * 主界面电台：22 pager电台，23 最近电台；离线时只有存储的pager电台
 */
public class MainLoader extends RadioMapLoader {
	
	public MainLoader(Context context) {
		super(context);
	}
	
	@Override
	Map<Integer, List<Radio>> load() {
		DataStore ds = mApp.getDataStore();
		Map<Integer, List<Radio>> radios = new HashMap<Integer, List<Radio>>();
		try {
			ds.updatePagerRadios(mApp.getApi().getPagerRadios());
			// Recent radios are never stored, so offline the map has no CTG_RECENT entry. If the
			// pager update throws, the recent fetch is skipped too.
			radios.put(Radio.CTG_RECENT, mApp.getApi().getRecentRadios());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			radios.put(Radio.CTG_PAGER, ds.getPagerRadios());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return radios;
	}
}
