package fm.xiami.curadio.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.data.model.Radio;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 电台首页：20 推荐电台，21 top100电台；离线时为存储的电台
 */
public class IndexRadioLoader extends AsyncTaskLoader<Map<Integer, List<Radio>>> {
	
	RadioApplication mApp;
	Map<Integer, List<Radio>> mRadios;
	
	public IndexRadioLoader(Context context) {
		super(context);
		mApp = (RadioApplication) context.getApplicationContext();
	}
	
	@Override
	protected void onStartLoading() {
		if (mRadios != null)
			deliverResult(mRadios);
		else
			forceLoad();
	}
	
	@Override
	public Map<Integer, List<Radio>> loadInBackground() {
		DataStore ds = mApp.getDataStore();
		Map<Integer, List<Radio>> radios = new HashMap<Integer, List<Radio>>();
		try {
			ds.updateRecommandRadios(mApp.getApi().getRecommandRadios());
			ds.updateTop100Radios(mApp.getApi().getTop100Radios());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			radios.put(20, ds.getRecommandRadios());
			radios.put(21, ds.getTop100Radios());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mRadios = radios;
	}
}
