package fm.xiami.curadio.util;

import fm.xiami.curadio.RadioApplication;

public class DownloadSongsUtil {
	public DownloadSongsUtil(RadioApplication app) {}
}
