/*
 * Drives the main screen: a profile header, a download button with a count badge, a grid of recent
 * radios and a pager of radios, with their clicks routed to MainActivity and other screens.
 * onAttach must run first, because every later step uses the activity, application and ImageUtil
 * it stores. A loader started in onActivityCreated returns radio lists keyed by category, and
 * onLoadFinished hands them to the grid and pager adapters and starts their image downloads. A
 * receiver registered in onCreate and removed in onDestroy turns profile and download broadcasts
 * into messages on mHandler, which onResume also posts, so the profile and badge are redrawn
 * through updateProfile and updateDownloadCount.
 */
package fm.xiami.curadio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.activity.ConversationListActivity;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.activity.PrefActivity;
import fm.xiami.curadio.adapter.CommonGridAdapter;
import fm.xiami.curadio.adapter.RadioPagerAdapter;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.loader.MainLoader;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.ImageUtil;
import fm.xiami.curadio.view.AutoTextSizeTextView;
import fm.xiami.curadio.view.BadgeView;
import fm.xiami.curadio.view.VerifyPasswordDialog;

import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Map<Integer, List<Radio>>> {

    /**
     * Set as the action of the PrefActivity intent started when the avatar is tapped, so that
     * screen can tell an avatar edit from a plain settings visit.
     */
    public static final String ACT_EDIT_AVATAR = "com.xiami.edit_avatar";
    /**
     * Broadcast action the receiver listens for; receiving it leads to a profile redraw through
     * mHandler.
     */
    public static final String ACT_UPDATE_PROFILE = "com.xiami.update_profile";

    /**
     * Message codes handled by mHandler; both the receiver and onResume post them.
     */
    private static final int MSG_UPDATE_PROFILE = 1;
    private static final int MSG_UPDATE_DOWNLOAD_COUNT = 2;

    /**
     * Filled in onAttach; the cast throws ClassCastException if the host activity is not a
     * MainActivity.
     */
    MainActivity mActivity;
    RadioApplication mApp;
    ImageUtil mImageUtil;
    /**
     * Hold the image tasks returned in onLoadFinished; they are only assigned here, never read.
     */
    ImageUtil.DownloadImageForAdapterViewTask loadGridImgTask;
    ImageUtil.DownloadImageForPagerTask loadPagerImgTask;

    Button topLeft, topRight;
    ViewSwitcher activateSwitcher;

    ImageView avatar;
    AutoTextSizeTextView nickname;

    Button btnSetting;

    Button btnDownload;
    BadgeView downloadCount;

    GridView mainGrid;
    CommonGridAdapter mainGridAdapter;
    TextView introContent;

    ViewPager radioPager;
    RadioPagerAdapter pagerAdapter;
    ImageView pagerLevel;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the fragment; all profile and badge redraws go through it, and unknown codes are ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PROFILE:
                updateProfile();
                break;
            case MSG_UPDATE_DOWNLOAD_COUNT:
                updateDownloadCount();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Maps each received action to a handler message instead of touching views directly; actions
     * other than the two registered ones fall through with no effect.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if (act.equals(ACT_UPDATE_PROFILE)) {
                mHandler.sendEmptyMessage(MSG_UPDATE_PROFILE);
            } else if (act.equals("fm.xiami.curadio.downloadsongs_update")) {
                mHandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_COUNT);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts or reconnects loader id 2 with no arguments; onCreateLoader and onLoadFinished
        // below are its callbacks.
        getLoaderManager().initLoader(2, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before anything else runs, since onCreate registers the receiver through this
        // activity and the views and loader use it too.
        mActivity = (MainActivity) activity;
        mApp = (RadioApplication) activity.getApplication();
        mImageUtil = mApp.getImageUtil();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for both actions handled in mReceiver; the matching unregister is in
        // onDestroy, so the receiver lives from creation to destruction, not only while visible.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACT_UPDATE_PROFILE);
        mFilter.addAction("fm.xiami.curadio.downloadsongs_update");
        mActivity.registerReceiver(mReceiver, mFilter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main, null);
        // The view is inflated with a null parent, so the root's XML layout params are dropped;
        // MATCH_PARENT is set for both width and height instead.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((TextView) view.findViewById(R.id.title)).setText(R.string.main_title);

        topLeft = (Button) view.findViewById(R.id.btn_left);
        topRight = (Button) view.findViewById(R.id.btn_right);

        topLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mActivity, "station_class_btn");
                mActivity.exploreRadioCategory();
            }
        });
        topRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mActivity, "MusicBottle");
                Intent intent = new Intent(mActivity, ConversationListActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });

        activateSwitcher = (ViewSwitcher) view.findViewById(R.id.activate_switcher);
        avatar = (ImageView) view.findViewById(R.id.profile_avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mActivity, PrefActivity.class);
                i.setAction(ACT_EDIT_AVATAR);
                startActivity(i);
            }
        });
        nickname = (AutoTextSizeTextView) view.findViewById(R.id.profile_name);

        btnSetting = (Button) view.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, PrefActivity.class));
            }
        });

        btnDownload = (Button) view.findViewById(R.id.btn_my_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.exploreDownload();
            }
        });
        // The badge is attached to the download button and starts with no count;
        // updateDownloadCount decides whether it is shown.
        downloadCount = new BadgeView(mActivity, btnDownload);
        downloadCount.setBackgroundResource(R.drawable.unread_bg);
        downloadCount.setPadding(3, 0, 3, 0);
        downloadCount.setGravity(Gravity.CENTER);
        downloadCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        mainGrid = (GridView) view.findViewById(R.id.main_grid);
        mainGridAdapter = new CommonGridAdapter(mActivity);
        mainGrid.setAdapter(mainGridAdapter);
        mainGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last three grid positions never start playback; for example, with 10 items,
                // positions 0 to 6 play a radio and 7 to 9 do nothing.
                if (position < mainGridAdapter.getCount() - 3) {
                    Radio radio = (Radio) mainGridAdapter.getItem(position);
                    final int radioType = radio.getType();
                    // artist radios are played by artist ID
                    final int radioId = (radioType == Radio.TYPE_ARTIST)
                            ? radio.getArtistID() : radio.getRadioID();
                    mActivity.playRadio(radioId, radio.getRadioName(), radioType);
                }
            }
        });
        introContent = (TextView) view.findViewById(R.id.txt_intro_content);


        pagerLevel = (ImageView) view.findViewById(R.id.pager_level);

        radioPager = (ViewPager) view.findViewById(R.id.radio_pager);
        pagerAdapter = new RadioPagerAdapter(mActivity);
        radioPager.setAdapter(pagerAdapter);
        radioPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator image's drawable level follows the page index, so selecting page 2
                // sets level 2.
                pagerLevel.setImageLevel(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        view.findViewById(R.id.btn_open_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and the analytics event happen only when checkNetwork returns true.
                if (FmSetting.checkNetwork(mActivity, true)) {
                    MobclickAgent.onEvent(mActivity, "OpenBusiness");
                    VerifyPasswordDialog.showVerifyPasswordDialog(mActivity);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // The profile is refreshed as soon as the message is handled, while the download badge
        // waits 500 ms after resume.
        mHandler.sendEmptyMessage(MSG_UPDATE_PROFILE);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_DOWNLOAD_COUNT, 500);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Uses the same activity the receiver was registered on in onCreate.
        mActivity.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public Loader<Map<Integer, List<Radio>>> onCreateLoader(int id, Bundle args) {
        // The id and arguments are ignored; every loader created here is a MainLoader on the host
        // activity.
        return new MainLoader(mActivity);
    }

    @Override
    public void onLoadFinished(Loader<Map<Integer, List<Radio>>> loader, Map<Integer, List<Radio>> data) {
        // The recent radios fill the grid and the pager radios fill the pager. The image tasks
        // are given the same lists that the adapters received.
        mainGridAdapter.addAll(data.get(Radio.CTG_RECENT));
        // Each adapter and its image task read the list stored under the same category key.
        loadGridImgTask = mImageUtil.downloadImageForAdapterView(mainGrid, data.get(Radio.CTG_RECENT));
        pagerAdapter.addAll(data.get(Radio.CTG_PAGER));
        loadPagerImgTask = mImageUtil.downloadImageForPager(radioPager, data.get(Radio.CTG_PAGER));
    }

    @Override
    public void onLoaderReset(Loader<Map<Integer, List<Radio>>> loader) {}

    /**
     * Fills avatar and nickname from the application, then picks the switcher child from the
     * product status: status "1" shows child 1, and any other status shows child 0 with the intro
     * text.
     */
    void updateProfile() {
        avatar.setImageBitmap(mApp.getAvatar());
        nickname.setText(mApp.getNickname());
        if (mApp.getProductStatus().equals("1")) {
            activateSwitcher.setDisplayedChild(1);
        } else {
            // The intro texts are read from default shared preferences, with the matching string
            // resource used when no value is stored under the key.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // Statuses other than "0" and "4" leave the intro text as it was, though child 0 is
            // still shown.
            if (mApp.getProductStatus().equals("0")) {
                introContent.setText(sp.getString(
                        getString(R.string.key_intro_content),
                        getString(R.string.intro_content)));
            } else if (mApp.getProductStatus().equals("4")) {
                // 曾经激活又到期
                introContent.setText(sp.getString(
                        getString(R.string.key_intro_content_renew),
                        getString(R.string.intro_content_renew)));
            }
            activateSwitcher.setDisplayedChild(0);
        }
    }

    /**
     * Reads the count from the activity; a count of 3 shows the badge with "3", while zero or a
     * negative count hides it.
     */
    private void updateDownloadCount() {
        final int count = mActivity.getDownloadSongCount();
        if (count > 0){
            downloadCount.setText(String.valueOf(count));
            downloadCount.show();
        } else {
            downloadCount.hide();
        }
    }

}
