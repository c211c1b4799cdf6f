/*
 * Registers a new account from a phone number, nickname, password and SMS verification code. The
 * get-code button starts GetVerifyCodeTask and a 120-second countdown on itself. mHandler drives
 * that countdown by reposting a message to itself each second. The countdown field is shared by
 * the click handler and mHandler, which both run on the main thread. The register button checks
 * its fields in a fixed order, then runs RegisterTask. RegisterTask calls the API off the UI
 * thread and stores the returned profile in DataStore and the application. On success it
 * broadcasts, opens MainActivity and closes this screen; on failure it shows a toast.
 */
package fm.xiami.curadio.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.GetVerifyCodeTask;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.util.PhoneNumberUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RegisterActivity extends BaseActivity {

	private RadioApplication mApp;
	EditText editTel, editNickname,editPassword,editVerifyCode;
	Button btnGetCode;

	/**
	 * Seconds left before the get-code button is re-enabled; reset by the click handler and by
	 * MSG_ENABLE_GETCODE, decremented once per tick.
	 */
	int countdown = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mApp = (RadioApplication) getApplicationContext();

		editTel = (EditText) findViewById(R.id.edit_tel);
		editNickname = (EditText) findViewById(R.id.edit_nickname);
		editPassword = (EditText) findViewById(R.id.edit_password);
		editVerifyCode = (EditText) findViewById(R.id.edit_verifycode);
		btnGetCode = (Button) findViewById(R.id.btn_get_code);

		btnGetCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All inputs have every whitespace run removed, so "1 2 3" becomes "123"; input
				// that is only spaces ends up empty and is rejected.
				String tel = editTel.getText().toString().replaceAll("\\s+", "");
				if (tel == null || tel.equals("")) {
					NotificationsUtil.ToastShort(RegisterActivity.this, "请填写手机号码");
					return;
				}
				if (!FmSetting.checkNetwork(RegisterActivity.this, true)) {
					return;
				}
				// The button is disabled before the first tick so another tap cannot start a
				// second request while the countdown runs.
				btnGetCode.setEnabled(false);
				countdown = 120;
				// The first tick is handled at once, so the label changes immediately; later ticks
				// come from the handler reposting itself.
				mHandler.sendEmptyMessage(MSG_DISABLE_GETCODE);
				new GetVerifyCodeTask(mApp, RegisterActivity.this, tel).execute();
			}

		});

		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tel = editTel.getText().toString().replaceAll("\\s+", "");
				if (tel == null || tel.equals("")) {
					NotificationsUtil.ToastShort(RegisterActivity.this, "请填写手机号码");
					return;
				}
				
				// The phone number is checked before the other fields, so a rejected number is
				// reported even when the nickname or password is empty.
				if (!PhoneNumberUtil.unicomNumberVerify(tel)) {
					NotificationsUtil.ToastShort(RegisterActivity.this, "手机号码不是联通的用户，请输入联通手机号码");
					return;
				}
				
				String nickname = editNickname.getText().toString().replaceAll("\\s+", "");

				if (nickname == null || nickname.equals("")) {
					NotificationsUtil.ToastShort(RegisterActivity.this, "请填写昵称");
					return;
				}
				String password = editPassword.getText().toString().replaceAll("\\s+", "");

				if (password == null || password.equals("")) {
					NotificationsUtil.ToastShort(RegisterActivity.this, "请填写密码");
					return;
				}
				String verifyCode = editVerifyCode.getText().toString().replaceAll("\\s+", "");

				if (verifyCode == null || verifyCode.equals("")) {
					NotificationsUtil.ToastShort(RegisterActivity.this, "请填写验证码");
					return;
				}
				// The network is checked only after every local field passes, so input errors are
				// reported even when offline.
				if (!FmSetting.checkNetwork(RegisterActivity.this, true)) {
					return;
				}

				// A new task is built per click because an AsyncTask instance can be executed only
				// once.
				new RegisterTask(tel, nickname, password, verifyCode).execute();
			}

		});
		
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// The countdown ends with the screen.
		mHandler.removeMessages(MSG_DISABLE_GETCODE);
		mHandler.removeMessages(MSG_ENABLE_GETCODE);
		super.onDestroy();
	}

	final static public int MSG_DISABLE_GETCODE = 1;
	final static public int MSG_ENABLE_GETCODE = 2;
	// Counts down once per second on the button, then re-enables it
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISABLE_GETCODE:
				// Post-decrement shows the current value and then lowers it: from 120 the label
				// reads 120, 119 … 1; the tick after 1 finds 0 and sends MSG_ENABLE_GETCODE.
				if (countdown >= 1) {
					btnGetCode.setText(String.format("剩余%d秒", countdown--));
					sendEmptyMessageDelayed(MSG_DISABLE_GETCODE, 1000);
				} else {
					sendEmptyMessage(MSG_ENABLE_GETCODE);
				}
				break;
			case MSG_ENABLE_GETCODE:
				// Drops any tick still queued so it cannot overwrite the restored label after the
				// reset.
				removeMessages(MSG_DISABLE_GETCODE);
				countdown = 120;
				btnGetCode.setEnabled(true);
				btnGetCode.setText(R.string.free_get);
				break;
			}
		}
	};

	/**
	 * The result string is "ok" on success, the server's "msg" text when the response carries one,
	 * or "" when one of the caught exceptions occurred.
	 */
	class RegisterTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		private String telephone;
		private String nickName;
		private String password;
		private String verifyCode;

		public RegisterTask(String t, String n, String p, String v) {
			telephone = t;
			nickName = n;
			password = p;
			verifyCode = v;
			dialog = new ProgressDialog(RegisterActivity.this);
			dialog.setTitle("请稍候");
			dialog.setMessage("正在登录");
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling with interruption means AsyncTask calls onCancelled instead of
					// onPostExecute, so no toast or navigation follows.
					RegisterTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			DataStore ds = mApp.getDataStore();
			try {
				Map<String, String> profile = mApp.getApi().register(telephone, nickName, password, verifyCode);
				// A "msg" key in the response marks a failed registration; the password saved
				// below is the local input, not a value from the response.
				if(!profile.containsKey("msg")){
					ds.setValue("userId",profile.get("userId"));
					ds.setValue("telephone",profile.get("telephone"));
					ds.setValue("password",password);
					ds.setValue("avatar",profile.get("avatar"));
					ds.setValue("avatarNet",profile.get("avatarNet"));
					ds.setValue("avatarWap",profile.get("avatarWap"));
					ds.setValue("nickname",profile.get("nickname"));
					ds.setValue("activated",profile.get("activated"));
					mApp.setProfile(profile);	
					// userId must be a decimal integer string here, because Integer.parseInt
					// throws NumberFormatException for anything else, and none of the catches
					// below handles it.
					mApp.getImageUtil().forceDownloadImage(profile.get("avatar"),mApp.getImageUtil().getAvatarFileName(Integer.parseInt(profile.get("userId"))));
					return "ok";
				} else {
					return profile.get("msg");
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (URLArgNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoActiveNetworkException e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception; the empty result makes the failure toast show
			// just its fixed prefix.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismissal is wrapped so that an exception from it does not stop the result
				// handling below.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Success is recognised only by the exact string "ok"; any other result, including "",
			// takes the toast branch.
			if(result.equals("ok")){
				sendBroadcast(new Intent(LoginRegisterActivity.ACT_FINISH_LOG_REG));
				startActivity(new Intent(RegisterActivity.this, MainActivity.class));
				RegisterActivity.this.finish();
			} else {
				NotificationsUtil.ToastShort(RegisterActivity.this, " 注册失败 "+result);
			}
			super.onPostExecute(result);
		}
	}
}
