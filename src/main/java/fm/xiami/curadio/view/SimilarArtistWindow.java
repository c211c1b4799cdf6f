/*
 * Shows a full-width popup above a toggle button where the user picks a similarity percentage with
 * a seek bar and sees a grid of artists drawn from a song list. setText resets the seek bar to
 * zero, picks private or artist wording and stores the radio type; the seek bar's release handler
 * later uses that type to choose the button's on or off background, then reports the value to the
 * listener. setGrid turns songs into one artist per id, hands them to the adapter and restarts
 * image loading. show measures the content, places it above the button and lines the arrow up with
 * the button; dismiss unchecks the button.
 */
package fm.xiami.curadio.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.adapter.SimilarGridAdapter;
import fm.xiami.curadio.data.model.Artist;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class SimilarArtistWindow extends PopupWindow {

    /**
     * Called with the seek bar's progress only when the user releases it, not on every change
     * during a drag.
     */
    public interface onSimilartyChangedListener {
        void onSimilartyChanged(int similarity);
    }

    View mRootView;
    View mArrow;
    WindowManager mWindowManager;
    ToggleButton mBtn;
    ImageUtil mImageUtil;
    ImageUtil.DownloadImageForAdapterViewTask downloadImageTask;

    SimilarGridAdapter similarAdapter;
    GridView similarGrid;

    TextView txtPercent;

    onSimilartyChangedListener mListener;
    TextView similarTitle, similarSubtitle, similarText;
    /**
     * Set by setText; stays 0 until then, and the release handler compares it with
     * Radio.TYPE_ARTIST.
     */
    int radioType;
    SeekBar similarSeek;


    /**
     * The application context must be a RadioApplication, or the cast that fetches ImageUtil
     * throws ClassCastException.
     */
    public SimilarArtistWindow(Context context, ToggleButton btn) {
        super(context);
        mBtn = btn;

        mRootView = LayoutInflater.from(context).inflate(
                R.layout.pop_over, null);
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mArrow = mRootView.findViewById(R.id.arrow_down);
        similarTitle = (TextView) mRootView.findViewById(R.id.similar_title);
        similarSubtitle = (TextView) mRootView.findViewById(R.id.similar_subtitle);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a non-null background for outside touches and the back key to close it
        // on older platform versions.
        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);

        setAnimationStyle(R.style.Animations_PopOver);

        setContentView(mRootView);

        mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        mImageUtil = ((RadioApplication) context.getApplicationContext()).getImageUtil();

        similarGrid = (GridView) mRootView.findViewById(R.id.similar_grid);
        similarAdapter = new SimilarGridAdapter(context);
        similarGrid.setAdapter(similarAdapter);

        txtPercent = (TextView) mRootView.findViewById(R.id.similar_percent);
        similarText = (TextView) mRootView.findViewById(R.id.similar_text);

        similarSeek = (SeekBar) mRootView.findViewById(R.id.seek_similar);
        similarSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 means similarity is off and selects the off drawable; any positive
                // value selects the on drawable.
                int p = seekBar.getProgress();
                if (p > 0) {
                    // An artist radio takes the artist drawables; any other value takes the private
                    // ones.
                    if (radioType == Radio.TYPE_ARTIST) {
                        mBtn.setBackgroundResource(R.drawable.btn_similar_artist_on_bg);
                    } else {
                        mBtn.setBackgroundResource(R.drawable.btn_similar_private_on_bg);
                    }
                } else {
                    if (radioType == Radio.TYPE_ARTIST) {
                        mBtn.setBackgroundResource(R.drawable.btn_similar_artist_off_bg);
                    } else {
                        mBtn.setBackgroundResource(R.drawable.btn_similar_private_off_bg);
                    }
                }
                mListener.onSimilartyChanged(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress 35 shows "35%" and swaps the explanation text for the artist grid;
                // progress 0 clears the label and swaps them back.
                if (progress > 0) {
                    txtPercent.setText(progress + "%");
                    similarText.setVisibility(View.GONE);
                    similarGrid.setVisibility(View.VISIBLE);
                } else {
                    txtPercent.setText("");
                    similarText.setVisibility(View.VISIBLE);
                    similarGrid.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setOnSimilartyChangedListener(onSimilartyChangedListener listener) {
        mListener = listener;
    }

    public void show() {
        // Holds the button's bounds in screen coordinates; only its top and horizontal centre are
        // used below.
        Rect anchor = new Rect();

        View parent = mBtn;
        int[] location = new int[2];
        parent.getLocationOnScreen(location);

        anchor.left = location[0];
        anchor.top = location[1];
        anchor.right = anchor.left + parent.getWidth();
        anchor.bottom = anchor.top + parent.getHeight();

        // Measuring here also gives mArrow a measured width, which showArrow needs. As the window
        // will: the screen's width, and a height that wraps the content.
        mRootView.measure(
                View.MeasureSpec.makeMeasureSpec(mWindowManager.getDefaultDisplay().getWidth(),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mWindowManager.getDefaultDisplay().getHeight(),
                        View.MeasureSpec.AT_MOST));

        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();

        // centre the popup horizontally and place it above the button
        int xPos = (screenWidth - rootWidth) / 2;

        // Puts the popup's bottom at the button's top. With the button top at 1000 and a content
        // height of 400, yPos is 600; content taller than the space above gives a negative yPos.
        int yPos = anchor.top - rootHeight;

        // The root is measured at exactly the screen width, so xPos works out to 0 and the
        // button's screen centre X is also its X inside the popup.
        showArrow(anchor.centerX());
        showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yPos);
    }

    private void showArrow(int centerX) {
        final int arrowWidth = mArrow.getMeasuredWidth();

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) mArrow.getLayoutParams();
        // With centerX 540 and arrowWidth 40 the margin becomes 520, centring the arrow on the
        // button. The existing params object is changed without a layout request, so the margin
        // takes effect on the next layout pass, such as the one that showing the popup triggers.
        param.leftMargin = centerX - arrowWidth / 2;
    }

    @Override
    public void dismiss() {
        // Outside touches and the back key also close the popup through dismiss, so the toggle is
        // unchecked however it closes.
        mBtn.setChecked(false);
        super.dismiss();
    }

    public void setGrid(List<Song> similarSongs) {
        List<Artist> similartArtists = new ArrayList<Artist>();

        final List<Integer> ids = new ArrayList<Integer>();
        // Keeps only the first song seen for each artist id, which supplies the name and covers:
        // artist ids 7, 3, 7 give artists 7 and 3, in that order.
        for (Song s : similarSongs) {
            int id = s.getArtistId();
            if (!ids.contains(id)) {
                ids.add(id);
                Artist a = new Artist();
                a.setArtistID(id);
                a.setArtistName(s.getArtistName());
                a.setCover(s.getArtistCover());
                a.setCoverNet(s.getArtistCoverNet());
                a.setCoverWap(s.getArtistCoverWap());
                similartArtists.add(a);
            }
        }

        if (similarAdapter != null) {
            similarAdapter.addAll(similartArtists);

            // Stops the earlier download so only the newest task loads images into this grid.
            if (downloadImageTask != null && !downloadImageTask.isCancelled()) {
                downloadImageTask.cancel(true);
            }
            downloadImageTask = mImageUtil.downloadImageForAdapterView(similarGrid, similartArtists);
        }
    }

    public void setText(int radioType) {
        // setProgress fires onProgressChanged only when the value actually changes, so the next
        // two lines set the same hidden-grid state directly for the case where progress was
        // already 0. No release event fires here, so neither the listener nor the button
        // background is touched.
        similarSeek.setProgress(0);

        similarGrid.setVisibility(View.GONE);
        similarText.setVisibility(View.VISIBLE);

        this.radioType = radioType;
        // Any type other than TYPE_PRIVATE gets the artist wording, while the release handler
        // picks artist drawables only for TYPE_ARTIST.
        if (radioType == Radio.TYPE_PRIVATE) {
            similarTitle.setText(R.string.similar_title_private);
            similarSubtitle.setText(R.string.similar_subtitle_private);
            similarText.setText(R.string.similar_text_private);
        } else {
            similarTitle.setText(R.string.similar_title_artist);
            similarSubtitle.setText(R.string.similar_subtitle_artist);
            similarText.setText(R.string.similar_text_artist);
        }

    }
}
