/*
 * Shows the introductory pages in a ViewPager, then opens the screen chosen by the "go" extra. The
 * start button becomes visible when the last page is selected. Both the start button and the back
 * key call goToIntented. Each resume records WIZARD_VERSION under "wizardVersion" in DataStore.
 */
package fm.xiami.curadio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.adapter.WizardAdapter;

public class WizardsActivity extends BaseActivity {
	public static final int WIZARD_VERSION = 1;
	WizardAdapter adapter;
	ViewPager wizard;
	RadioApplication mApp;
	
	/**
	 * GO_LOGIN opens LoginRegisterActivity, GO_MAIN opens MainActivity, and any other value just
	 * closes.
	 */
	int go = InitActivity.GO_LOGIN;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		// A missing extra falls back to GO_LOGIN.
		go = getIntent().getIntExtra("go", InitActivity.GO_LOGIN);
		mApp = (RadioApplication) getApplicationContext();
		final Button btnStart = (Button)findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToIntented();
			}
		});
		adapter = new WizardAdapter(this);
		wizard = (ViewPager) findViewById(R.id.wizard);
		wizard.setAdapter(adapter);
		wizard.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Show the start button on the last page
				if(position==adapter.getCount()-1){
					// Nothing hides the button again, so it stays visible if the user pages back.
					btnStart.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	@Override
	protected void onResume() {
		// Writing on resume records the version as soon as the wizard is shown, not only when the
		// user finishes it.
		mApp.getDataStore().setValue("wizardVersion",String.valueOf(WIZARD_VERSION));
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		goToIntented();
		// goToIntented has already started the target and finished this activity before the
		// default back handling runs.
		super.onBackPressed();
	}
	
	void goToIntented(){
		Intent i = new Intent();
		switch (go) {
		case InitActivity.GO_LOGIN:
			i = new Intent(WizardsActivity.this, LoginRegisterActivity.class);
			break;
		case InitActivity.GO_MAIN:
			i = new Intent(WizardsActivity.this, MainActivity.class);
			break;
		default:
			// Any other value closes this screen without starting another.
			finish();
			return;
		}
		// With CLEAR_TOP, if the target activity is already in the task, the activities above it
		// are removed and it comes to the front.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

}
