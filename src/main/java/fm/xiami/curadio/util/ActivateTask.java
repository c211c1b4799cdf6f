/*
 * Calls the activation API off the main thread. On "ok" it sets both the product status and the
 * stored activated flag to 1 and broadcasts a profile update; otherwise it shows the result in a
 * toast.
 */
package fm.xiami.curadio.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.fragment.MainFragment;

/**
 * 开通业务，成功后更新用户的产品状态
 */
public class ActivateTask extends AsyncTask<Void, Void, String> {
	
	private Context mContext;
	private RadioApplication mApp;
	
	public ActivateTask(Context context) {
		mContext = context;
		mApp = (RadioApplication) context.getApplicationContext();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			return mApp.getApi().activateBusiness();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception yields an empty string, so the failure toast shows no reason after its
		// prefix.
		return "";
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (result.equals("ok")) {
			mApp.setProductStatus("1");
			mApp.getDataStore().setValue("activated", "1");
			mContext.sendBroadcast(new Intent(MainFragment.ACT_UPDATE_PROFILE));
		} else {
			NotificationsUtil.ToastShort(mContext, "开通失败 " + result);
		}
		super.onPostExecute(result);
	}
}
