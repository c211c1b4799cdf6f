/*
 * Shows radio stations grouped by category in a grid, plus an artist search panel. A loader
 * delivers a map from category number to radio list, and onLoadFinished keeps it in
 * mRadioCategories and fills the grid for mSelectedCategory. A tab switch stores the new category
 * and starts the out animation, and onAnimationEnd refills the grid from the stored map and plays
 * the in animation. Focusing the search box shows the result panel. searchClick runs a
 * SearchArtistTask whose result fills the second grid. Clicks on either grid hand a radio id, name
 * and type to the activity's playRadio.
 */
package fm.xiami.curadio.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.adapter.CommonGridAdapter;
import fm.xiami.curadio.adapter.RadioGridAdapter;
import fm.xiami.curadio.data.model.Artist;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.loader.CategoryRadioLoader;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.ImageUtil;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.view.ActivateDialog;
import fm.xiami.curadio.view.CategoryLinearLayout;
import fm.xiami.curadio.view.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Listens to the grid's out animation so that its end, not the tab click, swaps the grid contents.
 */
public class RadioCategoryFragment extends Fragment implements Animation.AnimationListener, LoaderManager.LoaderCallbacks<Map<Integer,List<Radio>>> {

	MainActivity mActivity;
	RadioApplication mApp;
	
	Animation mOutAnimation;
	Animation mInAnimation;
	
	/**
	 * Kept so that a new download for the category grid can cancel the one still running.
	 */
	ImageUtil.DownloadImageForAdapterViewTask loadImgTask;
	/**
	 * Separate from loadImgTask so that searches and category switches never cancel each other's
	 * downloads.
	 */
	ImageUtil.DownloadImageForAdapterViewTask searchImgTask;
	
	ImageUtil mImageUtil;

	GridView mGrid;
	RadioGridAdapter mAdapter;
	
	/**
	 * Key into mRadioCategories, read by the item click, onAnimationEnd and onLoadFinished.
	 */
	int mSelectedCategory = Radio.CTG_HOT; // 默认就是"热门" 0; 风格是1  astr 2; 心情 3; 艺人 4; old 5

	//默认是热门,  按照热门style,astr,mood,artist,old  依次为  0,1,2,3,4,5
	Map<Integer, List<Radio>> mRadioCategories;
	
	ViewSwitcher searchSwitcher;
	EditText editSearch;
	
	GridView resultGrid;
	TextView textResult;
	CommonGridAdapter resultAdapter;
	
	Button btnSearch;
	Button btnSearchCancel;
	
	/**
	 * Holds the latest search, which a new search cancels before starting.
	 */
	SearchArtistTask searchTask;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0, started before super; a loader that already has data hands it straight to
		// onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.d("cu", "fragment start");
		super.onStart();
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		mActivity = (MainActivity)activity;
		mApp = (RadioApplication)activity.getApplication();
		mImageUtil = mApp.getImageUtil();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.radio_category, null);
		
		mOutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.spin_out);
		mInAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.spin_in);
		// Only the out animation has a listener; the in animation just plays.
		mOutAnimation.setAnimationListener(this);
		
		mGrid = (GridView) view.findViewById(R.id.grid);
		mAdapter = new RadioGridAdapter(mActivity);
		mGrid.setAdapter(mAdapter);
		
		CategoryLinearLayout categories = (CategoryLinearLayout) view.findViewById(R.id.cateogries);
		categories.setOnCategorySwitchListener(new CategoryLinearLayout.onCategorySwitchListener() {
			@Override
			public void onSwitch(View v) {
				// The animation starts before the category changes, which is harmless because the
				// grid is refilled only when the animation ends and reads mSelectedCategory then;
				// an unmatched id keeps the old category and reloads the same list.
				mGrid.startAnimation(mOutAnimation);
				switch (v.getId()) {
				case R.id.category_hot:
					mSelectedCategory = Radio.CTG_HOT;
					MobclickAgent.onEvent(mActivity, "tab_hot");
					break;
				case R.id.category_artist:
					mSelectedCategory = Radio.CTG_ARTIST;
					MobclickAgent.onEvent(mActivity, "tab_artist");
					break;
				case R.id.category_style:
					mSelectedCategory = Radio.CTG_STYLE;
					MobclickAgent.onEvent(mActivity, "tab_style");
					break;
				case R.id.category_mood:
					mSelectedCategory = Radio.CTG_MOOD;
					MobclickAgent.onEvent(mActivity, "tab_mood");
					break;
				case R.id.category_astr:
					mSelectedCategory = Radio.CTG_ASTRO;
					MobclickAgent.onEvent(mActivity, "tab_astro");
					break;
				case R.id.category_old:
					mSelectedCategory = Radio.CTG_OLD;
					MobclickAgent.onEvent(mActivity, "tab_old");
					break;
				}
			}
		});
		
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Playing needs a product status of exactly "1"; any other value shows the
				// activation dialog and nothing plays.
				if (!mApp.getProductStatus().equals("1")) {
					ActivateDialog.show(mActivity, mApp.getProductStatus());
					return;
				}
				
				List<Radio> radios = mRadioCategories.get(mSelectedCategory);
				// The position is checked against the stored list for the current category, so
				// clicks past its end do nothing.
				if (position < radios.size()) {
					Radio r = radios.get(position);
					int radioId;
					int type = r.getType();
					// artist radio, played by artist id
					if (type == Radio.TYPE_ARTIST) {
						radioId = r.getArtistID();
					} else {
						radioId = r.getRadioID();
					}
					mActivity.playRadio(radioId, r.getRadioName(), type);
				}
			}
		});
		
		//除了上面部分的热门风格等等分类，剩下的就是独立出来的 搜索panel
			
		searchSwitcher = (ViewSwitcher) view.findViewById(R.id.search_switcher);
		editSearch = (EditText) view.findViewById(R.id.edit_search);
		textResult = (TextView) view.findViewById(R.id.txt_result);
		resultGrid = (GridView) view.findViewById(R.id.result_grid);
		resultAdapter = new CommonGridAdapter(mActivity);
		resultGrid.setAdapter(resultAdapter);
		resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only positions below the count minus 3 play, so with a count of 8, positions 0
				// to 4 play and 5 to 7 do nothing.
				if (position < resultAdapter.getCount() - 3 ) {
					Artist artist = (Artist)resultAdapter.getItem(position);
					int artistId = artist.getArtistID();
					// Search results are always played as artist radios, keyed by
					// artist id.
					mActivity.playRadio(artistId, artist.getArtistName(), Radio.TYPE_ARTIST);
				}
			}
		});
		
		btnSearch = (Button) view.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchClick();
			}
		});
		btnSearchCancel = (Button) view.findViewById(R.id.btn_search_cancel);
		btnSearchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the box, moves focus off it, hides the keyboard and both buttons, and
				// shows the category panel (child 0) again.
				editSearch.setText("");
				// Taking focus from the edit box means the next tap on it fires the focus listener
				// again and reopens the result panel.
				btnSearchCancel.requestFocusFromTouch();
				InputMethodManager imm= (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
    			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				btnSearchCancel.setVisibility(View.GONE);
				btnSearch.setVisibility(View.GONE);
				searchSwitcher.setDisplayedChild(0);
			}
		});
		editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Without status "1" the dialog shows and the panel stays on the categories.
					if (!mApp.getProductStatus().equals("1")) {
						ActivateDialog.show(mActivity, mApp.getProductStatus());
						return;
					}
					
					btnSearch.setVisibility(View.VISIBLE);
					btnSearchCancel.setVisibility(View.VISIBLE);
					searchSwitcher.setDisplayedChild(1);
				}
			}
		});
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchClick();
				}
				// Returning false leaves the editor's own handling of the action in place.
				return false;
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
	public void onResume() {
		super.onResume();
	}




	@Override
	public void onAnimationEnd(Animation animation) {
		// The map is null when the animation ends before the first load, and the grid is then
		// filled later by onLoadFinished.
		if (mRadioCategories != null) {
			mAdapter.addAll(mRadioCategories.get(mSelectedCategory));
			// Cancels the previous category's download so its images do not land in the newly
			// filled grid.
			if (loadImgTask != null && !loadImgTask.isCancelled())
				loadImgTask.cancel(true);
			loadImgTask = mImageUtil.downloadImageForAdapterView(mGrid, mRadioCategories.get(mSelectedCategory));
		}
		// A new category always starts scrolled to its first item.
		mGrid.smoothScrollToPosition(0);
		mGrid.startAnimation(mInAnimation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	
	@Override
	public Loader<Map<Integer,List<Radio>>> onCreateLoader(int id, Bundle args) {
		return new CategoryRadioLoader(mActivity);
	}





	@Override
	public void onLoadFinished(Loader<Map<Integer, List<Radio>>> loader, Map<Integer, List<Radio>> data) {
		Log.d("cu", "load finished");
		mRadioCategories = data;
		// The first load fills the grid for whichever category is selected at that moment, HOT by
		// default.
		mAdapter.addAll(mRadioCategories.get(mSelectedCategory));
		if (loadImgTask != null && !loadImgTask.isCancelled())
			loadImgTask.cancel(true);
		loadImgTask = mImageUtil.downloadImageForAdapterView(mGrid, mRadioCategories.get(mSelectedCategory));
	}



	
	
	@Override
	public void onLoaderReset(Loader<Map<Integer, List<Radio>>> loader) {
		// Passes null to the adapter when the loader's data is no longer available.
		mAdapter.addAll(null);
	}





	private void searchClick() {
		
		// A search starts only when checkNetwork returns true; focus moves and the keyboard hides
		// either way.
		if (FmSetting.checkNetwork(mActivity, true)) {
			if (searchTask != null  && !searchTask.isCancelled() ) {
				searchTask.cancel(true);
			}
			// The key is the box's text at click time, even an empty one.
			searchTask = new SearchArtistTask(editSearch.getText().toString());
			searchTask.execute();
			MobclickAgent.onEvent(mActivity, "search_artist");
		}
		resultGrid.requestFocusFromTouch();
		InputMethodManager imm= (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**
	 * Shows a dialog, queries the API off the main thread, then fills the result grid and reports
	 * the count.
	 */
	class SearchArtistTask extends AsyncTask<Void, Void, List<Artist>> {
		
		ProgressDialog pd;
		String key;
		
		public SearchArtistTask(String key) {
			this.key = key;
			// The dialog is built in the constructor, which searchClick calls on the main thread.
			pd = MyProgressDialog.getProgressDialogLite(mActivity, "正在搜索艺人...");
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task, and a cancelled AsyncTask skips
					// onPostExecute, so no results are shown.
					SearchArtistTask.this.cancel(true);
				}
			});
		}
		
		protected void onPreExecute() {
			pd.show();
			super.onPreExecute();
		};
		
		@Override
		protected List<Artist> doInBackground(Void... params) {
			// Every caught failure ends with null, so onPostExecute tells it from "no results".
			List<Artist> searchResults = new ArrayList<Artist>();
			try {
				searchResults.addAll(mApp.getApi().getSearchResults(key));
				return searchResults;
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
			return null;
		}

		protected void onPostExecute(List<Artist> result) {
			// The dialog is dismissed first, on both the error and the success path.
			pd.dismiss();
			if (result == null) {
				NotificationsUtil.ToastShort(mActivity, "搜索艺人出错");
				return;
			}
			// An empty result clears the earlier results and counts 0.
			resultAdapter.addAll(result);
			textResult.setText("符合搜索结果 " + result.size() + " 个");
			// The search has its own task field, so it cancels only the earlier search's pending
			// image download, not the category grid's.
			if (searchImgTask != null && !searchImgTask.isCancelled())
				searchImgTask.cancel(true);
			// An empty result starts no download, while the older download has already been
			// cancelled above.
			if (!result.isEmpty()) {
				searchImgTask = mImageUtil.downloadImageForAdapterView(resultGrid, result);
			}
			
			super.onPostExecute(result);
		}
		
	}
}
