/*
 * Stand-in for the app's API server (http://www.radio.example/app/unicom/...), which cannot be had
 * here. It is not the real server: a small JDK HttpServer on 127.0.0.1 that keeps its state in
 * memory, seeded from stubs/catalogue.tsv (read relative to the working directory), and computes
 * every answer from that state and the request. The app reaches it through the JVM proxy settings
 * (http.proxyHost/http.proxyPort), so requests arrive with absolute URLs: it routes by path and
 * ignores the host. It also serves the song, cover, lyric and avatar urls it hands out.
 * Billing is a stand-in too: subscribing always fails, so users stay unpaid ("0"); only a test's
 * own call to setProductStatus makes one paid. Start by hand: java -cp target/classes stub.ApiServer [port]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer implements HttpHandler {
	static final String HOST = "http://www.radio.example";
	// 联通号段, the app's own check (PhoneNumberUtil)
	static final Pattern UNICOM = Pattern.compile("^(\\(?\\+86\\)?)?\\s*0?1(3[0-2]|5[56]|8[56])\\d{8}$");
	static final int MAX_DEVICES = 3, BATCH = 10, PAGE = 2, RECENT = 9;
	static final String[] CATEGORIES = {"热门类", "风格类", "星座类", "心情类", "艺人类", "年代类"};

	static class Artist { int id; String name; List<Integer> similar = new ArrayList<Integer>(); }
	static class Song { int id, artist, album, crbt; String albumName, name; String[] lyric; }
	static class Radio { int id, type, object; String category, name, flags; List<Integer> songs = new ArrayList<Integer>(); }
	static class User {
		int uid; String tel, pw, name, status = "0"; byte[] avatar; int crbt;
		List<String> devices = new ArrayList<String>(), recent = new ArrayList<String>();
		Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
	}
	static class Bottle { long gmt; User from; String to, content; Integer song; }

	HttpServer server;
	ExecutorService pool;
	final SecureRandom random = new SecureRandom();
	final Map<String, String> config = new LinkedHashMap<String, String>();
	final Map<Integer, Artist> artists = new LinkedHashMap<Integer, Artist>();
	final Map<Integer, Song> songs = new LinkedHashMap<Integer, Song>();
	final Map<Integer, Radio> radios = new LinkedHashMap<Integer, Radio>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> sms = new HashMap<String, String>(), codes = new HashMap<String, String>();
	final List<Bottle> bottles = new ArrayList<Bottle>();
	final Map<Integer, Integer> radioPlays = new HashMap<Integer, Integer>();
	final Map<String, Integer> batches = new HashMap<String, Integer>();
	int nextUid = 10001;
	long lastGmt;

	// ---- Java API for tests and the harness

	public static ApiServer start(int port) {
		try {
			ApiServer s = new ApiServer();
			s.load(Paths.get("stubs", "catalogue.tsv").toString());
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.server.createContext("/", s);
			s.pool = Executors.newCachedThreadPool();
			s.server.setExecutor(s.pool);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The code (checkcode) or new password (getpwd) last texted to tel, or null. */
	public synchronized String lastSms(String tel) {
		return sms.get(norm(tel));
	}

	public synchronized int addUser(String tel, String pw, String name) {
		if (users.containsKey(norm(tel)))
			throw new IllegalStateException("user exists: " + tel);
		return newUser(norm(tel), pw, name).uid;
	}

	/** The test's own call: the only way a user becomes paid ("1"). */
	public synchronized void setProductStatus(String tel, String status) {
		User u = users.get(norm(tel));
		if (u == null)
			throw new IllegalArgumentException("no user " + tel);
		u.status = status;
	}

	/** The test's own call: changes a value that woconfig answers. */
	public synchronized void setConfig(String key, String value) {
		config.put(key, value);
	}

	public static void main(String[] args) {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Stand-in API server listening on http://127.0.0.1:" + s.getPort()
				+ " (use it as the http proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort() + ")");
	}

	// ---- catalogue

	void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			if (f[0].equals("config")) {
				config.put(f[1], f[2]);
			} else if (f[0].equals("artist")) {
				Artist a = new Artist();
				a.id = Integer.parseInt(f[1]);
				a.name = f[2];
				a.similar = ids(f[3]);
				artists.put(a.id, a);
			} else if (f[0].equals("song")) {
				Song s = new Song();
				s.id = Integer.parseInt(f[1]);
				s.artist = Integer.parseInt(f[2]);
				s.album = Integer.parseInt(f[3]);
				s.albumName = f[4];
				s.name = f[5];
				s.crbt = Integer.parseInt(f[6]);
				s.lyric = f[7].split("\\|");
				songs.put(s.id, s);
			} else if (f[0].equals("radio")) {
				Radio r = new Radio();
				r.id = Integer.parseInt(f[1]);
				r.category = f[2];
				r.name = f[3];
				r.type = Integer.parseInt(f[4]);
				r.object = Integer.parseInt(f[5]);
				r.flags = f[6];
				r.songs = ids(f[7]);
				radios.put(r.id, r);
			}
		}
	}

	static List<Integer> ids(String s) {
		List<Integer> l = new ArrayList<Integer>();
		for (String p : s.split(","))
			if (p.trim().length() > 0)
				l.add(Integer.valueOf(p.trim()));
		return l;
	}

	// ---- HTTP

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0)
						q.put(kv.substring(0, i), kv.substring(i + 1));
				}
			byte[] body = readAll(ex.getRequestBody());
			Object answer;
			synchronized (this) {
				answer = route(path, q, ex.getRequestHeaders().getFirst("Content-Type"), body);
			}
			String type = "application/json; charset=utf-8";
			if (path.endsWith(".png")) type = "image/png";
			else if (path.endsWith(".mp3")) type = "audio/mpeg";
			else if (path.endsWith(".lrc")) type = "text/plain; charset=utf-8";
			byte[] out = answer instanceof byte[] ? (byte[]) answer
					: json(answer == null ? obj("status", "failed", "msg", "not found") : answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", answer == null ? "application/json; charset=utf-8" : type);
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	Object route(String path, Map<String, String> q, String contentType, byte[] body) {
		// the _net/_wap urls it hands out only differ by a /net or /wap prefix
		Matcher m = Pattern.compile("^(/net|/wap)?(/.*)$").matcher(path);
		path = m.matches() ? m.group(2) : path;
		if ((m = Pattern.compile("^/media/(\\d+)\\.mp3$").matcher(path)).matches())
			return songs.containsKey(num(m.group(1))) ? mp3(songs.get(num(m.group(1)))) : null;
		if ((m = Pattern.compile("^/lrc/(\\d+)\\.lrc$").matcher(path)).matches())
			return songs.containsKey(num(m.group(1))) ? lrc(songs.get(num(m.group(1)))) : null;
		if ((m = Pattern.compile("^/img/(\\w+)/(\\d+)_(\\d)\\.png$").matcher(path)).matches())
			return png((m.group(1) + m.group(2)).hashCode(), 8 * num(m.group(3)));
		if ((m = Pattern.compile("^/avatar/(\\d+)\\.png$").matcher(path)).matches()) {
			User u = byUid(num(m.group(1)));
			return u != null && u.avatar != null ? u.avatar : png(("avatar" + m.group(1)).hashCode(), 16);
		}
		if (!path.startsWith("/app/unicom/"))
			return null;
		String ep = path.substring("/app/unicom/".length()).replaceAll("/+$", "");
		User u = auth(q);
		String tel = norm(arg(q, "tel"));

		if (ep.equals("woconfig")) {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String> e : config.entrySet())
				data.put(e.getKey(), e.getValue().matches("-?\\d+") ? Integer.valueOf(e.getValue()) : e.getValue());
			return ok(data);
		}
		if (ep.equals("checkcode")) {
			if (!unicom(arg(q, "tel")))
				return fail("手机号码不是联通号码");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(tel, code);
			sms.put(tel, code);
			// the code itself goes only by "SMS"
			return ok(obj("code", "sent", "tel", tel));
		}
		if (ep.equals("getpwd")) {
			User f = users.get(tel);
			if (f == null)
				return fail("该号码尚未注册");
			if (!useCode(tel, arg(q, "code")))
				return fail("验证码错误");
			f.pw = String.format("%06d", random.nextInt(1000000));
			sms.put(tel, f.pw);
			return ok(obj("tel", tel));
		}
		if (ep.equals("register")) {
			// name is URL-encoded by API.register and again by URLUtil.parseUrl
			String name = dec(arg(q, "name")), pw = arg(q, "pw");
			if (!unicom(arg(q, "tel")))
				return fail("手机号码不是联通号码");
			if (users.containsKey(tel))
				return fail("该号码已注册");
			if (empty(name) || empty(pw))
				return fail("昵称和密码不能为空");
			if (!useCode(tel, arg(q, "code")))
				return fail("验证码错误");
			User n = newUser(tel, pw, name);
			n.devices.add(String.valueOf(arg(q, "device_mark")));
			return ok(profile(n));
		}
		if (ep.equals("login")) {
			if (u == null)
				return fail("手机号码或密码错误");
			String mark = String.valueOf(arg(q, "device_mark"));
			if (!u.devices.contains(mark)) {
				if (u.devices.size() >= MAX_DEVICES) {
					Map<String, Object> r = fail("该帐号已绑定" + u.devices.size() + "台设备，请先解除绑定");
					r.put("bindcount", u.devices.size());
					return r;
				}
				u.devices.add(mark);
			}
			return ok(profile(u));
		}
		if (ep.equals("search-artist")) {
			// key is URL-encoded by API.getSearchResults and again by URLUtil.parseUrl
			String key = dec(arg(q, "key"));
			int page = Math.max(1, num(arg(q, "page")));
			List<Artist> found = new ArrayList<Artist>();
			if (!empty(key))
				for (Artist a : artists.values())
					if (a.name.toLowerCase().contains(key.trim().toLowerCase()))
						found.add(a);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			List<Object> list = new ArrayList<Object>();
			for (Artist a : found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE)))
				list.add(obj("artist_id", a.id, "artist_name", a.name, "artist_logo", url("/img/artist/" + a.id + "_1.png", ""),
						"artist_logo_net", url("/img/artist/" + a.id + "_1.png", "/net"),
						"artist_logo_wap", url("/img/artist/" + a.id + "_1.png", "/wap")));
			if (!list.isEmpty()) {
				data.put("artists", list);
				data.put("page", page);
				data.put("total", found.size());
			}
			return ok(data);
		}
		if (ep.equals("get-song-info")) {
			Song s = songs.get(num(arg(q, "id")));
			return s == null ? fail("歌曲不存在") : ok(song(s, null));
		}
		if (ep.equals("get-linked-radios") || ep.equals("get-recommend-radios")) {
			String flag = ep.equals("get-linked-radios") ? "L" : "R";
			List<Object> list = new ArrayList<Object>();
			for (Radio r : radios.values())
				if (r.flags.contains(flag))
					list.add(radio(r));
			return ok(list);
		}
		if (ep.equals("get-top-radios")) {
			List<Radio> top = new ArrayList<Radio>(radios.values());
			Collections.sort(top, (a, b) -> plays(b) != plays(a) ? plays(b) - plays(a) : a.id - b.id);
			List<Object> list = new ArrayList<Object>();
			for (Radio r : top.subList(0, Math.min(100, top.size())))
				list.add(radio(r));
			return ok(list);
		}
		if (ep.equals("radio-category-list")) {
			List<Object> list = new ArrayList<Object>();
			for (String c : CATEGORIES) {
				List<Object> rs = new ArrayList<Object>();
				for (Radio r : radios.values())
					if (r.category.equals(c))
						rs.add(radio(r));
				list.add(obj("categoryName", c, "radios", rs));
			}
			return ok(list);
		}
		if (ep.equals("radio-songs") || ep.equals("artist-radio-songs") || ep.equals("guess-radio-songs"))
			return radioSongs(ep, q);
		if (ep.equals("getbottles")) {
			// the public list: the latest songs given, newest first
			List<Object> list = new ArrayList<Object>();
			for (int i = bottles.size() - 1; i >= 0 && list.size() < 20; i--) {
				Bottle b = bottles.get(i);
				if (b.song != null)
					list.add(obj("uid", b.from.uid, "name", b.from.name, "telephone", b.from.tel,
							"content", b.content, "song_name", songs.get(b.song).name));
			}
			return ok(list);
		}

		// everything below needs tel and pw
		if (!ep.matches("editprofile|subproduct|unsubproduct|get-recent-radios|giftbottle|receivebottle|store|unstore|playlog|download|setcrbt"))
			return null;
		if (u == null)
			return fail("手机号码或密码错误");
		if (ep.equals("editprofile")) {
			String name = arg(q, "name"), newpw = arg(q, "newpw");
			if (name != null && empty(name) || newpw != null && empty(newpw))
				return fail("昵称和密码不能为空");
			if (name != null)
				u.name = name;
			if (newpw != null)
				u.pw = newpw;
			if (q.containsKey("avatar")) {
				byte[] file = multipartFile(contentType, body);
				if (file == null || file.length == 0)
					return fail("没有收到头像文件");
				u.avatar = file;
			}
			return ok(profile(u));
		}
		if (ep.equals("subproduct"))
			return fail("1".equals(u.status) ? "您已开通业务" : "暂时无法开通业务，请稍后再试");
		if (ep.equals("unsubproduct")) {
			if (!"1".equals(u.status))
				return fail("您尚未开通业务");
			u.status = "4";
			return ok(obj("product_status", u.status));
		}
		if (ep.equals("get-recent-radios")) {
			List<Object> list = new ArrayList<Object>();
			for (String k : u.recent) {
				if (k.equals("p")) {
					list.add(obj("radio_id", 0, "radio_name", "私人电台", "radio_logo", url("/img/radio/0_1.png", ""),
							"radio_logo_net", url("/img/radio/0_1.png", "/net"), "radio_logo_wap", url("/img/radio/0_1.png", "/wap"),
							"object_type", 19, "object_id", u.uid));
				} else if (k.startsWith("a")) {
					Artist a = artists.get(num(k.substring(1)));
					Radio r = artistRadio(a.id);
					list.add(r != null ? radio(r) : obj("radio_id", 0, "radio_name", a.name,
							"radio_logo", url("/img/artist/" + a.id + "_1.png", ""), "radio_logo_net", url("/img/artist/" + a.id + "_1.png", "/net"),
							"radio_logo_wap", url("/img/artist/" + a.id + "_1.png", "/wap"), "object_type", 5, "object_id", a.id));
				} else {
					list.add(radio(radios.get(num(k))));
				}
			}
			return ok(list);
		}
		Song s = songs.get(num(arg(q, ep.equals("setcrbt") ? "sid" : "song_id")));
		if (ep.equals("giftbottle")) {
			// a paid action: needs the service
			if (!"1".equals(u.status))
				return fail("请先开通业务");
			String ftel = arg(q, "ftel"), content = arg(q, "content"), sid = arg(q, "sid");
			if (!unicom(ftel))
				return fail("对方号码不是联通号码");
			if (sid != null && !songs.containsKey(num(sid)))
				return fail("歌曲不存在");
			if (sid == null && empty(content))
				return fail("不能发送空消息");
			Bottle b = new Bottle();
			b.gmt = lastGmt = Math.max(System.currentTimeMillis() / 1000, lastGmt + 1);
			b.from = u;
			b.to = norm(ftel);
			b.content = content == null ? "" : content;
			b.song = sid == null ? null : num(sid);
			bottles.add(b);
			User f = users.get(b.to);
			Map<String, Object> r = obj("status", "ok");
			if (f != null)
				r.put("friends", obj("uid", f.uid, "avatar", avatar(f, ""), "avatar_net", avatar(f, "/net"),
						"avatar_wap", avatar(f, "/wap"), "name", f.name, "telephone", f.tel));
			else
				r.put("default", obj("avatar", avatar(null, ""), "avatar_net", avatar(null, "/net"),
						"avatar_wap", avatar(null, "/wap"), "name", b.to, "telephone", b.to));
			r.put("gmt", b.gmt);
			return r;
		}
		if (ep.equals("receivebottle")) {
			long after = arg(q, "gmt") == null || !arg(q, "gmt").matches("\\d+") ? 0 : Long.parseLong(arg(q, "gmt"));
			List<Object> list = new ArrayList<Object>();
			for (Bottle b : bottles)
				if (b.to.equals(u.tel) && b.gmt > after)
					list.add(obj("uid", b.from.uid, "gmt_create", b.gmt, "name", b.from.name,
							"avatar", avatar(b.from, ""), "avatar_net", avatar(b.from, "/net"), "avatar_wap", avatar(b.from, "/wap"),
							"telephone", b.from.tel, "content", b.content, "song_id", b.song));
			return ok(list);
		}
		if (s == null)
			return fail("歌曲不存在");
		if (ep.equals("store") || ep.equals("unstore")) {
			u.levels.put(s.id, ep.equals("store") ? 1 : -1);
			return ok(obj("song_id", s.id, "song_level", u.levels.get(s.id)));
		}
		if (ep.equals("playlog")) {
			// the song's plays count for every radio that holds it
			for (Radio r : radios.values())
				if (songsOf(r).contains(s))
					radioPlays.put(r.id, plays(r) + 1);
			return ok(obj("song_id", s.id));
		}
		if (ep.equals("download") || ep.equals("setcrbt")) {
			if (!"1".equals(u.status))
				return fail("请先开通业务");
			if (ep.equals("download"))
				return ok(obj("song_file", url("/media/" + s.id + ".mp3", ""), "song_file_net", url("/media/" + s.id + ".mp3", "/net"),
						"song_file_wap", url("/media/" + s.id + ".mp3", "/wap")));
			if (s.crbt == 0)
				return fail("这首歌暂时没有彩铃");
			u.crbt = s.id;
			return ok(obj("crbt", s.crbt));
		}
		return null;
	}

	/** radio-songs, artist-radio-songs, guess-radio-songs: a playlist only for a paid user. */
	Object radioSongs(String ep, Map<String, String> q) {
		User u = ep.equals("guess-radio-songs") ? auth(q) : users.get(norm(arg(q, "tel")));
		if (ep.equals("guess-radio-songs") && u == null)
			return fail("手机号码或密码错误");
		String status = u == null ? "0" : u.status;
		if (!"1".equals(status)) {
			Map<String, Object> r = fail("请先开通业务");
			r.put("sub_status", status);
			return r;
		}
		int id = num(arg(q, "id"));
		List<Song> first = new ArrayList<Song>(), other = new ArrayList<Song>();
		int percent;
		String recent;
		if (ep.equals("radio-songs")) {
			Radio r = radios.get(id);
			if (r == null)
				return fail("电台不存在");
			first = songsOf(r);
			percent = 0;
			recent = String.valueOf(r.id);
		} else if (ep.equals("artist-radio-songs")) {
			Artist a = artists.get(id);
			if (a == null)
				return fail("艺人不存在");
			for (Song s : songs.values())
				if (s.artist == a.id)
					first.add(s);
				else if (a.similar.contains(s.artist))
					other.add(s);
			percent = num(arg(q, "snum"));
			recent = "a" + a.id;
		} else {
			// stored songs, and songs of artists similar to theirs (of any artist when none stored)
			List<Integer> liked = new ArrayList<Integer>();
			for (Song s : songs.values())
				if (level(u, s) > 0) {
					first.add(s);
					for (int a : artists.get(s.artist).similar)
						liked.add(a);
				}
			for (Song s : songs.values())
				if (level(u, s) == 0 && (first.isEmpty() || liked.contains(s.artist)))
					other.add(s);
			percent = first.isEmpty() ? 100 : num(arg(q, "percent"));
			recent = "p";
		}
		percent = Math.max(0, Math.min(100, percent));
		String key = u.uid + ":" + ep + ":" + id;
		int turn = batches.containsKey(key) ? batches.get(key) : 0;
		batches.put(key, turn + 1);
		int nOther = Math.round(BATCH * percent / 100f);
		List<Song> a = cycle(first, BATCH - nOther, turn), b = cycle(other, nOther, turn);
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
			if (i < a.size())
				list.add(playlistSong(a.get(i), u, ep, 1));
			if (i < b.size())
				list.add(playlistSong(b.get(i), u, ep, 0));
		}
		if ("1".equals(arg(q, "log"))) {
			u.recent.remove(recent);
			u.recent.add(0, recent);
			if (u.recent.size() > RECENT)
				u.recent.remove(RECENT);
			Radio r = recent.startsWith("a") ? artistRadio(id) : recent.equals("p") ? null : radios.get(id);
			if (r != null)
				radioPlays.put(r.id, plays(r) + 1);
		}
		Map<String, Object> r = ok(obj("playlist", list));
		r.put("sub_status", status);
		return r;
	}

	Map<String, Object> playlistSong(Song s, User u, String ep, int isStore) {
		Map<String, Object> m = song(s, u);
		if (ep.equals("guess-radio-songs"))
			m.put("is_store", isStore);
		return m;
	}

	static List<Song> cycle(List<Song> from, int n, int turn) {
		List<Song> l = new ArrayList<Song>();
		for (int i = 0; i < Math.min(n, from.size()); i++)
			l.add(from.get((turn * n + i) % from.size()));
		return l;
	}

	List<Song> songsOf(Radio r) {
		List<Song> l = new ArrayList<Song>();
		for (Song s : songs.values())
			if (r.type == 5 ? s.artist == r.object : r.songs.contains(s.id))
				l.add(s);
		return l;
	}

	Radio artistRadio(int artist) {
		for (Radio r : radios.values())
			if (r.type == 5 && r.object == artist)
				return r;
		return null;
	}

	int plays(Radio r) {
		return radioPlays.containsKey(r.id) ? radioPlays.get(r.id) : 0;
	}

	static int level(User u, Song s) {
		return u != null && u.levels.containsKey(s.id) ? u.levels.get(s.id) : 0;
	}

	// ---- accounts

	User newUser(String tel, String pw, String name) {
		User u = new User();
		u.uid = nextUid++;
		u.tel = tel;
		u.pw = pw;
		u.name = name;
		users.put(tel, u);
		return u;
	}

	User auth(Map<String, String> q) {
		User u = users.get(norm(arg(q, "tel")));
		return u != null && u.pw.equals(arg(q, "pw")) ? u : null;
	}

	User byUid(int uid) {
		for (User u : users.values())
			if (u.uid == uid)
				return u;
		return null;
	}

	boolean useCode(String tel, String code) {
		if (code == null || !code.equals(codes.get(tel)))
			return false;
		codes.remove(tel);
		return true;
	}

	static boolean unicom(String tel) {
		return tel != null && UNICOM.matcher(tel).find();
	}

	/** The number's last 11 digits: +86 or 0 prefixes and spaces dropped. */
	static String norm(String tel) {
		String d = tel == null ? "" : tel.replaceAll("\\D", "");
		return d.length() > 11 ? d.substring(d.length() - 11) : d;
	}

	Map<String, Object> profile(User u) {
		return obj("uid", String.valueOf(u.uid), "name", u.name, "telephone", u.tel, "avatar", avatar(u, ""),
				"avatar_net", avatar(u, "/net"), "avatar_wap", avatar(u, "/wap"), "product_status", u.status);
	}

	static String avatar(User u, String via) {
		return url("/avatar/" + (u == null ? 0 : u.uid) + ".png", via);
	}

	// ---- JSON answers

	static String url(String path, String via) {
		return HOST + via + path;
	}

	Map<String, Object> radio(Radio r) {
		String logo = "/img/radio/" + r.id + "_1.png";
		return obj("radio_id", r.id, "radio_name", r.name, "radio_logo", url(logo, ""), "radio_logo_net", url(logo, "/net"),
				"radio_logo_wap", url(logo, "/wap"), "object_type", r.type, "object_id", r.object);
	}

	Map<String, Object> song(Song s, User u) {
		Map<String, Object> m = obj("song_id", s.id, "song_name", s.name, "artist_id", s.artist, "artist_name",
				artists.get(s.artist).name, "album_id", s.album, "album_name", s.albumName, "song_level", level(u, s), "crbt", s.crbt);
		String[][] files = {{"song_location", "/media/" + s.id + ".mp3"}, {"song_logo", "/img/album/" + s.album + "_1.png"},
				{"song_lrc", "/lrc/" + s.id + ".lrc"}, {"artist_logo", "/img/artist/" + s.artist + "_1.png"}};
		for (String[] f : files) {
			m.put(f[0], url(f[1], ""));
			m.put(f[0] + "_net", url(f[1], "/net"));
			m.put(f[0] + "_wap", url(f[1], "/wap"));
		}
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return obj("status", "ok", "data", data);
	}

	static Map<String, Object> fail(String msg) {
		return obj("status", "failed", "msg", msg);
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A tiny JSON writer: maps, lists, strings, numbers, booleans and null. */
	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof List) {
			for (Object e : (List<?>) o)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		sb.append('"');
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	// ---- files it serves

	/** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), their count from the song, and an ID3v1 tag. */
	static byte[] mp3(Song s) {
		int frames = 10 + s.id % 7;
		byte[] b = new byte[frames * 417 + 128];
		for (int f = 0; f < frames; f++) {
			b[f * 417] = (byte) 0xFF;
			b[f * 417 + 1] = (byte) 0xFB;
			b[f * 417 + 2] = (byte) 0x90;
			b[f * 417 + 3] = (byte) 0xC0;
		}
		byte[] tag = ("TAG" + "song " + s.id).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, b, frames * 417, tag.length);
		b[b.length - 1] = (byte) 0xFF;
		return b;
	}

	/** The song's lyric as LRC, a line every five seconds. */
	byte[] lrc(Song s) {
		StringBuilder sb = new StringBuilder();
		sb.append("[ti:").append(s.name).append("]\n[ar:").append(artists.get(s.artist).name)
				.append("]\n[al:").append(s.albumName).append("]\n[00:00.00]").append(s.name).append(" - ")
				.append(artists.get(s.artist).name).append('\n');
		for (int i = 0; i < s.lyric.length; i++)
			sb.append(String.format("[%02d:%02d.00]", (i + 1) * 5 / 60, (i + 1) * 5 % 60)).append(s.lyric[i]).append('\n');
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A size x size PNG of one colour taken from seed. */
	static byte[] png(int seed, int size) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(pixels);
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++)
					z.write(new byte[] {(byte) (seed >> 16), (byte) (seed >> 8), (byte) seed});
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(ihdr);
			h.writeInt(size);
			h.writeInt(size);
			h.write(new byte[] {8, 2, 0, 0, 0});
			chunk(d, "IHDR", ihdr.toByteArray());
			chunk(d, "IDAT", pixels.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** The first file of a multipart/form-data body (Web.uploadFile sends one). */
	static byte[] multipartFile(String contentType, byte[] body) {
		if (contentType == null || !contentType.contains("boundary="))
			return null;
		byte[] end = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (start < 0)
			return null;
		int stop = indexOf(body, end, start + 4);
		return stop < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, stop);
	}

	static int indexOf(byte[] b, byte[] p, int from) {
		outer:
		for (int i = from; i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (b[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- small helpers

	static String arg(Map<String, String> q, String k) {
		return q.get(k) == null ? null : dec(q.get(k));
	}

	static String dec(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
