/*
 * Makes HTTP requests with 20-second connect and read timeouts. getJSONObject parses a response
 * body as a JSON object, and uploadFile posts one file as a multipart form; both get the response
 * through read. Every connection is disconnected in finally, even when reading or parsing throws.
 */
package fm.xiami.curadio.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP请求 返回JSON
 */
public class Web {

	static final int TIMEOUT = 20 * 1000;

	public static JSONObject getJSONObject(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// An error HTTP status makes getInputStream in read throw IOException, so no JSON is
			// parsed for it. A body that is not a JSON object throws JSONException.
			return new JSONObject(read(conn));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 以multipart/form-data上传文件
	 */
	public static void uploadFile(String url, String name, File file) throws IOException {
		// The boundary separates the parts of the body and is built from the clock, so it changes
		// with each upload.
		String boundary = "----curadio" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			out.write(FileUtil.readFile(file.getPath()));
			// The closing boundary ends with an extra "--", which marks the end of the multipart
			// body.
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.close();
			// The response body is read and then dropped. Only its failure matters, as an
			// IOException for an error status.
			read(conn);
		} finally {
			conn.disconnect();
		}
	}

	static String read(HttpURLConnection conn) throws IOException {
		InputStream is = conn.getInputStream();
		try {
			// The whole body is read into memory and always decoded as UTF-8.
			return new String(FileUtil.InputStreamToByte(is), "utf-8");
		} finally {
			is.close();
		}
	}
}
