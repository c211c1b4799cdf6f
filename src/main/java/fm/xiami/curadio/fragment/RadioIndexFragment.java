/*
 * Home screen with a pager of recommended radios above a Top100 list, both inside one scroll view.
 * Every onResume shows a loading dialog and starts loader id 1, and its map fills both adapters,
 * starts their image downloads and dismisses the dialog. A scroll listener swaps the Top100 label
 * and shows a go-to-top button once the user scrolls far enough. onStop cancels both image
 * downloads, and list clicks pass a radio to the activity's playRadio.
 */
package fm.xiami.curadio.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.adapter.RadioListAdapter;
import fm.xiami.curadio.adapter.RadioPagerAdapter;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.loader.IndexRadioLoader;
import fm.xiami.curadio.util.ImageUtil;
import fm.xiami.curadio.view.MyProgressDialog;
import fm.xiami.curadio.view.RadioIndexScrollView;

import java.util.List;
import java.util.Map;

public class RadioIndexFragment extends Fragment implements LoaderManager.LoaderCallbacks<Map<Integer, List<Radio>>> {
	
	MainActivity mActivity;
	
	RadioApplication mApp;
	
	ImageUtil mImageUtil;
	
	ViewPager radioPager;
	RadioPagerAdapter pagerAdapter;
	
	ListView radioList;  //Top100
	RadioListAdapter listAdapter;
	
	TextView txtLabelTop100;
	TextView txtTop100;
	
	ImageButton btnGoTop;
	
	ImageView pagerLevel;
	
	RadioIndexScrollView indexScroll; 
	
	View radioPagerPanel;
	
	/**
	 * Replaced with a new dialog on every resume and dismissed on pause or when loading finishes.
	 */
	ProgressDialog pd;
	
	/**
	 * Both tasks come from onLoadFinished and are cancelled in onStop.
	 */
	ImageUtil.DownloadImageForPagerTask loadPagerImgTask;
	ImageUtil.DownloadImageForAdapterViewTask loadTop100ImgTask;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		mActivity = (MainActivity)activity;
		mApp = (RadioApplication)mActivity.getApplication();
		mImageUtil = mApp.getImageUtil();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.radio_index, null);
		
		radioPagerPanel = view.findViewById(R.id.radio_pager_panel);
		
		pagerLevel = (ImageView) view.findViewById(R.id.pager_level);
		
		radioPager = (ViewPager) view.findViewById(R.id.radio_pager);
		pagerAdapter = new RadioPagerAdapter(mActivity);
		radioPager.setAdapter(pagerAdapter);
		radioPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int p) {
				// The selected page index becomes the indicator image's level, so page 2 shows
				// level 2.
				pagerLevel.setImageLevel(p);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		radioList = (ListView) view.findViewById(R.id.radio_list);
		listAdapter = new RadioListAdapter(mActivity);
		radioList.setAdapter(listAdapter);
		
		radioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Items are taken from the adapter, not from the loader's map.
				Radio r = (Radio) listAdapter.getItem(position);
				Log.d("curadio", "top100 click::" + r.getRadioName());
				int type = r.getType();
				int radioId;
				// artist radio, played by artist id
				if (type == Radio.TYPE_ARTIST) {
					radioId = r.getArtistID();
				} else {
					radioId = r.getRadioID();
				}
				mActivity.playRadio(radioId, r.getRadioName(), type);
			}
		});
		
		btnGoTop = (ImageButton) view.findViewById(R.id.btn_go_top);
		txtTop100 = (TextView) view.findViewById(R.id.txt_top100);
		txtLabelTop100 = (TextView) view.findViewById(R.id.txt_label_top100);
		indexScroll = (RadioIndexScrollView)  view.findViewById(R.id.index_scroll);

		
		
		indexScroll.setOnScrollChangedListener(new RadioIndexScrollView.OnScrollChangedListener() {
			@Override
			public boolean onScrollChanged(int l, int t, int oldl, int oldt) {
				
				// Past the pager panel's height the floating label shows and the inline one hides;
				// for a 400-pixel panel, t of 450 shows the label and t of 300 restores the inline
				// text.
				if (t > radioPagerPanel.getHeight()) {
					// isShown checks make each change happen once when crossing the boundary, not
					// on every scroll event.
					if (!txtLabelTop100.isShown()) {
						txtLabelTop100.setVisibility(View.VISIBLE);
						txtTop100.setVisibility(View.INVISIBLE);
					}
				} else {
					if (txtLabelTop100.isShown()) {
						txtLabelTop100.setVisibility(View.GONE);
						txtTop100.setVisibility(View.VISIBLE);
					}
				}
				
				// The go-to-top button appears only beyond 800 pixels of vertical scroll, so 801
				// shows it and 800 hides it.
				if (t > 800) {
					if (!btnGoTop.isShown())
						btnGoTop.setVisibility(View.VISIBLE);
				} else {
					if (btnGoTop.isShown())
						btnGoTop.setVisibility(View.GONE);
				}
				
				return false;
			}
		});
	
		btnGoTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to the top of the whole screen, pager included.
				indexScroll.scrollTo(0, 0);
			}
		});

		
		View btnLeft = view.findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.exploreRadioCategory();
			}
		});

		View btnRight = view.findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.transback();
			}
		});
		
		return view;
	}

	
	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// The loader starts on every resume, after a new loading dialog. initLoader hands back any
		// result it already has, which runs onLoadFinished and dismisses that dialog.
		pd = MyProgressDialog.getLoadingProgressDialog(mActivity);
		pd.show();
		// Loader id 1 here differs from the category screen's 0.
		getLoaderManager().initLoader(1, null, this);
		super.onResume();
	}

	
	@Override
	public void onPause() {
		// The next resume shows a new dialog, so this one does not outlive the activity.
		pd.dismiss();
		super.onPause();
	}

	@Override
	public void onStop() {
		// Stops pending downloads for the pager and the list when the screen is no longer visible.
		if (loadPagerImgTask != null && !loadPagerImgTask.isCancelled())
			loadPagerImgTask.cancel(true);
		if (loadTop100ImgTask != null && !loadTop100ImgTask.isCancelled())
			loadTop100ImgTask.cancel(true);
	
		super.onStop();
	}
	
	
	@Override
	public Loader<Map<Integer, List<Radio>>> onCreateLoader(int id, Bundle args) {
		return new IndexRadioLoader(mActivity);
	}



	@Override
	public void onLoadFinished(Loader<Map<Integer, List<Radio>>> loader, Map<Integer, List<Radio>> data) {
		
		// The Top100 list fills the list and the recommended radios fill the pager.
		listAdapter.addAll(data.get(Radio.CTG_TOP100));
		loadTop100ImgTask = mImageUtil.downloadImageForAdapterView(radioList, data.get(Radio.CTG_TOP100));
			
		pagerAdapter.addAll(data.get(Radio.CTG_RECOMMAND));
		loadPagerImgTask =  mImageUtil.downloadImageForPager(radioPager, data.get(Radio.CTG_RECOMMAND));
		
		// A dismiss that throws is only logged, so the load result is still kept.
		try {
			pd.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing is cleared here, so both adapters keep their last data.
	 */
	@Override
	public void onLoaderReset(Loader<Map<Integer, List<Radio>>> loader) {
	}

}
