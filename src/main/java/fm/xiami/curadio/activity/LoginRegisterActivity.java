/*
 * Offers login and register buttons, each opening its own screen on top of this one. The activity
 * listens for the ACT_FINISH_LOG_REG broadcast and closes itself when it arrives.
 */
package fm.xiami.curadio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;

/**
 * Entry for signed-out users: opens login or register, and closes when either one succeeds.
 */
public class LoginRegisterActivity extends BaseActivity {
	/**
	 * Action string of the broadcast that closes this screen; the receiver is registered for
	 * exactly this action and no other.
	 */
	public static final String ACT_FINISH_LOG_REG = "com.xiami.finish_log_reg";

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_register);
		// The receiver is registered in onCreate and unregistered in onDestroy, so it lives for
		// the activity's whole life. That lets it finish this screen even while the login or
		// register screen is on top.
		registerReceiver(mReceiver, new IntentFilter(ACT_FINISH_LOG_REG));

		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginRegisterActivity.this, LoginActivity.class));
			}
		});
		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginRegisterActivity.this, RegisterActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
