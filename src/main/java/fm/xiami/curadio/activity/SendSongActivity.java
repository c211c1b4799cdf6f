/*
 * Sends the song given in the "song" extra to a friend's phone number, with an optional message.
 * MusicPlayService is bound in onCreate, and the send button is enabled once its binder arrives. A
 * send click checks the number and hands the binder, number, message and song to
 * VerifyPasswordDialog. A receiver for SEND_SONG_SUCCESS closes the screen when that broadcast
 * arrives. The contact button opens the system contact picker, and onActivityResult fills the
 * number from the result. Binding and receiver registration are both undone in onDestroy.
 */
package fm.xiami.curadio.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.service.MusicPlayService;
import fm.xiami.curadio.util.ContactUtil;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.util.PhoneNumberUtil;
import fm.xiami.curadio.view.VerifyPasswordDialog;

public class SendSongActivity extends BaseActivity {

	private Button btnSend;

	private EditText editContact;

	/**
	 * Action of the broadcast that closes this screen; registered as the only action in the
	 * receiver's filter.
	 */
	public static String SEND_SONG_SUCCESS = "fm.xiami.curadio.send_song_success";

	RadioApplication mApp;

	/**
	 * Set when the service connects and cleared on disconnect; passed as is to
	 * VerifyPasswordDialog.
	 */
	MusicPlayService.MusicBinder mMusicBinder;
	ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			mMusicBinder = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mMusicBinder = (MusicPlayService.MusicBinder) service;
			// Connection callbacks are delivered on the main thread after onCreate returns, so
			// btnSend is already assigned here.
			btnSend.setEnabled(true);
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (SEND_SONG_SUCCESS.equals(act)) {
				SendSongActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_song);
		mApp = (RadioApplication) getApplicationContext();
		bindService(new Intent(this, MusicPlayService.class), mConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(mReceiver, new IntentFilter(SEND_SONG_SUCCESS));
		// The song from the intent supplies the title shown below and is what gets sent.
		final Song song = (Song) getIntent().getSerializableExtra("song");
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendSongActivity.this.finish();
			}
		});
		final EditText editMsg = (EditText) findViewById(R.id.edit_send_song_msg);

		btnSend = (Button) findViewById(R.id.btn_right);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// editContact is assigned further down in onCreate, which is fine because this
				// listener only runs on a click, after onCreate has finished.
				if (editContact.getText().toString().equals("")) {
					NotificationsUtil.ToastShort(SendSongActivity.this, "请填写好友的手机号码");
					return;
				}
				
				// Unlike registration, the number is not whitespace-stripped before this check.
				if (!PhoneNumberUtil.unicomNumberVerify(editContact.getText().toString())) {
					NotificationsUtil.ToastShort(SendSongActivity.this, "手机号码不是联通的用户，请输入联通手机号码");
					return;
				}
				
				VerifyPasswordDialog.showVerifyPasswordDialog(SendSongActivity.this, mMusicBinder, editContact.getText().toString(), editMsg.getText()
						.toString(), song);
			}
		});
		editContact = (EditText) findViewById(R.id.edit_contact);
		findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// Request code 0; onActivityResult checks neither request nor result code and acts
				// only when data is non-null.
				startActivityForResult(contactIntent, 0);
			}
		});

		((TextView) findViewById(R.id.txt_song_name)).setText(song.getSongName());
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	// 获取联系人的信息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 得到返回需要数据的Uri
		if (data != null) {
			Uri contactData = data.getData();
			// managedQuery ties this cursor to the activity's lifecycle.
			Cursor c = managedQuery(contactData, null, null, null, null);
			c.moveToFirst();
			// Holds the picked contact's phone numbers; the first one is filled in at once, so a
			// contact with a single number needs no dialog.
			final Cursor numbers = ContactUtil.getContactPhoneCursor(this, c);
			if (numbers != null) {
				numbers.moveToFirst();
				editContact.setText(numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				if (numbers.getCount() > 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("请选择要发送短信的号码");
					// The dialog lists the "data1" column, the column Phone.NUMBER names, from the
					// same cursor with row 0 preselected; picking a row moves the cursor and
					// overwrites the field.
					builder.setSingleChoiceItems(numbers, 0,"data1", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							numbers.moveToPosition(which);
							editContact.setText( numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
						}
					});
					// The confirm button has no listener; it only closes the dialog and keeps the
					// number last chosen.
					builder.setPositiveButton("确定", null);

					AlertDialog alert = builder.create();
					alert.show();
				}
				super.onActivityResult(requestCode, resultCode, data);

			}
		}
	}

}
