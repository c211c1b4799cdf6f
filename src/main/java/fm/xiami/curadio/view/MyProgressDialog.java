/*
 * Factory methods that create ProgressDialogs with a title and message, or only a message. The
 * caller must show each dialog.
 */
package fm.xiami.curadio.view;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog {
	public static ProgressDialog getProgressDialog(Context ctx, String title, String message){
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setTitle(title);
		pd.setMessage(message);
		return pd;
	}
	
	public static ProgressDialog getProgressDialogLite(Context ctx, String message){
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setMessage(message);
		return pd;
	}
	
	public static ProgressDialog getWaitProgressDialog(Context ctx, String message){
		// Fixed title "请稍候" (please wait).
		return MyProgressDialog.getProgressDialog(ctx, "请稍候", message);
	}
	
	public static ProgressDialog getLoadingProgressDialog(Context ctx){
		// Message only: "正在加载内容…" (loading content).
		return MyProgressDialog.getProgressDialogLite(ctx,"正在加载内容…");
	}
}
