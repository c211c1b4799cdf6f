/*
 * Builds the settings screen from a preference XML and wires each entry to its action: store
 * search, share-by-email, nickname, avatar and password edits, a sleep timer, sign-out, a
 * lock-screen playback switch, feedback, about and business-closing screens. Account edits go
 * through dialogs that check input and then start an AsyncTask, which calls the app API off the UI
 * thread and, on success, updates the app's cached profile and stored preferences. The avatar flow
 * chains activity results: a camera or gallery pick, then a crop, then a cache write, then an
 * upload task. A bound music service binder is kept so that sign-out can stop playback. When
 * launched with the edit-avatar or edit-password action, the matching dialog opens at once and a
 * successful edit closes the screen.
 */
package fm.xiami.curadio.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.service.MusicPlayService;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.ImageUtil;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.view.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PrefActivity extends PreferenceActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to move from
     * camera or gallery to crop, and from crop to upload.
     */
    private final static int FROM_CAMERA = 0;
    private final static int FROM_GALLERY = 1;
    private final static int FROM_PIC_CROP = 10;
    /**
     * Folder on external storage where the camera is asked to write the full-size photo before it
     * is cropped.
     */
    private final static File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    RadioApplication mApp;
    ImageUtil mImageUtil;
    /**
     * Target file of the pending camera capture; it is kept across recreation through
     * onSaveInstanceState so the FROM_CAMERA result can still find it.
     */
    File mCurrentPhotoFile;
    SharedPreferences perf;
    /**
     * Set only while the music service is connected; sign-out checks it for null before stopping
     * playback.
     */
    MusicPlayService.MusicBinder mMusicBinder;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicBinder = (MusicPlayService.MusicBinder) service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMusicBinder = null;
        }
    };
    /**
     * True when the screen was opened straight into the avatar or password editor, so that a
     * successful edit finishes the activity and returns to the caller.
     */
    private boolean fromMainActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);

        mApp = (RadioApplication) getApplication();
        // Restores the camera target saved in onSaveInstanceState, because the activity may be
        // recreated while the camera app is in front.
        if (savedInstanceState != null && savedInstanceState.containsKey("photo")) {
            mCurrentPhotoFile = new File(savedInstanceState.getString("photo"));
        }

        mImageUtil = mApp.getImageUtil();

        // Binding with BIND_AUTO_CREATE creates the service if needed; onDestroy does the matching
        // unbind.
        bindService(new Intent(this, MusicPlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        perf = PreferenceManager.getDefaultSharedPreferences(this);

        String key;
        Intent i;
        Preference p;

        // Introduce Key
        key = this.getString(R.string.perf_introduce);
        p = this.findPreference(key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens a store search through a market URI; returning false leaves the click to
                // default handling as well.
                i.setData(Uri.parse("market://search?q=pname:fm.xiami.live"));
                startActivity(i);
                return false;
            }
        });

        // Email Key
        key = this.getString(R.string.perf_invite);
        p = this.findPreference(key);
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String email_title = getString(R.string.email_title);
                String email_content = getString(R.string.email_content);

                // The share link comes from preferences when one was stored, otherwise from the
                // bundled resource string, and is put into the email body's format placeholder.
                String app_url = perf.getString(PrefActivity.this.getString(R.string.key_app_url), PrefActivity.this.getString(R.string.app_url));
                email_content = String.format(email_content, app_url);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, email_title);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, email_content);
                startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));

                // Records an analytics event each time the share chooser is opened.
                MobclickAgent.onEvent(PrefActivity.this, "love_app");
                return false;
            }
        });

        // Nickname Key
        key = this.getString(R.string.perf_edit_nickname);
        p = this.findPreference(key);
        // The summary shows the current nickname from the application object.
        p.setSummary(mApp.getNickname());
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEditNicknameDialog();
                return true;
            }
        });

        // Edit Avatar
        key = this.getString(R.string.perf_edit_avatar);
        p = this.findPreference(key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEditAvatarDialog();
                return true;
            }
        });

        // Edit Password
        key = this.getString(R.string.perf_edit_password);
        p = this.findPreference(key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEditPasswordDialog();
                return true;
            }
        });

        // Autoclose For Time
        final String keyAutoclose = this.getString(R.string.perf_auto_close);
        final String keyTimetoclose = this.getString(R.string.perf_auto_close_timetoclose);

        final ListPreference autocloseforTime = (ListPreference) findPreference(keyAutoclose);
        // The stored list value is a string; with no value the default "-1" gives the never entry.
        int val = Integer.parseInt(perf.getString(keyAutoclose, "-1"));

        long timetoclose = perf.getLong(keyTimetoclose, 0);
        // A close time already in the past means the timer has run out, so the list is shown as
        // never even if a positive value is still stored.
        if (timetoclose < System.currentTimeMillis())
            val = -1;

        autocloseforTime.setValue(String.valueOf(val));
        // getEntry returns the label matching the value just set, so the summary shows the chosen
        // option's text.
        autocloseforTime.setSummary(autocloseforTime.getEntry());
        autocloseforTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // List values are multiples of ten minutes: value 3 becomes v = 30, close time now
                // + 1,800,000 ms, and alarm time now + 29 minutes.
                int v = Integer.valueOf((String) newValue);
                Intent intent;
                PendingIntent pendingIntent;
                AlarmManager alarm;
                intent = new Intent("com.xiami.auto_close_1min");
                // The broadcast PendingIntent is built the same way in both branches, so cancel in
                // the never branch matches an alarm set earlier by the positive branch.
                pendingIntent = PendingIntent.getBroadcast(PrefActivity.this, 0, intent, 0);
                alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (v > 0) {
                    v = v * 10;
                    preference.setSummary(String.format("%d分钟后关闭", v));
                    SharedPreferences.Editor editor = perf.edit();
                    // The raw list value, the minute count and the absolute close time in
                    // milliseconds are written together; the load code above compares the close
                    // time with the current time.
                    editor.putString(getString(R.string.perf_auto_close), (String) newValue);
                    editor.putInt(getString(R.string.perf_auto_close_timeleft), v);
                    editor.putLong(getString(R.string.perf_auto_close_timetoclose), System.currentTimeMillis() + v * 60 * 1000);
                    editor.commit();
                    // the alarm goes off one minute before the close time
                    alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (v - 1) * 60 * 1000, pendingIntent);
                    NotificationsUtil.ToastShort(PrefActivity.this, String.format("%d分钟后关闭", v));

                    MobclickAgent.onEvent(PrefActivity.this, "sleep_time", Integer.toString(v));
                    // Returning false stops the framework from saving the value itself; the value
                    // was already written by hand and the summary set directly.
                    return false;
                } else {
                    // Zero or negative means never: the three timer keys are removed and the
                    // pending alarm is cancelled, the same keys that cleanCautoClose removes.
                    preference.setSummary("从不");
                    SharedPreferences.Editor editor = perf.edit();
                    editor.remove(getString(R.string.perf_auto_close));
                    editor.remove(getString(R.string.perf_auto_close_timetoclose));
                    editor.remove(getString(R.string.perf_auto_close_timeleft));
                    editor.commit();
                    alarm.cancel(pendingIntent);
                    return true;
                }

            }
        });

        // 注销 @ 音乐台 - Sign out
        key = this.getString(R.string.perf_sign_out);
        p = this.findPreference(key);
        p.setSummary(mApp.getNickname());
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // A confirmation dialog comes first; the cancel button has a null listener, so it
                // only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(PrefActivity.this);

                builder.setTitle("注销");
                builder.setMessage("确定要注销吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 设置用户信息为空
                        mApp.setProfile(new HashMap<String, String>());
                        // 清除用户本地信息
                        mApp.getDataStore().setValue("telephone", "");
                        if (mMusicBinder != null)
                            mMusicBinder.stopService();
                        // Asks the main activity to finish through a broadcast, then opens the
                        // login screen and closes this one, so the back stack holds no logged-in
                        // screens.
                        sendBroadcast(new Intent(MainActivity.ACT_FINISH_MAIN));
                        startActivity(new Intent(PrefActivity.this, LoginRegisterActivity.class));
                        finish();
                    }
                });
                builder.setNegativeButton("取消", null);
                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }
        });

        // 锁屏后继续播放 - Keep radio activity when lockscreen
        final String keyKeepWakeup = this.getString(R.string.perf_keep_wakeup);
        CheckBoxPreference cbp = (CheckBoxPreference) findPreference(keyKeepWakeup);
        // The checkbox mirrors the stored boolean, which defaults to false when the key is
        // missing.
        if (perf.getBoolean(keyKeepWakeup, false)) {
            cbp.setChecked(true);
        } else {
            cbp.setChecked(false);
        }
        cbp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = perf.edit();
                // Writes the new value explicitly and returns true so the checkbox also updates
                // its checked state.
                editor.putBoolean(keyKeepWakeup, (Boolean) newValue);
                editor.commit();
                return true;
            }
        });

        // 清除所有离线下载 - Clean all download musics
        key = this.getString(R.string.perf_clean_cache);
        p = this.findPreference(key);

        // 意见与反馈 - feedback Key
        key = this.getString(R.string.perf_feedback);
        p = this.findPreference(key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(PrefActivity.this, FeedBackActivity.class));
                return true;
            }
        });

        // 关于音乐台 - about Key
        key = this.getString(R.string.perf_about);
        p = this.findPreference(key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(PrefActivity.this, AboutActivity.class));
                return false;
            }
        });

        // Key 申请停业 - Cancel Business
        key = this.getString(R.string.perf_cancel_business);
        p = this.findPreference(key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(PrefActivity.this, CloseBusinessActivity.class));
                return false;
            }
        });

        // With no action the screen opens normally; the two action strings open the avatar or
        // password dialog at once and mark the launch as coming from the main screen.
        if ((i = this.getIntent()).getAction() == null) {
            super.onResume();
        } else if (i.getAction().equals("com.xiami.edit_avatar")) {
            showEditAvatarDialog();
            fromMainActivity = true;
        } else if (i.getAction().equals("com.xiami.edit_pw")) {
            showEditPasswordDialog();
            fromMainActivity = true;
        }

    }

    /**
     * 相机拍照时本页面可能被回收，保存照片路径
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentPhotoFile != null) {
            // Only the path is saved; onCreate rebuilds the File from it under the same "photo"
            // key.
            outState.putString("photo", mCurrentPhotoFile.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate; mMusicBinder is not cleared here.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * 处理摄像头和SD卡返回
     * 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent i;
        Bitmap picture;
        switch (requestCode) {
        case FROM_CAMERA:
            // A captured file of 1000 bytes or less is taken as no usable photo, so no crop is
            // started.
            if (mCurrentPhotoFile.length() > 1000) {
                i = mImageUtil.getCropImageIntent(Uri.fromFile(mCurrentPhotoFile));
                startActivityForResult(i, FROM_PIC_CROP);
            }
            break;
        case FROM_GALLERY:
            if (data != null) {
                // The gallery result's content URI goes to the same crop intent builder as the
                // camera file URI, and both come back under FROM_PIC_CROP.
                i = mImageUtil.getCropImageIntent(data.getData());
                startActivityForResult(i, FROM_PIC_CROP);
            }
            break;
        case FROM_PIC_CROP:
            if (data != null) {
                // The cropped bitmap arrives as the "data" extra and is written to the image cache
                // under the per-user avatar name, which UploadAvatarTask later rebuilds to find
                // the file.
                picture = data.getParcelableExtra("data");
                mImageUtil.saveImgToCache(picture, mImageUtil.getAvatarFileName(mApp.getUserId()));
                // Upload starts only if the network check passes; the cropped image stays in the
                // cache either way.
                if (FmSetting.checkNetwork(this, true)) {
                    new UploadAvatarTask(PrefActivity.this, mApp.getUserId()).execute();
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a name of the form IMG_ followed by the date and time digits and .jpg, so each
     * capture gets a name based on the time it was taken.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Sends a new nickname to the server while a cancelable progress dialog is shown; a true
     * result updates the cached nickname and tells other screens to refresh the profile.
     */
    class EditNicknameTask extends AsyncTask<Void, Void, Boolean> {

        String nickname;
        ProgressDialog pd;

        public EditNicknameTask(String nn) {
            nickname = nn;
            pd = MyProgressDialog.getProgressDialogLite(PrefActivity.this, "正在提交新的昵称");
            pd.setCancelable(true);
            pd.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task; a cancelled AsyncTask calls
                    // onCancelled instead of onPostExecute, so no result toast is shown.
                    EditNicknameTask.this.cancel(true);
                }
            });

        }

        @Override
        protected void onPreExecute() {
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any of the listed exceptions is logged and falls through to return false, so the
                // UI reports failure the same way for network, encoding and parsing errors.
                return mApp.getApi().editNickname(nickname);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (URLArgNotFoundException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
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
            if (result) {
                mApp.setNickName(nickname);
                NotificationsUtil.ToastShort(PrefActivity.this, "修改成功");
                sendBroadcast(new Intent("com.xiami.update_profile"));
                // Resets the stored profile check time to 0 along with the update_profile
                // broadcast.
                SharedPreferences.Editor spEditor = perf.edit();
                spEditor.putLong(getString(R.string.key_profile_last_check_time), 0);
                spEditor.commit();
            } else {
                NotificationsUtil.ToastShort(PrefActivity.this, "修改失败,请尝试再次提交");
            }
            // dismiss is wrapped so an exception there does not crash after the result has been
            // handled.
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends a new password and returns the server's reply string; "ok" means success, and any
     * other text is shown to the user after the failure message.
     */
    class EditPasswordTask extends AsyncTask<Void, Void, String> {

        String newPassword;
        ProgressDialog pd;

        public EditPasswordTask(String np) {
            newPassword = np;
            pd = MyProgressDialog.getProgressDialogLite(PrefActivity.this, "正在提交新密码");
            pd.setCancelable(true);
            pd.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    EditPasswordTask.this.cancel(true);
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
            try {
                return mApp.getApi().editPassword(newPassword);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (URLArgNotFoundException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoActiveNetworkException e) {
                e.printStackTrace();
            }
            // An empty string stands for an exception, so the failure toast then has no reason
            // appended.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("ok")) {
                NotificationsUtil.ToastShort(PrefActivity.this, " 修改失败 " + result);
            } else {
                NotificationsUtil.ToastShort(PrefActivity.this, "修改成功");
                // On success the new password replaces the one in the application object and the
                // data store, so later current-password checks in showEditPasswordDialog compare
                // against it.
                mApp.setPassword(newPassword);
                mApp.getDataStore().setValue("password", newPassword);
                SharedPreferences.Editor editor = perf.edit();
                // Both the require-password and profile-check-time entries are reset to 0 after a
                // change.
                editor.putLong(getString(R.string.key_require_pw), 0);
                editor.putLong(getString(R.string.key_profile_last_check_time), 0);
                editor.commit();

                if (fromMainActivity)
                    finish();
            }

            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Uploads the cached avatar image for a user id, shows a cancelable progress dialog, and on
     * success broadcasts a profile update.
     */
    public class UploadAvatarTask extends AsyncTask<Void, Void, Boolean> {

        Context mContext;
        ProgressDialog dialog;
        int userId;

        public UploadAvatarTask(Context context, int uid) {
            userId = uid;
            mContext = context;
            // The dialog is built on the context passed in; the activity passes itself.
            dialog = new ProgressDialog(context);

            dialog.setTitle("请稍候");
            dialog.setMessage("正在上传头像");
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UploadAvatarTask.this.cancel(true);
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
            String fileName = mApp.getImageUtil().getAvatarFileName(userId);
            // Rebuilds the path that saveImgToCache wrote to in onActivityResult: image cache
            // directory, separator, then the per-user avatar file name.
            String fileFullName = mApp.getFileUtil().getImgCacheDir().concat(File.separator).concat(fileName);
            try {
                // Success means only that editAvatar threw none of the caught exceptions; its
                // return value, if any, is not checked.
                mApp.getApi().editAvatar(fileName, new File(fileFullName));
                return true;
            } catch (URLArgNotFoundException e) {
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
            if (result == true) {
                NotificationsUtil.ToastShort(mContext, "上传完成");
                mContext.sendBroadcast(new Intent("com.xiami.update_profile"));
                SharedPreferences.Editor spEditor = perf.edit();
                spEditor.putLong(getString(R.string.key_profile_last_check_time), 0);
                spEditor.commit();

                // Finishes only when the screen was opened through the edit-avatar action, so the
                // caller sees the new avatar right away.
                if (fromMainActivity)
                    finish();
            } else {
                NotificationsUtil.ToastShort(mContext, "上传失败");
            }
            dialog.dismiss();
            super.onPostExecute(result);
        }

    }

    /**
     * Shows a nickname input dialog; the positive button runs the checks in order (empty, same as
     * current, byte length) before the network check and the upload task.
     */
    protected void showEditNicknameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改昵称");
        View view = LayoutInflater.from(this).inflate(R.layout.edit_nickname, null);
        builder.setView(view);

        final EditText editNickname = (EditText) view.findViewById(R.id.dialog_edit_nickname);

        builder.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickname = editNickname.getText().toString();
                if (nickname.equals(""))
                    NotificationsUtil.ToastShort(PrefActivity.this, "请输入昵称");
                else if (nickname.equals(mApp.getNickname()))
                    NotificationsUtil.ToastShort(PrefActivity.this, "输入昵称与当前昵称相同，请更换不同的昵称");
                else {
                    byte[] nicknameByte = null;
                    try {
                        // Length is measured in GBK bytes, where a Chinese character takes two
                        // bytes and a Latin letter or digit one.
                        nicknameByte = nickname.getBytes("GBK");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The allowed range is 4 to 16 bytes: "abc" is 3 bytes and is rejected, while
                    // two Chinese characters are 4 bytes and pass.
                    if (nicknameByte.length < 4 || nicknameByte.length > 16)
                        NotificationsUtil.ToastLong(PrefActivity.this, "昵称长度错误，请控制长度在2~8个汉字或4~16个英文/数字");
                    else {
                        // 提交给服务器
                        if (FmSetting.checkNetwork(PrefActivity.this, true))
                            new EditNicknameTask(nickname).execute();
                    }
                }
            }
        });
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers two sources for a new avatar; index 0 of the items array is the camera and index 1 is
     * the gallery, and both results come back to onActivityResult.
     */
    protected void showEditAvatarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改头像");

        builder.setItems(R.array.avatar_dialog_items, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    // The camera writes to external storage, so without mounted storage only a
                    // toast is shown and no request is made.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT asks the camera to write the full image to
                        // mCurrentPhotoFile, and the FROM_CAMERA branch reads that file.
                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
                        startActivityForResult(intentFromCapture, FROM_CAMERA);
                    } else {
                        Toast.makeText(PrefActivity.this, "没有sd卡", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Choose image"), FROM_GALLERY);
                    break;
                default:
                    break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shows current, new and repeated-password fields; the positive button runs its checks in a
     * fixed order and starts EditPasswordTask only when all pass and the network is available.
     */
    protected void showEditPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改密码");
        View view = LayoutInflater.from(this).inflate(R.layout.edit_password, null);
        builder.setView(view);

        final EditText editPassword = (EditText) view.findViewById(R.id.dialog_edit_password);
        final EditText editNewPw = (EditText) view.findViewById(R.id.dialog_edit_new_pw);
        final EditText editReNewPw = (EditText) view.findViewById(R.id.dialog_edit_re_new_pw);
        builder.setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editPassword.getText().toString().equals("")) {
                    NotificationsUtil.ToastShort(PrefActivity.this, "请输入现在的密码");
                } else {
                    String passwordNew = editNewPw.getText().toString();
                    if (passwordNew.equals("")) {
                        NotificationsUtil.ToastShort(PrefActivity.this, "请输入新密码");
                    } else {
                        String passwordReNew = editReNewPw.getText().toString();
                        // The repeat is compared before the current password, so a mismatch is
                        // reported first even when the current password is also wrong.
                        if (!passwordReNew.equals(passwordNew))
                            NotificationsUtil.ToastShort(PrefActivity.this, "重复新密码错误");
                        else if (!editPassword.getText().toString().equals(mApp.getPassword()))
                            NotificationsUtil.ToastShort(PrefActivity.this, "现在的密码错误");
                        else {
                            // 提交密码
                            if (FmSetting.checkNetwork(PrefActivity.this, true)) {
                                new EditPasswordTask(passwordNew).execute();
                            }
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the three sleep-timer keys, the same set that the never branch of the timer listener
     * removes, using a fresh default-preferences handle instead of the perf field.
     */
    protected void cleanAutoClose() {

        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = perf.edit();
        editor.remove(this.getString(R.string.perf_auto_close));
        editor.remove(this.getString(R.string.perf_auto_close_timetoclose));
        editor.remove(this.getString(R.string.perf_auto_close_timeleft));
        editor.commit();
    }
}
