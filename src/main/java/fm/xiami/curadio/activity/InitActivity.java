/*
 * Launch screen that chooses between the main screen and the login screen. With a network, it
 * starts traffic recording and runs InitTask, which at most once an hour fetches the server config
 * into the default SharedPreferences and may block on a required upgrade; otherwise it goes
 * straight to LoginTask. LoginTask uses the stored phone number and password to log in again at
 * most every six hours, or else loads the cached profile. It puts the profile on the application
 * and reports success or failure. The handler turns that result into an activity start and
 * finishes this screen. A stored wizard version below WizardsActivity.WIZARD_VERSION sends the
 * user through the wizard first, carrying the intended target.
 */
package fm.xiami.curadio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.TrafficStatisticsUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class InitActivity extends BaseActivity {
    /**
     * These message codes pick the handler's target, and the same code is passed as the wizard's
     * "go" extra.
     */
    static final int GO_LOGIN = 1;
    static final int GO_MAIN = 2;
    RadioApplication mApp;

    /**
     * Each message that reaches this handler starts exactly one activity and then finishes the
     * launch screen.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            switch (msg.what) {
                case GO_LOGIN:
                    intent = new Intent(InitActivity.this, LoginRegisterActivity.class);
                    break;
                case GO_MAIN:
                    intent = new Intent(InitActivity.this, MainActivity.class);
                    break;
                default:
                    break;
            }
            // A stored wizardVersion below WIZARD_VERSION, or none, which defaults to "0", sends the
            // user to WizardsActivity. The intended target is passed as "go".
            if (Integer.parseInt(mApp.getDataStore().getValue("wizardVersion", 
                    "0")) < WizardsActivity.WIZARD_VERSION) {
                intent.setClass(InitActivity.this, WizardsActivity.class);
                intent.putExtra("go", msg.what);
            }
            // With CLEAR_TOP, any instance of the target already in the task, and the activities
            // above it, are cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            super.handleMessage(msg);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.init);
        mApp = (RadioApplication) getApplicationContext();
         // InitTask always ends in LoginTask unless the upgrade dialog is shown, so both branches
         // reach the same login step.
         if (FmSetting.checkNetwork(this, true)) {
             TrafficStatisticsUtil.initTrafficRecord(this);
             new InitTask().execute();
         } else {
             new LoginTask().execute();
         }
    }

    public class InitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Default preferences, shared with LoginTask and holding the config values and both check
         * timestamps.
         */
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InitActivity.this);

        /**
         * 1000 * 3600 = 3,600,000 ms, one hour between config fetches.
         */
        private static final long DUARTION_CHECK_CONFIG_MILL = 1000 * 3600;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The default of 0 makes the first launch always count as expired, so the config is
            // fetched.
            long lastTimeMill = sp.getLong(
                    getString(R.string.key_config_last_check_time), 0);
            long now = System.currentTimeMillis();
            // 超过有效期
            if (now - lastTimeMill > DUARTION_CHECK_CONFIG_MILL) {
                try {
                    JSONObject jConfig = mApp.getApi().getConfig();
                    // A null config returns false, so no values or timestamp are written and the
                    // next launch tries again.
                    if (jConfig == null) {
                        return false;
                    }
                    
                    SharedPreferences.Editor spEditor = sp.edit();
                    // All values, the timestamp included, go into one edit. A JSONException from
                    // any missing key skips the commit, so a partial config is never stored.
                    spEditor.putLong(getString(R.string.key_config_last_check_time), now);
                    spEditor.putInt(getString(R.string.key_price_product_sub),
                            jConfig.getInt("price_product_sub"));
                    spEditor.putInt(getString(R.string.key_price_download),
                            jConfig.getInt("price_download"));
                    spEditor.putInt(getString(R.string.key_price_ringback),
                            jConfig.getInt("price_crbt"));
                    spEditor.putInt(getString(R.string.key_price_send_song),
                            jConfig.getInt("price_send_song"));
                    spEditor.putInt(getString(R.string.key_require_version),
                            jConfig.getInt("android_version_required"));
                    spEditor.putString(getString(R.string.key_app_url),
                            jConfig.getString("android_download_url"));
                    spEditor.putString(getString(R.string.key_intro_content),
                            jConfig.getString("copy_sub"));
                    spEditor.putString(getString(R.string.key_intro_content_renew),
                            jConfig.getString("copy_resub"));
                    spEditor.putString(getString(R.string.key_alert_activate),
                            jConfig.getString("copy_sub_alert"));
                    spEditor.putString(getString(R.string.key_alert_reactivate),
                            jConfig.getString("copy_resub_alert"));
                    // Commit writes synchronously, which is acceptable here because this runs on
                    // the background thread.
                    spEditor.commit();
                    return true;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoActiveNetworkException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The required-version check runs only on a launch that fetched the config; a false
            // result skips it and goes straight to login.
            if (result) {
                final int curVersion = mApp.getAppVersionCode();
                // The current version is the default, so a missing key never blocks. Example:
                // required 12 and current 10 shows the dialog.
                if (sp.getInt(getString(R.string.key_require_version), curVersion)
                        > curVersion) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
                    builder.setTitle("请更新");
                    builder.setMessage("应用版本过低，请立即升级");
                    builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(sp.getString(
                                    getString(R.string.key_app_url), 
                                    getString(R.string.app_url)));
                            intent.setData(content_url);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create().show();
                    // Returning here skips LoginTask; both buttons only finish the activity, so
                    // neither leads into the app.
                    return;
                }
            }
            new LoginTask().execute();
            super.onPostExecute(result);
        }
    }

    class LoginTask extends AsyncTask<Void, Void, Boolean> {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InitActivity.this);

        /**
         * 3600 * 1000 * 6 = 21,600,000 ms, six hours between profile refreshes.
         */
        private static final long DUARTION_CHECK_PROFILE_MILL = 3600 * 1000 * 6;

        public LoginTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DataStore ds = mApp.getDataStore();
            Map<String, String> profile = null;
            // An empty stored phone number means nobody is signed in, so the task returns false
            // and the login screen follows.
            if (!ds.getValue("telephone", "").equals("")) {
                long lastTimeMill = sp.getLong(
                        getString(R.string.key_profile_last_check_time), 0);
                long now = System.currentTimeMillis();
                try {
                    // 超过有效期
                    if (now - lastTimeMill > DUARTION_CHECK_PROFILE_MILL
                            // 有网络才更新登陆缓存信息
                            && FmSetting.checkNetwork(InitActivity.this, false)) {
                        // 重新登录更新信息
                        profile = mApp.getApi().login(
                                ds.getValue("telephone"), ds.getValue("password"));
                        // A "msg" key means the login was refused: the task returns false, as when
                        // it cannot sign in, and the login screen follows.
                        if (!profile.containsKey("msg")) {
                            // 更新缓存
                            ds.setValue("userId", profile.get("userId"));
                            ds.setValue("telephone", profile.get("telephone"));
                            ds.setValue("avatar", profile.get("avatar"));
                            ds.setValue("avatarNet", profile.get("avatarNet"));
                            ds.setValue("avatarWap", profile.get("avatarWap"));
                            ds.setValue("nickname", profile.get("nickname"));
                            ds.setValue("activated", profile.get("activated"));
                            // The avatar is downloaded again every time the profile is refreshed,
                            // to a file name derived from the numeric user id.
                            mApp.getImageUtil().forceDownloadImage(profile.get("avatar")
                                    , mApp.getImageUtil().getAvatarFileName(
                                            Integer.parseInt(profile.get("userId"))));
                        } else {
                            return false;
                        }
                        
                        // 记录本次登陆信息更新时间
                        SharedPreferences.Editor spEditor = sp.edit();
                        spEditor.putLong(getString(R.string.key_profile_last_check_time), now);
                        spEditor.commit();
                    } else {
                        // 本地缓存数据
                        profile = ds.getProfile();
                    }
                    
                    
                    // 用户信息存入Application
                    mApp.setProfile(profile);
                    // Returns true once a profile is set, which routes to the main screen.
                    return true;
                } catch (SQLException e) {
                    e.printStackTrace();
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
                // 重新登录出错时(网络或数据错误)使用本地缓存
                if (profile == null) {
                    try {
                        mApp.setProfile(ds.getProfile());
                        return true;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The handler decides the final screen, including the detour through the wizard.
                mHandler.sendEmptyMessage(GO_MAIN);

            } else {
                mHandler.sendEmptyMessage(GO_LOGIN);
            }
            super.onPostExecute(result);
        }

    }

}
