/*
 * Shows the close_business text with a price from the default shared preferences (10 when unset)
 * formatted into it. A back button simply finishes the screen, and a styled feedback line opens
 * FeedBackActivity when tapped.
 */
package fm.xiami.curadio.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;

public class CloseBusinessActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.close_business);
		SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(this);
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView txtContent = (TextView) findViewById(R.id.close_business_content);
		// The price is read as an int under the key named by key_price_product_sub and fills the
		// format placeholder in close_business.
		txtContent.setText(String.format(getString(R.string.close_business),perf.getInt(getString(R.string.key_price_product_sub), 10)));
		
		TextView txtFeedback = (TextView) findViewById(R.id.close_business_feedback);
		SpannableString span = new SpannableString(getString(R.string.close_business_feedback));
		// The base color covers every character except the last. Characters 12 and 13 (end index
		// 14 is exclusive) are then made bold, underlined, white and 6 px larger than the view's
		// text size. The feedback string therefore must be at least 14 characters long.
		span.setSpan(new ForegroundColorSpan(0xff5a647d), 0, span.length() - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), 12, 14, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		span.setSpan(new AbsoluteSizeSpan((int)txtFeedback.getTextSize() + 6),12,14,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new UnderlineSpan(), 12, 14, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		span.setSpan(new ForegroundColorSpan(Color.WHITE), 12, 14, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		txtFeedback.setText(span);
		txtFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CloseBusinessActivity.this,FeedBackActivity.class));
			}
		});
		
	}
}
