/*
 * Base loader for radio maps. Subclasses supply load(), which runs on a background thread, and its
 * result is kept in mRadios.
 */
package fm.xiami.curadio.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Radio;

import java.util.List;
import java.util.Map;

/**
 * 电台分组的Loader：保留上次的结果，再次开始时直接交回
 */
abstract class RadioMapLoader extends AsyncTaskLoader<Map<Integer, List<Radio>>> {
	
	RadioApplication mApp;
	Map<Integer, List<Radio>> mRadios;
	
	RadioMapLoader(Context context) {
		super(context);
		mApp = (RadioApplication) context.getApplicationContext();
	}
	
	@Override
	protected void onStartLoading() {
		// Once a load has finished, a restart hands back the kept map without reloading. A null
		// result is not kept, so the next start loads again.
		if (mRadios != null)
			deliverResult(mRadios);
		else
			forceLoad();
	}
	
	@Override
	public Map<Integer, List<Radio>> loadInBackground() {
		return mRadios = load();
	}
	
	abstract Map<Integer, List<Radio>> load();
}
