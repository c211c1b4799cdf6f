/*
 * Shows an alert asking the user to activate the service. Status "0" and status "4" each read
 * their text from default shared preferences, falling back to a string resource. Any other status
 * shows an empty message.
 */
package fm.xiami.curadio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fm.xiami.curadio.R;

public class ActivateDialog {
	public static void show(Context context, String productStatus){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请先开通业务");
		
		String message = "";
		if(productStatus.equals("0")){
			//未开通
			message = sp.getString(context.getString(R.string.key_alert_activate), context.getString(R.string.alert_doc_activate));
		}else if(productStatus.equals("4")){
			//暂停了
			message = sp.getString(context.getString(R.string.key_alert_reactivate), context.getString(R.string.alert_doc_reactivate));
		}
		
		builder.setMessage(message);
		
		builder.setPositiveButton("确定", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
