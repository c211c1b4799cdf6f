/*
 * Resets an account password in two steps, using a phone number and a verification code. The
 * get-code button starts GetVerifyCodeTask for the phone number and disables itself for a
 * 120-second countdown, which the handler drives by re-posting a delayed message each second. The
 * send button runs SendTask, which calls the API's forgetPassword in the background behind a
 * cancelable progress dialog. On success the activity returns LoginActivity.RESTORE_PASSWORD with
 * the phone number as the Intent's action string. Otherwise the RESULT_CANCELED set in onCreate
 * stands.
 */
package fm.xiami.curadio.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.GetVerifyCodeTask;
import fm.xiami.curadio.util.NotificationsUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ForgetPasswordActivity extends BaseActivity {
	private static final int MSG_DISABLE_GETCODE = 1;
    private static final int MSG_ENABLE_GETCODE = 2;
    EditText editTel;
    EditText editVerifyCode;
    Button btnGetCode;
    /**
     * Seconds left before the get-code button is enabled again; it is set back to 120 when a
     * request starts and when the countdown ends.
     */
    int countdown = 120;
    RadioApplication mApp;
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DISABLE_GETCODE:
                // Trace: at 120 the button shows 120 seconds left, countdown drops to 119, and the
                // next tick is queued for 1000 ms later. After the tick that shows 1, countdown is
                // 0, so the next tick sends MSG_ENABLE_GETCODE instead.
                if (countdown >= 1) {
                    btnGetCode.setText(String.format("剩余%d秒", countdown--));
                    sendEmptyMessageDelayed(MSG_DISABLE_GETCODE, 1000);
                } else {
                    sendEmptyMessage(MSG_ENABLE_GETCODE);
                }
                break;
            case MSG_ENABLE_GETCODE:
                // Drops any tick still queued, so an enable sent mid-countdown stops it instead of
                // letting it keep rewriting the label.
                removeMessages(MSG_DISABLE_GETCODE);
                countdown = 120;
                btnGetCode.setEnabled(true);
                btnGetCode.setText(R.string.free_get);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foget_password);
        mApp = (RadioApplication) getApplication();
        // Set first, so leaving by back or the left button reports a cancel to the caller.
        setResult(RESULT_CANCELED);
        editTel = (EditText) findViewById(R.id.edit_tel);
        editVerifyCode = (EditText) findViewById(R.id.edit_verifycode);
        btnGetCode = (Button) findViewById(R.id.btn_get_code);
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // All whitespace is removed, so input typed as "138 0000 0000" is sent as
                // "13800000000".
                String telephone = editTel.getText().toString().replaceAll("\\s+", "");
                if (telephone == null || telephone.equals("")) {
                    NotificationsUtil.ToastShort(ForgetPasswordActivity.this, "请填写手机号码");
                    return;
                }
                if (FmSetting.checkNetwork(ForgetPasswordActivity.this, true)) {
                    // The button is re-enabled only by the countdown's end. The task's outcome
                    // does not change that in this code.
                    btnGetCode.setEnabled(false);
                    // Reset before the first tick, so each new request counts down the full 120
                    // seconds.
                    countdown = 120;
                    mHandler.sendEmptyMessage(MSG_DISABLE_GETCODE);
                    new GetVerifyCodeTask(mApp, ForgetPasswordActivity.this, telephone)
                            .execute();
                }
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String tel = editTel.getText().toString().replaceAll("\\s+", "");
                if (tel.equals("")) {
                    NotificationsUtil.ToastShort(ForgetPasswordActivity.this, "请输入手机号码");
                    return;
                }
                String verifyCode = editVerifyCode.getText().toString().replaceAll(
                        "\\s+", "");
                if (verifyCode == null || verifyCode.equals("")) {
                    NotificationsUtil.ToastShort(ForgetPasswordActivity.this, "请填写验证码");
                    return ;
                }
                if (FmSetting.checkNetwork(ForgetPasswordActivity.this, true)) {
                    // A new task is made for each press, because one AsyncTask instance can run
                    // only once.
                    new SendTask(tel, verifyCode).execute();
                }
            }
        });
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The countdown ends with the screen.
        mHandler.removeMessages(MSG_DISABLE_GETCODE);
        mHandler.removeMessages(MSG_ENABLE_GETCODE);
        super.onDestroy();
    }
    
    /**
     * Shows its dialog before the request and dismisses it afterwards. Cancelling the dialog
     * cancels the task, and after a cancel AsyncTask skips onPostExecute.
     */
    public class SendTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog dialog;
        String telephone = null;
        String verifyCode = null;

        public SendTask(String tel, String code) {
            telephone = tel;
            verifyCode = code;
            // Built in the constructor, which runs on the UI thread from the click handler, so the
            // dialog is ready when onPreExecute shows it.
            dialog = new ProgressDialog(ForgetPasswordActivity.this);
            dialog.setTitle("请稍候");
            dialog.setMessage("正在发送");
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SendTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any of the caught exceptions is printed and ends in the false return below,
                // which the result handling treats as a failed send.
                return mApp.getApi().forgetPassword(telephone, verifyCode);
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

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Errors from dismissing are printed and ignored, so the success or failure
                // handling below still runs.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result == true) {
                NotificationsUtil.ToastShort(ForgetPasswordActivity.this, "重置成功，请用新密码登录");
                // The phone number is carried as the result Intent's action string, not as an
                // extra.
                setResult(LoginActivity.RESTORE_PASSWORD, new Intent(telephone));
                finish();
            } else {
                // The Boolean result is appended to the failure toast text.
                NotificationsUtil.ToastShort(ForgetPasswordActivity.this, " 发送失败，请重试 " + result);
            }
            super.onPostExecute(result);
        }
    }
}
