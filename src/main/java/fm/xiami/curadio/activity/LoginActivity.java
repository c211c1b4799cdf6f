/*
 * Collects a phone number and password, checks them locally, and runs the login request in a
 * background AsyncTask while a cancelable progress dialog is shown. On success, the returned
 * profile fields and the entered password are written to the application's DataStore, the profile
 * is handed to RadioApplication, the avatar is downloaded, and then MainActivity is started and
 * this screen finishes. ForgetPasswordActivity can report a restored number; if that same number
 * then logs in, MainActivity receives the restore_password extra. A reply that carries bindcount
 * opens a dialog that offers a device management page.
 */
package fm.xiami.curadio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.util.PhoneNumberUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class LoginActivity extends BaseActivity {
    EditText editTel;
    EditText editPassword;
    Button btnLogin;
    TextView txtForgetPw;
    RadioApplication mApp;

    /**
     * Result code checked in onActivityResult and forwarded as the restore_password extra, which
     * MainActivity compares against this same constant.
     */
    public static int RESTORE_PASSWORD = 1;
    /**
     * Stays 0 until a restore result arrives, then holds RESTORE_PASSWORD; it reaches MainActivity
     * only when restorePhone matches the number that logged in.
     */
    int restorePassword = 0;
    String restorePhone = "";

    /**
     * Sentinel results from doInBackground; onPostExecute compares them with equals, and any other
     * string is treated as a failure message.
     */
    static String LOGIN_OK = "ok";
    static String LOGIN_OVER_BIND = "over_bind_count";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        mApp = (RadioApplication) getApplicationContext();

        editTel = (EditText) findViewById(R.id.edit_tel);
        editPassword = (EditText) findViewById(R.id.edit_password);

        editPassword
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // The keyboard's Go action takes the same path as the login button;
                        // returning false leaves the editor's default handling in place.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            loginClick();
                        }
                        return false;
                    }
                });

        findViewById(R.id.btn_login).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        loginClick();
                    }
                });

        findViewById(R.id.txt_forget_pw).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        // The request code is ignored; onActivityResult looks only at resultCode.
                        startActivityForResult(new Intent(LoginActivity.this,ForgetPasswordActivity.class),0);
                    }
                });

        findViewById(R.id.btn_left).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESTORE_PASSWORD) {
            restorePassword = RESTORE_PASSWORD;
            // The restored phone number travels in the result Intent's action field rather than in
            // an extra.
            restorePhone = data.getAction();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loginClick() {
        // All whitespace is stripped, so "186 1234 5678" becomes "18612345678" before the empty
        // and number checks run.
        final String telephone = editTel.getText().toString().replaceAll("\\s+", "");
        if (telephone == null || telephone.equals("")) {
            NotificationsUtil.ToastShort(this, "请输入手机号码");
            return;
        }

        // The number must pass PhoneNumberUtil.unicomNumberVerify; otherwise a toast is shown and
        // no request is sent.
        if(!PhoneNumberUtil.unicomNumberVerify(telephone)){
            NotificationsUtil.ToastShort(this, "手机号码不是联通的用户，请输入联通手机号码");
            return;
        }

        final String password = editPassword.getText().toString().replaceAll("\\s+", "");
        if (password == null || password.equals("")) {
            NotificationsUtil.ToastShort(this, "请输入密码");
            return;
        }

        // The task is created only when FmSetting.checkNetwork reports a network, so nothing is
        // sent offline from here.
        if(FmSetting.checkNetwork(this, true)){
            new LoginTask(telephone, password).execute();
        }
    }

    /**
     * A single-use task per click; its String result is LOGIN_OK, LOGIN_OVER_BIND, a server
     * message, or "" after an exception.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {
        ProgressDialog dialog;
        String telephone;
        String password;

        public LoginTask(String tel, String pw) {
            telephone = tel;
            password = pw;

            // The dialog is built in the constructor so it exists before onPreExecute shows it;
            // cancelling it calls cancel(true), after which AsyncTask skips onPostExecute, so no
            // navigation happens.
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setTitle("请稍候");
            dialog.setMessage("正在登录");
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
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
                Map<String, String> profile = mApp.getApi().login(telephone,
                        password);

                // A "msg" key marks a failed login; without it every profile field is persisted
                // for later sessions.
                if (!profile.containsKey("msg")) {
                    ds.setValue("userId", profile.get("userId"));
                    ds.setValue("telephone", profile.get("telephone"));
                    // The password stored is the one the user typed, not a value returned by the
                    // server.
                    ds.setValue("password", password);
                    ds.setValue("avatar", profile.get("avatar"));
                    ds.setValue("avatarNet", profile.get("avatarNet"));
                    ds.setValue("avatarWap", profile.get("avatarWap"));
                    ds.setValue("nickname", profile.get("nickname"));
                    ds.setValue("activated", profile.get("activated"));
                    mApp.setProfile(profile);
                    // The local avatar file name is derived from the numeric userId, so the image
                    // is tied to this user.
                    mApp.getImageUtil().forceDownloadImage(profile.get("avatar"), mApp.getImageUtil().getAvatarFileName(Integer.parseInt(profile.get("userId"))));
                    return LOGIN_OK;

                } else {
                    // A failure that also carries bindcount means too many bound devices;
                    // otherwise the server's msg text becomes the toast message.
                    if(profile.containsKey("bindcount")){
                        return LOGIN_OVER_BIND;
                    }else{
                        return profile.get("msg");
                    }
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

            // Each caught exception falls through to here, and the empty result produces a failure
            // toast with no detail.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissal is guarded so that an exception from the dialog's window cannot stop the
            // result handling below.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result.equals(LOGIN_OK)) {
                // Tells LoginRegisterActivity, through its finish action, to close before the main
                // screen opens.
                sendBroadcast(new Intent(LoginRegisterActivity.ACT_FINISH_LOG_REG));
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                // Example: if ForgetPasswordActivity returned "18612345678" and that number just
                // logged in, the extra carries RESTORE_PASSWORD; any other number gets no extra.
                if(restorePhone.equals(telephone)){
                    i.putExtra("restore_password", restorePassword);
                }
                startActivity(i);
                finish();
            } else if(result.equals(LOGIN_OVER_BIND)){
                AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this );
                builder.setTitle("很抱歉");
                builder.setMessage(R.string.unbind_device);
                // The positive button opens the device management page for this number through an
                // ACTION_VIEW intent, handled outside the app.
                builder.setPositiveButton("管理设备", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { 
                        Intent intent = new Intent(); 
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse("http://www.radio.example/unicom/device?tel=" + telephone);
                        intent.setData(content_url);
                        startActivity(intent);
                    } 
                }); 
                builder.setNegativeButton("取消", null);
                builder.create().show();
            }
            else {
                NotificationsUtil.ToastShort(LoginActivity.this, " 登录失败 " + result);
            }
            super.onPostExecute(result);
        }

    }

}
