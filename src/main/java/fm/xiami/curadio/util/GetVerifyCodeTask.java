/*
 * Asks the app's API, off the UI thread, to send an SMS verification code to a phone number, then
 * reports the outcome as a toast on the UI thread. Start it with execute(). doInBackground returns
 * the API's reply, and onPostExecute treats only "ok" as success.
 */
package fm.xiami.curadio.util;

import android.content.Context;
import android.os.AsyncTask;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class GetVerifyCodeTask extends AsyncTask<Void, Void, String> {

	private RadioApplication mApp;
	private String telephone;
	private Context mContext;

	public GetVerifyCodeTask(RadioApplication app, Context context,
			String telephone) {
		mApp = app;
		mContext = context;
		this.telephone = telephone;
	}

	/**
	 * Every listed failure, including having no active network, is printed and collapses to the
	 * empty string, so onPostExecute cannot tell the failures apart.
	 */
	@Override
	protected String doInBackground(Void... params) {
		try {
			return mApp.getApi().getVerifyCode(telephone);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (URLArgNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoActiveNetworkException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// Only "ok" means sent; the server's message or the empty string from a failed request
		// is shown as a failure.
		if (result.equals("ok"))
			NotificationsUtil.ToastShort(mContext, "验证码已发送，请注意查收短信");
		else
			NotificationsUtil.ToastShort(mContext, "验证码获取失败 " + result);
		super.onPostExecute(result);

	}
}
