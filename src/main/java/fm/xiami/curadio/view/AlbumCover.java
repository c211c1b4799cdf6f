package fm.xiami.curadio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.util.ImageUtil;

/**
 * Album cover drawn with a fading reflection and stretched to the view's aspect ratio.
 */
public class AlbumCover extends ImageView {

	boolean isDraw = false;
	private int vWidth;
	private int vHeight;
	private ImageUtil mImageUtil;
	private RadioApplication app;
	private Context context;
	private ImageUtil.DownloadAlbumLogoTask loadingTask;
	private ImageUtil.DownloadNextLogoTask loadNextTask;
	private int mAlbumId;
	private Song mSong;

	public AlbumCover(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		app = (RadioApplication) context.getApplicationContext();
		mImageUtil = new ImageUtil(app);
	}

	/**
	 * Needs the view size, which is known only after the first onDraw. Width and height are capped
	 * at 500 px, so the crops below use at most the top-left 500x500.
	 */
	public Bitmap createImage(Bitmap originalImage) {
		if (originalImage == null || originalImage.isRecycled()) {
			return null;
		}
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		//限制图片大小
		width = Math.min(width, 500);
		height = Math.min(height, 500);
		
		//当且仅当view还未显示出来 oncreate的时候 vWidth vHeight有可能为0 所以加入特判 详见onDraw函数
		if(vWidth==0) return originalImage;

		// E.g. view 300x200, image 500x500: 150000 > 100000, cutOff = 500*200/300 = 333, keep the
		// top 500x333.
		if (vWidth * height > vHeight * width) {
			// The picture is relatively taller than the view: keep only
			// the top part so that it matches the view's aspect ratio.
			int cutOff = width * vHeight / vWidth;

			return Bitmap.createBitmap(originalImage, 0,
					0, width, cutOff, null, false);
		}

		// E.g. 500x200 is wider than 2:1, so keep the left 300x200.
		if ((float) width / (float) height > 2) {
			// The aspect ratio is very high. Keep only the left part.
			int cutOff = (int) (height * 1.5);
			
			originalImage = Bitmap.createBitmap(originalImage, 0, 0, cutOff, height, null,
					false);
			
			width = originalImage.getWidth();
			height = originalImage.getHeight();

		}

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);	// 缩放图片 flipImage

		// Create a Bitmap with the flip matrix applied to it.
		Bitmap flippedImage = Bitmap.createBitmap(originalImage, 0, 0, width,
				height, matrix, false);

		// Create a new bitmap with same width but taller to fit reflection
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, vHeight * width / vWidth,
				Bitmap.Config.ARGB_8888);

		// Create a new Canvas with the bitmap that's big enough for
		// the image plus reflection
		Canvas canvas = new Canvas(bitmapWithReflection);
		// Draw in the original image
		canvas.drawBitmap(originalImage, 0, 0, null);
		// Draw in the flipped image.
		canvas.drawBitmap(flippedImage, 0, height, null);

		// Create a shader that is a linear gradient that covers the reflection
		Paint paint = new Paint();
		// Under DST_IN only the gradient's alpha counts: the reflection fades from 0xaa to fully
		// clear down to the bottom.
		LinearGradient shader = new LinearGradient(0,
				originalImage.getHeight(), 0,
				bitmapWithReflection.getHeight(), 0xaa00ff00, 0x00000000,
				Shader.TileMode.CLAMP);
		// Set the paint to use this shader (linear gradient)
		paint.setShader(shader);
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight(),
				paint);

		// The bitmap given to recycle() here must not be used again by the caller.
		originalImage.recycle();
		flippedImage.recycle();

		return bitmapWithReflection;
	}

	/**
	 * Does nothing for the same album. Otherwise stops the prefetch and current download, shows
	 * the default cover and starts a new download.
	 */
	public void load(Song s) {
		if(this.mAlbumId != s.getAlbumId()){
			if (loadNextTask != null && ( loadNextTask.getStatus() == AsyncTask.Status.RUNNING || !loadNextTask.isCancelled() ) ) {
				loadNextTask.cancel(true);
			}
			if (loadingTask != null && loadingTask.getStatus() == AsyncTask.Status.RUNNING && !loadingTask.isCancelled()) {
				loadingTask.cancel(true);
			}
			this.mAlbumId = s.getAlbumId();
			this.mSong = s;
			setImageBitmap(mImageUtil.defaultAlbumCover);	// set default
			loadingTask = mImageUtil.downloadAlbumLogo(this, s);
		}
	}

	/**
	 * Restarts the download for the last song; with no network or no song only the default cover
	 * stays.
	 */
	public void reload() {
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		setImageBitmap(mImageUtil.defaultAlbumCover);
		// load it
		if (app.checkNetwork() && mSong != null) {
			loadingTask = mImageUtil.downloadAlbumLogo(this, mSong);
		}
	}


 	/**
 	 * Prefetch runs only when the next song has a different album.
 	 */
 	public void loadNext(Song nextSong) {
 		if(nextSong.getAlbumId()!=this.mAlbumId && app.checkNetwork() ){
 			loadNextTask = mImageUtil.downloadNextLogo(nextSong);
 		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first draw is the first time the size is known; reloading then lets createImage use
		// it.
		if (!isDraw) {
			vWidth = getWidth();
			vHeight = getHeight();
			reload();
			isDraw = true;
		}
		super.onDraw(canvas);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// bm must not be null. The default cover is shown as is; any other bitmap is reshaped.
		if (bm.equals(mImageUtil.defaultAlbumCover)) {
			super.setImageBitmap(bm);
		} else {
			super.setImageBitmap(createImage(bm));
		}
	}

}
