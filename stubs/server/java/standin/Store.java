// Stand-in for the app's server, used on this machine only: the in-memory state (members, posts,
// comments, rooms, messages, reports, blocks, uploads) and the settings read from
// resources/standin-data.json. Everything is public so that a test can arrange a case.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
	public static class Member {
		public String idx, userid, device = "", loginId, password, username, sex, age, location, interest, introduce = "";
		public String profile = "default", status = "0", injung = "0", phone = "", badge = "0", point = "0";
		public String billpageview = "", hiddenpageview = "", susincall = "0", susinvcall = "0", regid = "";
		public boolean chatEntitled = true;
		public long joined;
		public int views;

		public int statusNumber() {
			try {
				return Integer.parseInt(status.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** Withdrawn members have status 99; 70 and over are blocked. */
		public boolean withdrawn() {
			return statusNumber() == 99;
		}

		public boolean live() {
			return statusNumber() < 70;
		}
	}

	public static class Post {
		public String idx, author, title = "", content = "", photo = "", voice = "", voiceTime = "0";
		public boolean text;
		public long time;
		public final List<Comment> comments = new ArrayList<>();
	}

	public static class Comment {
		public String idx, author, content;
		public long time;
	}

	public static class Room {
		public String roomnum, a, b;
		public final Set<String> left = new HashSet<>();
		public final List<Message> messages = new ArrayList<>();
		public long lastActive;
		/** Set by the first message; until then only the member who opened the room lists it. */
		public boolean used;

		public boolean has(String idx) {
			return a.equals(idx) || b.equals(idx);
		}

		public String partner(String idx) {
			return a.equals(idx) ? b : a;
		}
	}

	/** A message sent over HTTP (sendChat) while the partner was not in the room. */
	public static class Message {
		public String from, to, text;
		public long time;
		public boolean delivered, read;
	}

	/** kind: "profile", "chat" or "board". */
	public static class Report {
		public String kind, reporter, target, boardidx = "", roomnum = "", reason;
		public long time;
	}

	public static class Purchase {
		public String useridx, otheridx, item, status, orderid;
		public long time;
	}

	/** A text the stand-in "sent" by SMS; tests read it instead of a phone. */
	public static class Sms {
		public String phone, text;
		public long time;
	}

	public static class Upload {
		public final byte[] bytes;
		public final String type;

		Upload(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}
	}

	// settings from the data file
	public JSONObject data;
	public String packageName, version, storeLink, paymentKey, boardment, boardinfo, roomment, hiddenCallPrefix;
	public boolean apkExist, serviceOpen;
	public JSONArray payItems;
	public final List<String> cus = new ArrayList<>();
	public final List<String> interests = new ArrayList<>();
	public final List<String> bannedWords = new ArrayList<>();
	public JSONObject blockments, freeChat, memberDefaults, pages;
	public int boardQuota;

	// state
	public final Map<String, Member> members = new LinkedHashMap<>();
	public final Map<String, Post> posts = new LinkedHashMap<>();
	public final Map<String, Room> rooms = new LinkedHashMap<>();
	public final List<Report> reports = new ArrayList<>();
	/** "blocker>blocked". */
	public final Set<String> blocks = new HashSet<>();
	public final List<Purchase> purchases = new ArrayList<>();
	public final List<Sms> sentSms = new ArrayList<>();
	/** useridx → {phone, code, expiry millis} of the last verification code sent. */
	public final Map<String, String[]> smsCodes = new LinkedHashMap<>();
	/** insertConnectInfo, appreferrer and bank-transfer requests, as received. */
	public final List<JSONObject> log = new ArrayList<>();
	/** Actions answered with an empty body, as a server that fails them does. */
	public final Set<String> emptyReplies = new HashSet<>();
	/** path under IMAGE_URL ("upload/user/000001.jpeg", "img_board_thum/…") → the file. */
	public final Map<String, Upload> files = new LinkedHashMap<>();
	/** Set by the server: delivers waiting messages of a room to partners connected by socket. */
	public volatile java.util.function.Consumer<String> onMessage = room -> { };

	private int nextMember = 1, nextPost = 1, nextComment = 1, nextRoom = 1, nextFile = 1;

	public static String pad(long n) {
		return String.format("%06d", n);
	}

	public static Store load() throws Exception {
		Store s = new Store();
		s.read(new JSONObject(readData()));
		return s;
	}

	private static String readData() throws Exception {
		String path = System.getProperty("ezchat.data");
		if (path != null) return Files.readString(new File(path).toPath());
		try (InputStream in = Store.class.getResourceAsStream("/standin-data.json")) {
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toString(StandardCharsets.UTF_8);
			}
		}
		return Files.readString(new File("stubs/server/resources/standin-data.json").toPath());
	}

	private void read(JSONObject d) throws Exception {
		data = d;
		packageName = d.optString("packagename");
		apkExist = d.optBoolean("apkexist", true);
		serviceOpen = d.optBoolean("serviceopen", true);
		version = d.optString("version", "1.0");
		storeLink = d.optString("packagemovepage");
		paymentKey = d.optString("paymentkey");
		payItems = d.optJSONArray("payitems") == null ? new JSONArray() : d.getJSONArray("payitems");
		addAll(cus, d.optJSONArray("cus"));
		addAll(interests, d.optJSONArray("interests"));
		addAll(bannedWords, d.optJSONArray("bannedwords"));
		blockments = obj(d, "blockments");
		freeChat = obj(d, "freechat");
		memberDefaults = obj(d, "newmember");
		pages = obj(d, "pages");
		boardment = d.optString("boardment");
		boardinfo = d.optString("boardinfo");
		roomment = d.optString("roomment");
		boardQuota = d.optInt("boardquota", 0);
		hiddenCallPrefix = d.optString("hiddencallprefix");

		// Seeds get times in the past, in file order, so that they come before any list's indata.
		JSONArray ms = d.optJSONArray("members"), ps = d.optJSONArray("posts");
		int seeds = (ms == null ? 0 : ms.length()) + (ps == null ? 0 : ps.length());
		long t = System.currentTimeMillis() - (seeds + 1) * 600_000L;
		Map<String, String> byLogin = new LinkedHashMap<>();
		for (int i = 0; ms != null && i < ms.length(); i++) {
			JSONObject j = ms.getJSONObject(i);
			Member m = newMember(j.getString("loginid"), j.getString("password"), j.getString("username"), j.getString("sex"),
					j.getString("age"), j.optString("location"), j.optString("interest"), j.optString("introduce"), "");
			m.status = j.optString("status", "0");
			m.injung = j.optString("injung", "0");
			m.phone = j.optString("phone");
			m.badge = j.optString("badge", "0");
			m.joined = t += 600_000L;
			byLogin.put(m.loginId, m.idx);
		}
		for (int i = 0; ps != null && i < ps.length(); i++) {
			JSONObject j = ps.getJSONObject(i);
			Post p = addPost(byLogin.get(j.getString("by")), j.optString("board").equals("text"), j.optString("title"), j.getString("content"), "", "", "0");
			p.time = t += 600_000L;
			JSONArray cs = j.optJSONArray("comments");
			for (int k = 0; cs != null && k < cs.length(); k++) {
				addComment(p, byLogin.get(cs.getJSONObject(k).getString("by")), cs.getJSONObject(k).getString("text")).time = p.time + k + 1;
			}
		}
	}

	private static JSONObject obj(JSONObject d, String key) {
		return d.optJSONObject(key) == null ? new JSONObject() : d.optJSONObject(key);
	}

	private static void addAll(List<String> to, JSONArray from) {
		for (int i = 0; from != null && i < from.length(); i++) to.add(from.optString(i));
	}

	// ---- helpers for actions and tests

	public Member member(String idx) {
		return idx == null ? null : members.get(idx);
	}

	public Member byLogin(String loginId) {
		for (Member m : members.values()) if (m.loginId.equals(loginId)) return m;
		return null;
	}

	public Member newMember(String loginId, String password, String username, String sex, String birthYear,
			String location, String interest, String introduce, String device) {
		Member m = new Member();
		m.idx = pad(nextMember++);
		m.loginId = loginId;
		m.password = password;
		m.username = username;
		m.sex = sex;
		m.age = birthYear;
		m.location = location;
		m.interest = interest;
		m.introduce = introduce;
		m.device = device;
		boolean taken = false;
		for (Member o : members.values()) taken |= o.userid.equals(device);
		m.userid = device.isEmpty() ? "m" + m.idx : taken ? device + "_" + m.idx : device;
		m.billpageview = memberDefaults.optString("billpageview");
		m.hiddenpageview = memberDefaults.optString("hiddenpageview");
		m.badge = memberDefaults.optString("badge", "0");
		m.chatEntitled = memberDefaults.optBoolean("chatentitled", true);
		m.joined = System.currentTimeMillis();
		members.put(m.idx, m);
		return m;
	}

	public Post addPost(String author, boolean text, String title, String content, String photo, String voice, String voiceTime) {
		Post p = new Post();
		p.idx = pad(nextPost++);
		p.author = author;
		p.text = text;
		p.title = title;
		p.content = content;
		p.photo = photo;
		p.voice = voice;
		p.voiceTime = voiceTime;
		p.time = System.currentTimeMillis();
		posts.put(p.idx, p);
		return p;
	}

	public Comment addComment(Post p, String author, String content) {
		Comment c = new Comment();
		c.idx = pad(nextComment++);
		c.author = author;
		c.content = content;
		c.time = System.currentTimeMillis();
		p.comments.add(c);
		return c;
	}

	/** The one room of a pair, made on first use. */
	public Room roomFor(String from, String to) {
		for (Room r : rooms.values()) if (r.has(from) && r.has(to)) return r;
		Room r = new Room();
		r.roomnum = pad(nextRoom++);
		r.a = from;
		r.b = to;
		r.lastActive = System.currentTimeMillis();
		rooms.put(r.roomnum, r);
		return r;
	}

	/** The pay item with this product id, or null. */
	public JSONObject payItem(String id) {
		for (int i = 0; i < payItems.length(); i++) {
			JSONObject item = payItems.optJSONObject(i);
			if (item != null && item.optString("item").equals(id)) return item;
		}
		return null;
	}

	public boolean blocked(String x, String y) {
		return blocks.contains(x + ">" + y) || blocks.contains(y + ">" + x);
	}

	public boolean reported(String reporter, String target) {
		for (Report r : reports) if (!r.kind.equals("board") && r.reporter.equals(reporter) && r.target.equals(target)) return true;
		return false;
	}

	public boolean postReported(String reporter, String boardidx) {
		for (Report r : reports) if (r.kind.equals("board") && r.reporter.equals(reporter) && r.boardidx.equals(boardidx)) return true;
		return false;
	}

	/** Whether the viewer (maybe a guest, "") sees the other member's profile, posts and comments. */
	public boolean visible(String viewer, String other) {
		Member o = member(other);
		return o != null && o.live() && !blocked(viewer, other) && !reported(viewer, other);
	}

	/** Posts and comments written since local midnight, for the daily quota. */
	public int writtenToday(String idx) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long since = c.getTimeInMillis();
		int n = 0;
		for (Post p : posts.values()) {
			if (p.author.equals(idx) && p.time >= since) n++;
			for (Comment k : p.comments) if (k.author.equals(idx) && k.time >= since) n++;
		}
		return n;
	}

	/** Keeps an upload and returns its path under IMAGE_URL, e.g. "upload/user/000003.jpeg". */
	public String putFile(String dir, String ext, byte[] bytes, String type) {
		String path = dir + "/" + pad(nextFile++) + "." + ext;
		files.put(path, new Upload(bytes, type));
		return path;
	}
}
