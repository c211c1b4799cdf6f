/*
 * Collects feedback text and hands it to a mail app through an ACTION_SEND chooser with a fixed
 * subject. Blank input is refused with a toast and nothing is sent.
 */
package fm.xiami.curadio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.util.NotificationsUtil;

/**
 * 意见与反馈: the text is handed to a mail app, as the invite in PrefActivity does.
 */
public class FeedBackActivity extends BaseActivity {
	EditText editMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		editMessage = (EditText) findViewById(R.id.edit_message);

		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the text is trimmed, input made only of spaces or newlines counts as
				// empty and is refused.
				String message = editMessage.getText().toString().trim();
				if (message.equals("")) {
					NotificationsUtil.ToastShort(FeedBackActivity.this, "请输入反馈内容");
					return;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "意见与反馈");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));
				// The activity closes as soon as the chooser starts. It does not wait to learn
				// whether a mail was actually sent.
				finish();
			}
		});
	}
}
