/*
 * Shows the about screen, filling its title with the application's version name, and closes when
 * the left button is tapped.
 */
package fm.xiami.curadio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;

public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// about_title holds %1$s for the version name
		String version = ((RadioApplication) getApplicationContext()).getAppVersionName();
		((TextView) findViewById(R.id.txt_about_title)).setText(getString(R.string.about_title, version));

		// The left button acts as the screen's back control, and finish() returns to whichever
		// activity opened this one.
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
