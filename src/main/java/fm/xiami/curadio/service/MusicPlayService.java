package fm.xiami.curadio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import fm.xiami.curadio.data.model.Song;

import java.util.List;

public class MusicPlayService extends Service {

	@Override
	public IBinder onBind(Intent intent) { return new MusicBinder(); }

	public class MusicBinder extends Binder {
		public void playRadio(int id, String name, int type) {}
		public void stopLoadRadioSongs() {}
		public boolean isRadio() { return true; }
		public int getRadioType() { return 0; }
		public String getRadioName() { return ""; }
		public void changeSimilarty(int similarty) {}
		public List<Song> getSimilarSongs() { return null; }
		public void playNext() {}
		public void playPrev() {}
		public void playPause() {}
		public void pause() {}
		public void seekTo(int ms) {}
		public boolean isPlay() { return false; }
		public int getTimePlay() { return 0; }
		public int getTimeTotal() { return 0; }
		public int getLoadedProgress() { return 0; }
		public Song getPlayingSong() { return null; }
		public Song getNextSong() { return null; }
		public void playDownloaded(List<Song> songs, int position) {}
		public void togglePlayMode() {}
		public int getPlayMode() { return 0; }
		public void downloadSong(Song song) {}
		public void deleteDownloadSong(Context context, Song song) {}
		public int getDownloadProgress() { return 0; }
		public int getDownloadSongId() { return 0; }
		public int getDownloadSongCount() { return 0; }
		public void setRingback(Context context, int songId) {}
		public void sendSong(String tel, String content, Song song) {}
		public void playConversation(Song song, String tel, String name) {}
		public boolean isPlayConversation() { return false; }
		public void stopPlayConversation() {}
		public void stopService() {}
	}
}
