package fm.xiami.curadio.util;

import android.content.Context;
import android.os.AsyncTask;

public class ActivateTask extends AsyncTask<Void, Void, String> {
	public ActivateTask(Context context) {}
	@Override
	protected String doInBackground(Void... params) { return null; }
}
