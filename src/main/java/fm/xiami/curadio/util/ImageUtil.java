/*
 * Loads cover and avatar bitmaps from an on-disk image cache directory, shaping them into
 * rounded-corner or circular versions. Background AsyncTasks fetch each item's cover URL into that
 * directory under the item's file name. They then read the file back on the UI thread through the
 * getters and put it into the matching visible list row, pager slot or album cover. The getters
 * check a name-keyed map of weak references first, then disk, and return bundled default bitmaps
 * when nothing decodes. Rounded versions are written back to disk under the original name plus a
 * radius suffix, so later calls skip re-rounding.
 */
package fm.xiami.curadio.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.IImagable;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.view.AlbumCover;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageUtil {
	/**
	 * Keys are cache file names, with a shape suffix for rounded versions. Weak references let the
	 * garbage collector reclaim bitmaps; a reclaimed entry stays in the map and shows up as a null
	 * get(), which sends the lookup on to disk.
	 */
	private final Map<String, WeakReference<Bitmap>> bitmapMap;
	
	/**
	 * Fallback bitmaps decoded once from resources; the same instances go to every caller that
	 * gets a default.
	 */
	public Bitmap defaultAlbumCover;
	public Bitmap defaultCover;
	public Bitmap defaultCover_r8;
	public Bitmap defaultCover_r10;
	public Bitmap defaultAvatar;
	
	
	private static final String IMG_SUFFIX_CIRCLE = "_c";			// 圆形
	private static final String IMG_SUFFIX_ROUND8 = "_r8"; 			// 圆角半径 8
	private static final String IMG_SUFFIX_ROUND10 = "_r10"; 		// 圆角半径 10
	
	private RadioApplication mApp;
	private String mImgCacheDir;

	/**
	 * The context is cast to RadioApplication, so it must be that application object; the cache
	 * directory is read once here and used for every later read and write.
	 */
	public ImageUtil(Context ctx) {
		this.mApp = ((RadioApplication)ctx);
		
		defaultAlbumCover = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.cover_album_default);
		defaultCover = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.cover_default);
		defaultCover_r8 = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.cover_default_8);
		defaultCover_r10 = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.cover_default_10);
		defaultAvatar= BitmapFactory.decodeResource(mApp.getResources(), R.drawable.avatar_default);
		
		bitmapMap = new HashMap<String, WeakReference<Bitmap>>();
		mImgCacheDir = mApp.getFileUtil().getImgCacheDir();
	}
	
	/**
	 * 获取图片
	 */
	public Bitmap getImage(IImagable img) {
		// Lookup order is the memory map, then the cached file decoded under a 500×500 pixel
		// budget; a null input, an absent file or an undecodable file all give defaultAlbumCover.
		Bitmap image = null;
		if (img == null) {
			image = defaultAlbumCover;
		} else {
			String name = img.getImageFileName();
			if (bitmapMap.containsKey(name)) {
				image = bitmapMap.get(name).get();
				
				if (image != null) {
					return image;
				}
			}
			
			
			File file = new File(mImgCacheDir, img.getImageFileName());
			if (file != null && file.exists()) {				
				image =  fileToBigBitmap(file);
				if (image != null) {
					bitmapMap.put(name, new WeakReference<Bitmap>(image));
				}
				else {
					image =defaultAlbumCover;
					Log.d("xiami", "image file not existed");
				}
			}
			else {
				image =defaultAlbumCover;
			}
			
		}
		
		return image;
	}
	
	public Bitmap getRound10Image(IImagable img) {
		return getRoundImage(img, 10);
			
		
	}
	
	public Bitmap getRound8Image(IImagable img) {
		return getRoundImage(img, 8);
	
	}	
	
	/**
	 * Radius 10 maps to the _r10 suffix and every other radius to _r8. Lookup goes memory, then
	 * the stored rounded file, then the original, which is decoded under a 200×200 budget,
	 * rounded, written back and cached so the next call stops earlier.
	 */
	public Bitmap getRoundImage(IImagable img, int radius) {
		
		String name = img.getImageFileName();
		String roundImgName = null;
		
		if (radius == 10) {
			roundImgName = name + IMG_SUFFIX_ROUND10;
		}
		else {
			roundImgName = name + IMG_SUFFIX_ROUND8;
		}
		
		Bitmap image = null;
		
		if (bitmapMap.containsKey(roundImgName)) {
			image = bitmapMap.get(roundImgName).get();
			if(image!=null)
				return image;
		}

		
		File originImgFile = new File(mImgCacheDir, name);
		File roundImgFile = new File(mImgCacheDir, roundImgName);
		if (roundImgFile != null && roundImgFile.exists()) {			
			image = fileToLittleBitmap(roundImgFile);
			if (image != null){
				bitmapMap.put(roundImgName, new WeakReference<Bitmap>(image));
			}
		}
		else if (originImgFile != null && originImgFile.exists()) {
			image = fileToLittleBitmap(originImgFile);
			if (image != null){
				Bitmap roundImg = toRoundCorner(image, radius);
				saveImgToCache(roundImg, roundImgName);
				bitmapMap.put(roundImgName, new WeakReference<Bitmap>(roundImg));
				image = roundImg;
			}
			else {
				Log.d("xiami", "image file not existed");
				// Deleting the undecodable original lets downloadImage, which skips files that
				// already exist, fetch it again later.
				originImgFile.delete();
			}
			
			
		}
		
		

		// Reached when nothing decoded; the default is picked by radius, with defaultCover for
		// radii other than 8 and 10.
		if (image == null) {
			if (radius == 8) {
				image = defaultCover_r8;
			}
			else if(radius == 10)	{
				image = defaultCover_r10;
			}	
			else {
				image = defaultCover;
			}
		}
		
		return image;
		
	}
	
	/**
	 * Uses no memory map: prefers a stored _c file, else circles the original avatar, and falls
	 * back to a circled defaultAvatar when the original is absent or cannot be decoded.
	 */
	public Bitmap getCircleImage(int userId) {
		String name = getAvatarFileName(userId);
		String circleImgName = name + IMG_SUFFIX_CIRCLE;
		
		File originImgFile = new File(mImgCacheDir, name);
		File circleImgFile = new File(mImgCacheDir, circleImgName);
		Bitmap circleImg;
		if (circleImgFile != null && circleImgFile.exists()) {
			circleImg = fileToLittleBitmap(circleImgFile);
		}
		else if (originImgFile != null && originImgFile.exists()) {
			Bitmap image = fileToLittleBitmap(originImgFile);
			if (image != null){
				circleImg = toCircle(image);
			}
			else {
				Log.d("xiami", "image file error");
				originImgFile.delete();
				circleImg = toCircle(defaultAvatar);
			}
			
		}	
		else {
			circleImg = toCircle(defaultAvatar);
		}
		
		return circleImg;
	}
	
	public String getAvatarFileName(int userId) {
		return "avatarImg_" + userId + ".png";
	}
	
	/**
	 * Two-pass decode: with inJustDecodeBounds set, the first decodeFile only fills outWidth and
	 * outHeight. For a 1000×800 file the 40,000-pixel budget gives ceil(sqrt(800000/40000)) = 5,
	 * rounded up to 8, so it decodes at 125×100.
	 */
	private Bitmap fileToLittleBitmap(File imgFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
		
		int scale = computeSampleSize(options, -1, 200*200);
		
		// Must be cleared again, or the second decode would also return only bounds and no bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		
		return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
	}
	
	private Bitmap fileToBigBitmap(File imgFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
		
		// Same two-pass decode with a 250,000-pixel budget: 1000×800 gives ceil(sqrt(3.2)) = 2, so
		// it decodes at 500×400.
		int scale = computeSampleSize(options, -1, 500*500);
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		
		return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
	}
	
	/**
	 * Writes under the cache directory, replacing any file with that name.
	 */
	public void saveImgToCache(Bitmap img, String imgName) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(mImgCacheDir + File.separator+ imgName);
			if (null != fos) {
				// PNG keeps the transparent corners; the quality value is ignored for PNG.
				// A failed write deletes the file, so the image is rebuilt on the next call.
				boolean saved = img.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				if (!saved)
					new File(mImgCacheDir + File.separator+ imgName).delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
			new File(mImgCacheDir + File.separator+ imgName).delete();
		}
	
	}
	
	/**
	 * lowerBound is the smallest factor keeping w×h/factor² within maxNumOfPixels; upperBound is
	 * the largest keeping both sides at least minSideLength, or 128 when that is -1. Both callers
	 * pass -1 for minSideLength, so the result is always lowerBound.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound; 
        
        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
           lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        }

        int upperBound;
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
           upperBound = (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));
        }
        
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    private int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {


        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        // Factors up to 8 round up to the next power of two (5 becomes 8); larger ones round up to
        // a multiple of 8 (11 becomes 16).
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }    
	
	
	/**
	 * Crops the top-left square whose side is the shorter edge, so 200×150 becomes 150×150 taken
	 * from (0,0).
	 */
	private Bitmap toRoundCorner(Bitmap bitmap, int radius) {
		int length = Math.min(bitmap.getHeight(), bitmap.getWidth());
		Bitmap squareImage = Bitmap.createBitmap(bitmap, 0, 0, length, length);
		
        Bitmap output = Bitmap.createBitmap(length,
        		length, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, length, length);
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;

        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // The opaque rounded rectangle on the transparent ARGB_8888 canvas is a mask; SRC_IN keeps
        // image pixels only inside it, leaving the corners transparent, so only the paint colour's
        // alpha matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squareImage, rect, rect, paint);
        
        return output;
 }
	
	/**
	 * Uses the width for both output sides and draws the image unscaled inside a circular clip; a
	 * 120-wide bitmap gets centre (59.5, 59.5) and radius 60, with everything outside left
	 * transparent.
	 */
	private Bitmap toCircle(Bitmap bitmap) {
        int length = bitmap.getWidth();
        		
        Bitmap output = Bitmap.createBitmap(length,
        		length, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(output);
        final Path path = new Path();
        float radius = Math.min(length, length) / 2f;
        path.addCircle((length - 1f) / 2, (length - 1f) / 2, radius,
               Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, new Rect(0, 0, length, length), new Rect(0, 0,
        		length, length), null);
        
        return output;
 }

	
	
	//系统截图
	public Intent getCropImageIntent(Uri photoUri) {
		System.out.println(photoUri);
        // Asks a crop activity for a square 500×500 crop, with return-data asking for the cropped
        // image back in the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500); // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputY", 500);
     
        intent.putExtra( "return-data", true);
        return intent;
    }	
	

	//////////////////////////////////////////////////////////////////
	// 下载图片	
	public <T extends IImagable> DownloadImageForAdapterViewTask downloadImageForAdapterView(AdapterView list, List<T> results) {
   	 // The list is copied because Java generics do not treat List<T> as List<IImagable>. The task
   	 // starts at once and is returned so the caller can cancel it.
   	 DownloadImageForAdapterViewTask task = new DownloadImageForAdapterViewTask(list, toIImagable(results));
   	 task.execute();  
   	 return task;
   }	
    
	public class DownloadImageForAdapterViewTask extends AsyncTask<Void, Integer, Void> {
		AdapterView view;
		List<IImagable> imgs;
		
    	public DownloadImageForAdapterViewTask(AdapterView list, List<IImagable> results) {
			view = list;
			imgs = results;
		}



		@Override
		protected Void doInBackground(Void... params) {			
			if (imgs != null ) {				
				// With no active network the exception is only logged, 0 is passed to getCoverUrl
				// and downloads are still attempted.
				int networkType = 0;
				
				try {
					networkType = FmSetting.checkNetworkType(mApp);
				} catch (NoActiveNetworkException e) {
					e.printStackTrace();
				}
				
				int size = imgs.size();
				
				for (int i = 0; i < size; i++) {
					// Checked before each item, so a cancel takes effect once the current download
					// returns.
					if (isCancelled() == true) {
						break;
					}
					IImagable img = imgs.get(i);
					downloadImage(img.getCoverUrl(networkType), img.getImageFileName());	
					// Reports the index once the file is on disk, so onProgressUpdate, on the UI
					// thread, can read it.
					publishProgress(i);						
					
				}			
	        }
			
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... values) {
			int fv = this.view.getFirstVisiblePosition();					
			
			// Only visible rows are updated: subtracting the first visible position turns a list
			// index into a child position, e.g. first visible 5 and item 7 give child 2.
			int pos = values[0] - fv;
			if (pos >= 0 && pos  < this.view.getChildCount()) {
				ImageView cover = (ImageView) this.view.getChildAt(pos).findViewById(R.id.cover_img);
				cover.setImageBitmap(getRound10Image(imgs.get(values[0])));					
			}
			super.onProgressUpdate(values);
        }
		

	}
	
	public DownloadImageForPagerTask downloadImageForPager(ViewPager pager, List<Radio> results) {
    	 DownloadImageForPagerTask task = new DownloadImageForPagerTask(pager, results);
    	 task.execute();
    	 return task;
    }
    
	public class DownloadImageForPagerTask extends AsyncTask<Void, Integer, Void> {
		ViewPager pager;
		List<Radio> radios;
		
    	public DownloadImageForPagerTask(ViewPager pager, List<Radio> results) {
			this.pager = pager;
			radios = results;
		}



		@Override
		protected Void doInBackground(Void... params) {			
			int networkType = 0;
			
			try {
				networkType = FmSetting.checkNetworkType(mApp);
			} catch (NoActiveNetworkException e) {
				e.printStackTrace();
			}
			int size = radios.size();
			
			for (int i = 0; i < size; i++) {
				if (isCancelled() == true) {
					break;
				}
									
				Radio radio = radios.get(i);
				
				downloadImage(radio.getCoverUrl(networkType), radio.getImageFileName());
				
				publishProgress(i);						
			}			
			
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... values) {
			// 每页三个条目. The pager holds only the pages near the current one, in no page order,
			// so the page is the one whose item carries this radio as its tag.
			View tagged = this.pager.findViewWithTag(radios.get(values[0]));
			View item = tagged == null ? null : (View) tagged.getParent();
			
			if (item == null) {
				return;
			}
			
			View container = null;
			// Item 7 gives 7 % 3 = 1, so it fills the item2 slot on its page.
			switch (values[0] % 3) {
			case 0:
				container = item.findViewById(R.id.item1);						
				break;

			case 1:
				container = item.findViewById(R.id.item2);
				
				break;
				
			case 2:
				container = item.findViewById(R.id.item3);
					
				break;

			default:
				break;
			}
			
			
			ImageView cover = (ImageView) container.findViewById(R.id.radio_cover);
			cover.setImageBitmap(getRound10Image(radios.get(values[0])));
								
								
			super.onProgressUpdate(values);
        }
		

	}
	
	public DownloadAlbumLogoTask downloadAlbumLogo(AlbumCover albumCover, Song s) {
   	 	DownloadAlbumLogoTask task = new DownloadAlbumLogoTask(albumCover, s);
   	 	task.execute();  
   	 	return task;
	}	
    
	public class DownloadAlbumLogoTask extends AsyncTask<Void, Integer, Void> {
		Song song;
		AlbumCover cover;
		
    	public DownloadAlbumLogoTask(AlbumCover albumCover, Song s) {
			song = s;
			cover = albumCover;
		}


		@Override
		protected Void doInBackground(Void... params) {			
			int networkType = 0;
			
			try {
				networkType = FmSetting.checkNetworkType(mApp);
			} catch (NoActiveNetworkException e) {
				e.printStackTrace();
			}

			// The cover URL goes through URLUtil.transferToLargeImg and is stored under the song's
			// file name, the name getImage reads.
			downloadImage(URLUtil.transferToLargeImg(song.getCoverUrl(networkType)), song.getImageFileName());						
			
			return null;
		}
		
		
		@Override
        protected void onPostExecute(Void result) {
			// Runs on the UI thread after the download attempt; getImage gives the default cover
			// if no usable file is there. The broadcast announces that the current logo was set.
			cover.setImageBitmap(getImage(song));	
			mApp.sendBroadcast(new Intent("com.xiami.current_logo_loaded"));
        }
		

	}
	

	public DownloadNextLogoTask downloadNextLogo(Song nextSong) {
   	 	DownloadNextLogoTask task = new DownloadNextLogoTask(nextSong);
   	 	task.execute();  
   	 	return task;
	}
	
	public class DownloadNextLogoTask extends AsyncTask<Void, Integer, Void> {
		Song song;
		
    	public DownloadNextLogoTask(Song nextSong) {
			song = nextSong;
		}


		@Override
		protected Void doInBackground(Void... params) {			
			// Only fills the disk cache for the upcoming song, with no network-type choice and
			// nothing done on completion.
			downloadImage(URLUtil.transferToLargeImg(song.getCover()), song.getImageFileName());						
			
			return null;
		}
		
		
		@Override
        protected void onPostExecute(Void result) {
        }
		

	}
	

    	
	
	/**
	 * Blocking; the tasks call it from their background threads. An existing file is kept as is
	 * and a null URL does nothing. An IOException deletes the partial file, and the stream is
	 * closed in finally either way.
	 */
	public void downloadImage(String url, String fName) {		
		InputStream is = null;
		File file = new File(this.mImgCacheDir, fName);
		
		if (file.exists() == false) {
			if (url != null) {
				try {
					is = FileUtil.getContent(url);
					
					Log.d("curadio", "getImg from web url=" + url);
					if (is != null) {
						FileUtil.saveStreamToFile(is, file.getAbsolutePath());
					}
				} catch (IOException e) {
					file.delete();
					e.printStackTrace();
				}
				finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
     
     
	/**
	 * Like downloadImage but deletes any cached copy first, so the file is always fetched anew; a
	 * failed fetch leaves no file under that name.
	 */
	public void forceDownloadImage(String url, String fName) {		
		InputStream is = null;
		File file = new File(this.mImgCacheDir, fName);
	
		if (file.exists()) {
			file.delete();
		}
		
		if (url != null) {
			try {
				is = FileUtil.getContent(url);
				
				Log.d("curadio", "getImg from web url=" + url);
				if (is != null) {
					FileUtil.saveStreamToFile(is, file.getAbsolutePath());
				}
			} catch (IOException e) {
				file.delete();
				e.printStackTrace();
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
	}
	
	////////////////////////////////////////////////
	// Utilities
	private <T extends IImagable> List<IImagable> toIImagable(List<T> data) {
		// A null list returns null, which the list task's doInBackground checks for.
		List<IImagable> imgs = null;
		
		if (data == null) {
			return null;
		}
		
		imgs = new ArrayList<IImagable>();
		
		int limit = data.size();
		
		for (int i = 0 ; i < limit; i++) {
			imgs.add(data.get(i));
		}
		
		return imgs;
	}

	

}
