package fm.xiami.curadio.loader;

import android.os.AsyncTask;

import fm.xiami.curadio.activity.MainActivity;

public class DataUpdateTask extends AsyncTask<Void, Void, Void> {
	public DataUpdateTask(MainActivity activity) {}
	@Override
	protected Void doInBackground(Void... params) { return null; }
}
