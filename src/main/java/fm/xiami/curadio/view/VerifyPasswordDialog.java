/*
 * Builds confirmation dialogs for four actions: running an ActivateTask, MusicBinder.sendSong,
 * downloadSong and setRingback. When NotificationsUtil.checkRequirePassword returns true, the
 * dialog holds a password field, and the confirm button hands the typed password and a success
 * Runnable to VerifyPasswordTask. That task logs in off the UI thread and, on success, posts the
 * Runnable, makes the dialog dismissable again and closes it. Each success Runnable also writes
 * the current time under key_require_pw in the default SharedPreferences. Otherwise the confirm
 * button runs the action directly and the dialog closes as usual. setDialogDismissable holds the
 * password dialog open between these steps by toggling a private flag through reflection.
 */
package fm.xiami.curadio.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.service.MusicPlayService.MusicBinder;
import fm.xiami.curadio.util.ActivateTask;
import fm.xiami.curadio.util.NotificationsUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class VerifyPasswordDialog {
    
    /**
     * Overload with no payload: the action is a new ActivateTask on this context, and the dialog
     * text is the doc_activate string with no price substituted.
     */
    public static void showVerifyPasswordDialog(final Context ctx){
        final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("开通业务");
        
        // Chooses the layout and the confirm behaviour once, when the dialog is built, so a change
        // to the password requirement only takes effect for the next dialog.
        if(NotificationsUtil.checkRequirePassword(ctx)){
            View view = LayoutInflater.from(ctx).inflate(R.layout.verify_password, null);
            builder.setView(view);
            TextView txtTip = (TextView) view.findViewById(R.id.dialog_txt_tip);
            txtTip.setText(ctx.getString(R.string.doc_activate));
            final EditText editPassword = (EditText) view.findViewById(R.id.dialog_edit_password);
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs before the empty check so that both an empty entry and a pending
                    // verification leave the dialog on screen after this click handler returns.
                    setDialogDismissable(dialog, false);
                    String password = editPassword.getText().toString();
                    // An empty field never reaches the server; the toast asks for a password and
                    // the still-open dialog lets the user type one and press confirm again.
                    if(password.equals("")){
                        NotificationsUtil.ToastShort(ctx, "请输入密码");
                    }else{
                        // Runs only after a successful login; the stored time is written with
                        // commit(), which finishes before run() returns.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                new ActivateTask(ctx).execute();
                                SharedPreferences.Editor edit = perf.edit();
                                edit.putLong(ctx.getString(R.string.key_require_pw), System.currentTimeMillis());
                                edit.commit();
                            }
                        };
                        // The task receives the dialog itself so that it can close it when the
                        // password is accepted, or leave it open after a rejection or error.
                        new VerifyPasswordTask(ctx, password, dialog, r).execute();
                    }
                }
            });
        }else{
            // Without a password the plain message is shown, and dismissability is never changed,
            // so the dialog closes after this confirm click.
            builder.setMessage(ctx.getString(R.string.doc_activate));
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ActivateTask(ctx).execute();
                }
            });
        }
        // Needed because an earlier confirm tap in the password branch may have left the dialog
        // non-dismissable; this restores it and closes the dialog.
        builder.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDialogDismissable(dialog, true);
            }
        });
        builder.create().show();
    }
    
    /**
     * Send-song overload: the three payload values are passed unchanged to MusicBinder.sendSong
     * once the user confirms.
     */
    public static void showVerifyPasswordDialog(final Context ctx,
            final MusicBinder mMusicBinder, final String toTel, 
            final String content, final Song song) {
        final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("送歌");
        if(NotificationsUtil.checkRequirePassword(ctx)){
            View view = LayoutInflater.from(ctx).inflate(R.layout.verify_password, null);
            builder.setView(view);
            TextView txtTip = (TextView) view.findViewById(R.id.dialog_txt_tip);
            // The price comes from key_price_send_song and defaults to 1 when unset; with that
            // default, format puts 1 into the doc_send_song template.
            txtTip.setText(String.format(ctx.getString(R.string.doc_send_song), perf.getInt(ctx.getString(R.string.key_price_send_song), 1)));
            final EditText editPassword = (EditText) view.findViewById(R.id.dialog_edit_password);
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setDialogDismissable(dialog, false);
                    String password = editPassword.getText().toString();
                    if(password.equals("")){
                        NotificationsUtil.ToastShort(ctx, "请输入密码");
                    }else{
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // The song is sent only inside the success Runnable, so a wrong or
                                // empty password never reaches sendSong.
                                mMusicBinder.sendSong(toTel, content, song);
                                SharedPreferences.Editor edit = perf.edit();
                                edit.putLong(ctx.getString(R.string.key_require_pw), System.currentTimeMillis());
                                edit.commit();
                            }
                        };
                        new VerifyPasswordTask(ctx, password, dialog, r).execute();
                    }
                }
            });
        }else{
            // Same template and default price as the password branch, shown as the plain dialog
            // message instead of in the tip view.
            builder.setMessage(String.format(ctx.getString(R.string.doc_send_song),
                    perf.getInt(ctx.getString(R.string.key_price_send_song), 1)));
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMusicBinder.sendSong(toTel, content, song);
                }
            });
        }
        builder.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDialogDismissable(dialog, true);
            }
        });
        builder.create().show();
    }
    
    /**
     * Download overload: confirming calls downloadSong on the given binder for the given song.
     */
    public static void showVerifyPasswordDialog(final Context ctx, final MusicBinder mMusic, final Song song) {
        final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("下载歌曲");
        if(NotificationsUtil.checkRequirePassword(ctx)){
            View view = LayoutInflater.from(ctx).inflate(R.layout.verify_password, null);
            builder.setView(view);
            TextView txtTip = (TextView) view.findViewById(R.id.dialog_txt_tip);
            // Price key key_price_download, default 1 when no value has been stored.
            txtTip.setText(String.format(ctx.getString(R.string.doc_download), perf.getInt(ctx.getString(R.string.key_price_download), 1)));
            final EditText editPassword = (EditText) view.findViewById(R.id.dialog_edit_password);
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setDialogDismissable(dialog, false);
                    String password = editPassword.getText().toString();
                    if(password.equals("")){
                        NotificationsUtil.ToastShort(ctx, "请输入密码");
                    }else{
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                mMusic.downloadSong(song);
                                SharedPreferences.Editor edit = perf.edit();
                                edit.putLong(ctx.getString(R.string.key_require_pw), System.currentTimeMillis());
                                edit.commit();
                            }
                        };
                        new VerifyPasswordTask(ctx, password, dialog, r).execute();
                    }
                }
            });
        }else{
            builder.setMessage(String.format(ctx.getString(R.string.doc_download),
                    perf.getInt(ctx.getString(R.string.key_price_download), 1)));
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMusic.downloadSong(song);
                }
            });
        }
        builder.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDialogDismissable(dialog, true);
            }
        });
        builder.create().show();
    }
    
    /**
     * Ringback overload: takes only a song id, and setRingback receives the context together with
     * that id.
     */
    public static void showVerifyPasswordDialog(final Context ctx, final MusicBinder mMusic, final int songId) {
        final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("定制炫铃");
        if(NotificationsUtil.checkRequirePassword(ctx)){
            View view = LayoutInflater.from(ctx).inflate(R.layout.verify_password, null);
            builder.setView(view);
            TextView txtTip = (TextView) view.findViewById(R.id.dialog_txt_tip);
            // The ringback price defaults to 2, not 1 as in the other paid overloads, when
            // key_price_ringback is unset.
            txtTip.setText(String.format(ctx.getString(R.string.doc_ringback), perf.getInt(ctx.getString(R.string.key_price_ringback), 2)));
            final EditText editPassword = (EditText) view.findViewById(R.id.dialog_edit_password);
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setDialogDismissable(dialog, false);
                    String password = editPassword.getText().toString();
                    if(password.equals("")){
                        NotificationsUtil.ToastShort(ctx, "请输入密码");
                    }else{
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                mMusic.setRingback(ctx, songId);
                                SharedPreferences.Editor edit = perf.edit();
                                edit.putLong(ctx.getString(R.string.key_require_pw), System.currentTimeMillis());
                                edit.commit();
                            }
                        };
                        new VerifyPasswordTask(ctx, password, dialog, r).execute();
                    }
                }
            });
        }else{
            builder.setMessage(String.format(ctx.getString(R.string.doc_ringback),
                    perf.getInt(ctx.getString(R.string.key_price_ringback), 2)));
            builder.setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMusic.setRingback(ctx, songId);
                }
            });
        }
        builder.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDialogDismissable(dialog, true);
            }
        });
        builder.create().show();
    }
    
    /**
     * Verifies the password by logging in off the UI thread, showing a cancellable progress dialog
     * meanwhile. It returns "ok" or a message to toast, and runs successRunnable only on "ok".
     */
    static class VerifyPasswordTask extends AsyncTask<Void, Void, String>{

        private Context context;
        private String password;
        private DialogInterface dialog;
        private ProgressDialog pd;
        private Runnable successRunnable;
        /**
         * Created in the constructor, so it posts to the looper of the thread that builds the
         * task, which is the UI thread when built from a button click.
         */
        private Handler handler;
        
        public VerifyPasswordTask(Context ctx, String pw, DialogInterface d, Runnable r) {
            this.context = ctx;
            this.password = pw;
            this.dialog = d;
            this.successRunnable = r;
            handler = new Handler();
            // The progress dialog is made here rather than in onPreExecute so that its cancel
            // listener is already attached when it is shown.
            pd = MyProgressDialog.getProgressDialogLite(ctx, "校验密码中...");
            // Cancelling the progress dialog cancels the task, so onPostExecute does not run: no
            // action, no toast, and the password dialog stays open.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The phone number comes from the application object, and only the password comes from
            // the dialog.
            RadioApplication mApp = (RadioApplication) context.getApplicationContext();
            try {
                Map<String, String> profile = mApp.getApi().login(mApp.getTel(), password);
                // Login success is read as the absence of a "msg" key; when the key is present,
                // its value becomes the text that onPostExecute toasts.
                if(!profile.containsKey("msg")){
                    return "ok";
                }else{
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
            // Reached only after one of the caught exceptions. The result fails the "ok" test, so
            // this toast appears and the dialog stays open.
            return "校验密码出错";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first so the progress indicator is gone on every outcome, before the
            // success action or the error toast.
            pd.dismiss();
            if(result.equals("ok")){
                // Posting, not calling directly, runs the action after this method returns, so the
                // dialog dismiss below happens before it.
                handler.post(successRunnable);
                // Dismissability must be restored first, because dismiss() has no effect while the
                // flag is false.
                setDialogDismissable(dialog, true);
                dialog.dismiss();
            }else{
                // On a rejected password or error, the dialog stays open so the user can retry or
                // press cancel.
                NotificationsUtil.ToastShort(context, result);
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Calls a button listener carried in a Message, passing the dialog it holds only weakly so the
     * handler does not keep a closed dialog alive.
     */
    @SuppressLint("HandlerLeak")
    static class ButtonHandler extends Handler{
        private WeakReference<DialogInterface> mDialog;
        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }
        @Override
        public void handleMessage(Message msg) {
            // The three DialogInterface button constants are dispatched, with msg.obj cast to the
            // listener; any other what value is ignored. mDialog.get() returns null once the
            // dialog has been collected.
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener)msg.obj).onClick(mDialog.get(), msg.what);
                    break;
            }
        }
    }
    
    /**
     * Synchronous form of the same login check, running on the caller's thread. It returns true
     * only when the result has no "msg" key, toasts the server message on rejection, and returns
     * false for a rejection or any caught exception.
     */
    static boolean checkPassword(Context ctx, String password){
        RadioApplication mApp = (RadioApplication) ctx.getApplicationContext();
        try {
            Map<String, String> profile = mApp.getApi().login(mApp.getTel(), password);
            if(!profile.containsKey("msg")){
                return true;
            }else{
                NotificationsUtil.ToastShort(ctx, profile.get("msg"));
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
        return false;
    }
    
    /**
     * Writes the private mShowing field declared in the dialog's superclass, then calls dismiss().
     * With false, dismiss() and the automatic dismiss after a button click both do nothing, so the
     * dialog stays visible. With true, the dialog is closed at once.
     */
    static void setDialogDismissable(DialogInterface dialog, boolean dismissable){
        Field field;
        try {
            // Only the direct superclass of the runtime class is searched, so the field must be
            // declared exactly there. Any exception is swallowed and the dialog is left unchanged.
            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // mShowing为false时dismiss()不生效，对话框保持显示
            field.set(dialog, dismissable);
            // After setting false this call does nothing; after setting true it is what closes the
            // dialog, so callers that pass true need no dismiss() of their own.
            dialog.dismiss();
        } catch (Exception e) {

        }
    }
}
