/*
 * Locates the app's cache directories for songs, images and lyrics, builds file paths inside them,
 * and moves bytes between URLs, streams and files. getCacheDir picks the storage root, each
 * sub-directory getter builds on it, and each path builder builds on a sub-directory getter,
 * creating any missing directory on the way. getLrc ties these together: it serves lyrics from the
 * cache file when present, and otherwise fetches them through getContent and InputStreamToByte and
 * writes them to that file. The static helpers leave closing the input stream to the caller.
 */
package fm.xiami.curadio.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import fm.xiami.curadio.data.model.IImagable;
import fm.xiami.curadio.data.model.Song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil {
	private Context context;
	static String TMP_SUFFIX = ".tmp";

	public FileUtil(Context c) {
		this.context = c;
	}

	/**
	 * Uses internal cache at ECLAIR_MR1 or below, since Context.getExternalCacheDir only exists
	 * from API 8, and also when external storage is not mounted.
	 */
	public String getCacheDir() {
		File cacheDir = null;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			cacheDir = new File(context.getCacheDir().getAbsolutePath());
		} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(context.getExternalCacheDir().getAbsolutePath());
		} else {
			cacheDir = new File(context.getCacheDir().getAbsolutePath());
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir.getAbsolutePath();
	}

	/**
	 * Each call resolves getCacheDir again, so the root can switch between external and internal
	 * storage if the mount state changes between calls.
	 */
	public String getImgCacheDir() {
		File imgCache = new File(getCacheDir().concat(File.separator).concat("imgs"));
		if (!imgCache.exists()) {
			imgCache.mkdirs();
		}
		return imgCache.getAbsolutePath();
	}

	public String getSongCacheDir() {
		File songCache = new File(getCacheDir().concat(File.separator).concat("songs"));
		if (!songCache.exists()) {
			songCache.mkdirs();
		}
		return songCache.getAbsolutePath();
	}

	public String getLrcCacheDir() {
		File lrcCache = new File(getCacheDir().concat(File.separator).concat(
				"lrcs"));
		if (!lrcCache.exists()) {
			lrcCache.mkdirs();
		}
		return lrcCache.getAbsolutePath();
	}

	/**
	 * Slashes become underscores so the name stays one file inside songs, e.g. "a/b.mp3" gives
	 * ".../songs/a_b.mp3.tmp". It differs from getSongPath only by TMP_SUFFIX.
	 */
	public String getSongTempPath(String songfilename) {
		return getSongCacheDir().concat(File.separator).concat(
				songfilename.replaceAll("/", "_")).concat(TMP_SUFFIX);
	}

	public String getSongPath(String songfilename) {
		return getSongCacheDir().concat(File.separator).concat(
				songfilename.replaceAll("/", "_"));
	}

	/**
	 * Falls back to the remote URL unless the finished file exists; a leftover .tmp file does not
	 * count as downloaded.
	 */
	public String getSongPath(String songurl, String songfilename) {
		String localPath = getSongPath(songfilename);
		if (new File(localPath).exists()) {
			return localPath;
		} else {
			return songurl;
		}
	}

	/**
	 * For example, song_id 42 gives ".../lrcs/lrc_42".
	 */
	public String getLrcPath(int song_id) {
		return getLrcCacheDir().concat(File.separator).concat(
				"lrc_" + song_id);
	}

	public <T extends IImagable> String getImgPath(T i) {
		return getImgCacheDir().concat(File.separator).concat(i.getImageFileName());
	}

	/**
	 * Removes both the finished file and the partial .tmp file; whichever is absent is skipped.
	 */
	public void deleteDownloadSong(Song s) {
		File f = new File(getSongPath(s.getFileName()));
		if (f.exists())
			f.delete();
		File tf = new File(getSongTempPath(s.getFileName()));
		if (tf.exists())
			tf.delete();
	}

	/**
	 * Returns null when the cached file cannot be read, when the fetch yields no stream, or when
	 * writing the cache fails. Bytes are decoded with the platform default charset.
	 */
	public String getLrc(String url, int song_id) {
		String lrc_path = getLrcPath(song_id);
		String lrcString = null;
		if (lrc_path != null) {
			File lrcFile = new File(lrc_path);
			if (lrcFile.exists()) {
				try {
					byte[] lrcByte = readFile(lrc_path);
					lrcString = new String(lrcByte);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("curadio", "FileUtil getImg1"+e.toString());
				}
			} else {
				InputStream is = getContent(url);
				Log.d("curadio", "download lrc url= " + url);
				FileOutputStream output = null;
				try {
					byte[] lrcContent = InputStreamToByte(is);
					// A null stream from getContent gives null content here, and null is returned
					// without creating the cache file, so a later call fetches again.
					if (lrcContent != null) {	
						output = new FileOutputStream(lrc_path);
						output.write(lrcContent);
						lrcString = new String(lrcContent);
						return lrcString;
					}else{
						return null;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return lrcString;
	}

	/**
	 * Strings longer than 4 characters that begin with "http" (so "https" as well) are opened over
	 * HttpURLConnection with a 20000 ms read timeout. Anything else is opened as a local file
	 * path. Failures are printed and give null, and the caller must close the returned stream.
	 */
	public static InputStream getContent(String url) {
		InputStream is = null;
		if (url.length() > 4 && url.substring(0, 4).equals("http")) {
			URL myFileUrl = null;
			try {
				myFileUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.setReadTimeout(1000 * 20);
				conn.connect();
				is = conn.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				is = new FileInputStream(url);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return is;
	}

	/**
	 * Copies one byte at a time until read returns -1, and does not close the input stream. A null
	 * stream gives null rather than an exception, which getLrc relies on.
	 */
	public static byte[] InputStreamToByte(InputStream is) throws IOException {
		if (is != null) {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		    int ch;
		    while ((ch = is.read()) != -1) {
		      bytestream.write(ch);
		    }
		    byte bytes[] = bytestream.toByteArray();
		    bytestream.close();
		    return bytes;  
		}else{
			return null;
		}
	}

	/**
	 * FileOutputStream truncates an existing file at path. Only the output is closed here, even if
	 * a read throws; the input stays open for the caller.
	 */
	public static void saveStreamToFile(InputStream is, String path)
			throws IOException {
		FileOutputStream output = new FileOutputStream(path);
		try {
			int b = 0;
			while ((b = is.read()) > -1) {
				output.write(b);
			}
		} finally {
			output.close();
		}

	}

	/**
	 * The buffer is sized by available() and filled by a single read call. A missing file is
	 * logged and gives null rather than an exception.
	 */
	public static byte[] readFile(String filePath) throws IOException {
		byte[] buffer = null;
		FileInputStream fis = null;
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
			int length = fis.available();
			buffer = new byte[length];
			fis.read(buffer);
		} catch (FileNotFoundException e) {
			Log.e("curadio", e.toString());
	    } catch (IOException e) {
	       	e.printStackTrace();
	    } finally {
	    	if (fis!=null){
	    		fis.close();
	    	}
	    }
		return buffer;
	}

}
