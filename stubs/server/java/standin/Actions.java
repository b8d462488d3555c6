// Stand-in for the app's server, used on this machine only: answers the JSON actions that
// http/HttpRequestResponse posts to BASE_URL, working on the in-memory Store. The rules follow the
// callers (see the notes, sections D and E): ids are zero-padded strings, "age" is a birth year,
// "success" is a lower-case "ok" when things went well.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * handle keeps the request in q, then, holding the Store's lock, chooses a private method by
 * "action". Each method reads fields through f, where a missing field gives "", checks and changes
 * members, rooms, posts and reports in Store, and builds its reply with o, ok or no. Actions
 * listed in emptyReplies get an empty body, and unknown ones get "fail". The private methods
 * depend on q, so they only work when called from handle. url and ref turn stored paths into URLs
 * under base and back again.
 */
final class Actions {
	static final int MEMBER_PAGE = 20, PHOTO_PAGE = 15, TEXT_PAGE = 20;
	static final String OUT_MARKER = "@#outchatroom@#";
	private static final Pattern LOGIN_ID = Pattern.compile("[a-z0-9]{5,30}");
	private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9@#$%]+");
	private static final Pattern CELLPHONE = Pattern.compile("01[016789]\\d{7,8}");
	private static final Pattern OWN_URL = Pattern.compile("^https?://[^/]+/([^?&]*)");
	private static final Random RANDOM = new Random();

	private final Store s;
	/** IMAGE_URL as the client reached us, e.g. "http://127.0.0.1:18080/". */
	private final String base;
	private JSONObject q;

	Actions(Store s, String base) {
		this.s = s;
		this.base = base;
	}

	/** The reply body before URL-encoding; getPaymentKey and getCusList go out raw (see StandInServer). */
	String handle(JSONObject request) throws Exception {
		q = request;
		synchronized (s) {
			if (s.emptyReplies.contains(q.optString("action"))) return "";
			switch (q.optString("action")) {
				// ---- launch, billing, terms
				case "getAPKExist": return o(s.apkExist ? "ok" : "no").put("packagename", s.packageName).toString();
				case "getAPKVersion": return o(s.serviceOpen ? "ok" : "no").put("version", s.version).toString();
				case "getAPKExistNew": return o(s.storeLink.isEmpty() ? "no" : "ok").put("packagemovepage", s.storeLink).toString();
				case "appreferrer":
				case "insertConnectInfo": s.log.add(q); return ok();
				case "GETBILLITEM": return s.payItems.length() == 0 ? no() : o("ok").put("itemlist", s.payItems).toString();
				case "getPaymentKey": return o(s.paymentKey.isEmpty() ? "no" : "ok").put("paymentkey", s.paymentKey).toString();
				case "inappStatusOne": return purchase();
				case "getCusList": return cusList();
				case "getBlackment": return blockment();
				case "getInterest": return interests();
				// ---- account
				case "pnumToMember": return pnumToMember();
				case "LoginUserCheck": return login();
				case "getNickcheck": return f("username").trim().length() < 3 || f("username").trim().length() > 10 ? o("U").toString()
						: nickAvailable(f("username").trim(), null) ? ok() : no();
				case "getUseridcheck": return LOGIN_ID.matcher(f("userloginid")).matches() && s.byLogin(f("userloginid")) == null ? ok() : no();
				case "signUpUser": return signUp();
				case "smsnumbersend": return smsSend();
				case "smsnumberok": return smsOk();
				case "findUserId": return findId();
				case "findUserpass": return findPassword();
				case "getMemberInfo": return memberInfo();
				case "updateProfile": return updateProfile();
				case "updateRegId": return updateRegId();
				case "signOutUser": return signOut();
				// ---- members and chat
				case "getMemberList": return memberList();
				case "sendProfile": return sendProfile();
				case "profilereport": return report("profile");
				case "Chatreport": return report("chat");
				case "blackChat": return block();
				case "getChatRoom": return chatRooms();
				case "createChat": return createChat();
				case "deleteChat": return deleteChat();
				case "getchatFreeCount": return freeChatCount();
				case "getchatroomment": return roomment();
				case "updateChatRead": return chatRead();
				case "sendChat": return sendChat();
				case "hiddenCallnumber": return hiddenCallNumber();
				// ---- boards
				case "getBoardlist": return boardList(false, PHOTO_PAGE);
				case "getBoardlist1": return boardList(true, TEXT_PAGE);
				case "getBoardview": return boardView();
				case "getboardment": return s.boardment.isEmpty() ? "0" : o("ok").put("boardment", s.boardment).toString();
				case "boardinfo": return s.boardinfo.isEmpty() ? no() : o("ok").put("boardinfo", s.boardinfo).toString();
				case "checkWord": return checkWord();
				case "insertBoard": return insertBoard(false);
				case "insertBoard1": return insertBoard(true);
				case "editBoard": return editBoard();
				case "delBoard": return deleteBoard(false);
				case "delBoard1": return deleteBoard(true);
				case "insertBoardCommnet": return insertComment();
				case "boardreport": return boardReport();
				default:
					System.err.println("stand-in: unknown action " + q.optString("action"));
					return o("fail").put("resultmsg", "unknown action").toString();
			}
		}
	}

	// ---------------------------------------------------------------- launch, billing, terms

	private String purchase() throws Exception {
		Store.Member m = s.member(f("useridx"));
		JSONObject item = s.payItem(f("item").isEmpty() ? f("productid") : f("item"));
		if (m == null || m.withdrawn() || item == null) return no();
		for (Store.Purchase p : s.purchases) {
			if (!f("orderid").isEmpty() && p.orderid.equals(f("orderid"))) return ok();
		}
		Store.Purchase p = new Store.Purchase();
		p.useridx = m.idx;
		p.otheridx = f("otheridx");
		p.item = item.optString("item");
		p.status = item.optString("status");
		p.orderid = f("orderid");
		p.time = System.currentTimeMillis();
		s.purchases.add(p);
		m.status = p.status;
		m.chatEntitled = true;
		return ok();
	}

	/** Each text is URL-encoded once more: the caller decodes the field itself. */
	private String cusList() throws Exception {
		JSONObject r = o(s.cus.isEmpty() ? "no" : "ok");
		for (int i = 0; i < 4; i++) {
			r.put("cus" + (i + 1), URLEncoder.encode(i < s.cus.size() ? s.cus.get(i) : "", StandardCharsets.UTF_8));
		}
		return r.toString();
	}

	private String blockment() throws Exception {
		String text = s.blockments.optString(f("stats"));
		int status = number(f("stats"), 0);
		if (text.isEmpty() && status >= 70) text = s.blockments.optString("default");
		return text.isEmpty() ? no() : o("ok").put("blockment", text).toString();
	}

	private String interests() throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < s.interests.size(); i++) {
			list.put(new JSONObject().put("idx", String.format("%02d", i + 1)).put("interestment", s.interests.get(i)));
		}
		return o("ok").put("itemlist", list).toString();
	}

	// ---------------------------------------------------------------- account

	private String pnumToMember() throws Exception {
		Store.Member m = f("userloginid").isEmpty() ? null : s.byLogin(f("userloginid"));
		return m == null || m.withdrawn() ? no() : loginReply(m);
	}

	private String login() throws Exception {
		Store.Member m = s.byLogin(f("userloginid"));
		if (m == null) return no();
		if (m.withdrawn()) return o("userout").toString();
		if (!m.live()) return o("black").toString();
		if (!m.password.equals(f("userloginpass"))) return o("passerror").toString();
		if (!f("userid").isEmpty()) m.device = f("userid");
		return loginReply(m);
	}

	private String loginReply(Store.Member m) throws Exception {
		return o("ok").put("useridx", m.idx).put("userid", m.userid).put("username", m.username)
				.put("userloginid", m.loginId).put("status", m.status).put("sex", m.sex).put("location", m.location)
				.put("badge", m.badge).put("age", m.age).put("profile", url(m.profile)).put("introduce", m.introduce)
				.put("interestment", m.interest).put("billpageview", m.billpageview)
				.put("hiddenpageview", m.hiddenpageview).put("injung", m.injung).toString();
	}

	private boolean nickAvailable(String name, String self) {
		if (name.length() < 3 || name.length() > 10) return false;
		for (Store.Member m : s.members.values()) {
			if (m.username.equals(name) && !m.withdrawn() && !m.idx.equals(self)) return false;
		}
		return true;
	}

	private String signUp() throws Exception {
		String device = f("userid");
		for (Store.Member m : s.members.values()) {
			if (!device.isEmpty() && m.device.equals(device) && !m.live()) {
				return o(m.withdrawn() ? "userout" : "black").put("status", m.status).toString();
			}
		}
		String login = f("userloginid"), name = f("username").trim(), year = f("age"), sex = f("usersex");
		boolean valid = LOGIN_ID.matcher(login).matches() && s.byLogin(login) == null && nickAvailable(name, null)
				&& PASSWORD.matcher(f("userloginpass")).matches() && (sex.equals("M") || sex.equals("F"))
				&& year.matches("\\d{4}") && thisYear() - Integer.parseInt(year) + 1 >= 19;
		if (!valid) return o("2").toString();
		s.newMember(login, f("userloginpass"), name, sex, year, f("city"), f("interestment"), f("userintroduce").trim(), device);
		return ok();
	}

	private String smsSend() throws Exception {
		Store.Member m = s.member(f("useridx"));
		String phone = digits(f("inphonenumber"));
		if (m == null || !m.live() || !CELLPHONE.matcher(phone).matches()) return o("fail").toString();
		String code = String.format("%04d", RANDOM.nextInt(10000));
		s.smsCodes.put(m.idx, new String[] {phone, code, String.valueOf(System.currentTimeMillis() + 180_000)});
		sms(phone, "[이지챗] 인증번호 [" + code + "]를 입력해 주세요.");
		return o("ok").put("insmsnumber", code).toString();
	}

	private String smsOk() throws Exception {
		Store.Member m = s.member(f("useridx"));
		String[] sent = m == null ? null : s.smsCodes.get(m.idx);
		if (sent == null || !sent[0].equals(digits(f("inphonenumber"))) || !sent[1].equals(f("insmsnumber"))
				|| System.currentTimeMillis() > Long.parseLong(sent[2])) {
			return o("fail").toString();
		}
		s.smsCodes.remove(m.idx);
		m.phone = sent[0];
		m.injung = "1";
		return ok();
	}

	private String findId() throws Exception {
		String phone = digits(f("userphone"));
		if (phone.isEmpty()) return o("userphoneno").toString();
		if (!CELLPHONE.matcher(phone).matches()) return o("notnum").toString();
		List<String> ids = new ArrayList<>();
		for (Store.Member m : s.members.values()) {
			if (!m.withdrawn() && m.injung.equals("1") && m.phone.equals(phone)) ids.add(m.loginId);
		}
		if (ids.isEmpty()) return o("notuser").toString();
		sms(phone, "[이지챗] 가입하신 아이디: " + String.join(", ", ids));
		return ok();
	}

	private String findPassword() throws Exception {
		String phone = digits(f("userphone"));
		if (!CELLPHONE.matcher(phone).matches()) return o("notnum").toString();
		Store.Member m = s.byLogin(f("userloginid"));
		if (m == null || m.withdrawn()) return o("notuser").toString();
		if (!m.injung.equals("1") || m.phone.isEmpty()) return o("userphoneno").toString();
		if (!m.phone.equals(phone)) return o("notuser").toString();
		sms(phone, "[이지챗] " + m.loginId + " 회원님의 비밀번호: " + m.password);
		return ok();
	}

	private void sms(String phone, String text) {
		Store.Sms sms = new Store.Sms();
		sms.phone = phone;
		sms.text = text;
		sms.time = System.currentTimeMillis();
		s.sentSms.add(sms);
	}

	private String memberInfo() throws Exception {
		Store.Member m = s.member(f("useridx"));
		if (m == null || m.withdrawn()) return no();
		return o("ok").put("useridx", m.idx).put("userid", m.userid).put("username", m.username)
				.put("profile", url(m.profile)).put("sex", m.sex).put("introduce", m.introduce)
				.put("interestment", m.interest).put("status", m.status).put("location", m.location).put("age", m.age)
				.put("badge", m.badge).put("injung", m.injung).put("pointcheck", m.point).put("susincall", m.susincall)
				.put("susinvcall", m.susinvcall).toString();
	}

	private String updateProfile() throws Exception {
		Store.Member m = s.member(f("useridx"));
		String name = f("username").trim();
		// A member keeps the name they have; a new one must be free and fit the app's length rule.
		if (m == null || m.withdrawn() || !name.equals(m.username) && !nickAvailable(name, m.idx)) return o("fail").toString();
		if (q.has("userloginpass") && !PASSWORD.matcher(f("userloginpass")).matches()) return o("fail").toString();
		m.username = name;
		m.introduce = f("introduce").trim();
		m.location = f("city");
		m.interest = f("interestment");
		m.susincall = f("susincall").equals("1") ? "1" : "0";
		m.susinvcall = f("susinvcall").equals("1") ? "1" : "0";
		m.profile = f("profile").trim().isEmpty() ? "default" : ref(f("profile"));
		if (q.has("userloginpass")) m.password = f("userloginpass");
		return ok();
	}

	private String updateRegId() throws Exception {
		Store.Member m = s.member(f("useridx"));
		if (m == null) return no();
		m.regid = f("regid");
		return ok();
	}

	/** signOutUser sends the member's idx under "userid". */
	private String signOut() throws Exception {
		Store.Member m = s.member(f("userid"));
		if (m == null || m.withdrawn()) return no();
		m.status = "99";
		for (Store.Room r : s.rooms.values()) if (r.has(m.idx)) r.left.add(m.idx);
		return ok();
	}

	// ---------------------------------------------------------------- members and chat

	/** Opposite sex of "sex" (both for a guest), filtered, 20 a page, frozen at "indata". */
	private String memberList() throws Exception {
		String viewer = f("useridx"), sex = f("sex");
		String want = sex.equals("M") ? "F" : sex.equals("F") ? "M" : "";
		int decade = number(f("age"), 0), position = number(f("interestment"), 0);
		String interest = position >= 1 && position <= s.interests.size() ? s.interests.get(position - 1) : null;
		String area = f("searcharea").isEmpty() || f("searcharea").equals("지역") ? null : f("searcharea");
		String photo = f("searchphoto");
		long cut = cutoff(f("indata"));
		List<Store.Member> list = new ArrayList<>();
		for (Store.Member m : s.members.values()) {
			if (m.idx.equals(viewer) || m.joined >= cut || !s.visible(viewer, m.idx)) continue;
			if (!want.isEmpty() && !m.sex.equals(want)) continue;
			if (decade > 0 && (thisYear() - number(m.age, 0) + 1) / 10 * 10 != decade) continue;
			if (interest != null && !interest.equals(m.interest)) continue;
			if (area != null && !area.equals(m.location)) continue;
			boolean hasPhoto = !m.profile.equals("default");
			if (photo.equals("1") && !hasPhoto || photo.equals("0") && hasPhoto) continue;
			list.add(m);
		}
		Comparator<Store.Member> newest = Comparator.comparingLong((Store.Member m) -> m.joined).thenComparing(m -> m.idx).reversed();
		list.sort("best".equals(q.optString("listgubun")) ? Comparator.comparingInt((Store.Member m) -> -m.views).thenComparing(newest) : newest);
		int page = number(f("page"), 1);
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * MEMBER_PAGE; i >= 0 && i < Math.min(list.size(), page * MEMBER_PAGE); i++) {
			Store.Member m = list.get(i);
			items.put(new JSONObject().put("no", Store.pad(i + 1)).put("useridx", m.idx).put("profile", url(m.profile))
					.put("username", m.username).put("sex", m.sex).put("introduce", m.introduce).put("location", m.location)
					.put("interestment", m.interest).put("status", m.status).put("age", m.age).put("pointcheck", m.point)
					.put("badge", m.badge).put("injung", m.injung));
		}
		return o("ok").put("itemlist", items).toString();
	}

	private String sendProfile() throws Exception {
		Store.Member me = s.member(f("useridx")), other = s.member(f("otheridx"));
		if (me == null || other == null || me == other) return no();
		other.views++;
		return ok();
	}

	/** profilereport and Chatreport; a reported member leaves the reporter's lists and rooms. */
	private String report(String kind) throws Exception {
		Store.Member me = s.member(f("useridx")), other = s.member(f("otheridx"));
		if (me == null || other == null || me == other || !me.live()) return no();
		Store.Report r = new Store.Report();
		r.kind = kind;
		r.reporter = me.idx;
		r.target = other.idx;
		r.roomnum = f("roomnum");
		r.reason = f("singoment");
		r.time = System.currentTimeMillis();
		s.reports.add(r);
		leaveRooms(me.idx, other.idx);
		return ok();
	}

	private String block() throws Exception {
		Store.Member me = s.member(f("useridx")), other = s.member(f("otheridx"));
		if (me == null || other == null || me == other) return no();
		s.blocks.add(me.idx + ">" + other.idx);
		leaveRooms(me.idx, other.idx);
		return ok();
	}

	private void leaveRooms(String me, String other) {
		for (Store.Room r : s.rooms.values()) if (r.has(me) && r.has(other)) r.left.add(me);
	}

	private String chatRooms() throws Exception {
		String me = f("useridx");
		List<Store.Room> list = new ArrayList<>();
		for (Store.Room r : s.rooms.values()) {
			String other = r.partner(me);
			if (r.has(me) && !r.left.contains(me) && (r.used || r.a.equals(me)) && !s.blocked(me, other) && !s.reported(me, other)) list.add(r);
		}
		if (s.member(me) == null || list.isEmpty()) return no();
		list.sort(Comparator.comparingLong((Store.Room r) -> -r.lastActive).thenComparing(r -> r.roomnum));
		JSONArray items = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			Store.Room r = list.get(i);
			// A withdrawn member's side is empty, which the list answers with "채팅을 할 수 없습니다."
			items.put(new JSONObject().put("no", Store.pad(i + 1)).put("roomnum", r.roomnum)
					.put("useridx", present(r.a) ? r.a : "").put("otheridx", present(r.b) ? r.b : "")
					.put("username", name(r.a)).put("othername", name(r.b)));
		}
		return o("ok").put("itemlist", items).toString();
	}

	private boolean present(String idx) {
		return s.member(idx) != null && !s.member(idx).withdrawn();
	}

	private String name(String idx) {
		return s.member(idx) == null ? "" : s.member(idx).username;
	}

	/**
	 * The same room for a pair every time; "black" after a block, "no" when not entitled to chat.
	 * A withdrawn partner is left to the chat screen, whose getMemberInfo tells the user.
	 */
	private String createChat() throws Exception {
		Store.Member me = s.member(f("useridx")), other = s.member(f("otheridx"));
		if (me == null || other == null || me == other || !me.live() || !other.live() && !other.withdrawn() || me.sex.equals(other.sex)) return o("fail").toString();
		if (s.blocked(me.idx, other.idx)) return o("black").toString();
		if (!me.chatEntitled && !me.status.equals("1")) return no();
		Store.Room r = s.roomFor(me.idx, other.idx);
		r.left.remove(me.idx);
		return o("ok").put("roomnum", r.roomnum).toString();
	}

	private String deleteChat() throws Exception {
		Store.Room r = s.rooms.get(f("roomnum"));
		String me = f("useridx");
		if (r == null || !r.has(me)) return no();
		r.left.add(me);
		for (Store.Message m : r.messages) if (m.to.equals(me)) m.delivered = true;
		return ok();
	}

	private String freeChatCount() throws Exception {
		if (s.member(f("useridx")) == null) return no();
		String count = s.freeChat.optString(f("sex"), s.freeChat.optString("M", "3"));
		return o("ok").put("chatcount", count).toString();
	}

	private String roomment() throws Exception {
		Store.Room r = s.rooms.get(f("roomnum"));
		if (s.roomment.isEmpty() || r == null || !r.has(f("useridx"))) return no();
		return o("ok").put("roomment", s.roomment).toString();
	}

	private String chatRead() throws Exception {
		Store.Room r = s.rooms.get(f("roomnum"));
		if (r == null || !r.has(f("useridx"))) return no();
		for (Store.Message m : r.messages) if (m.to.equals(f("useridx"))) m.read = true;
		return ok();
	}

	/** Kept for the partner, who gets it as "receive" when next in the room (SocketRelay). */
	private String sendChat() throws Exception {
		Store.Room r = s.rooms.get(f("roomnum"));
		String me = f("useridx"), other = f("otheridx");
		Store.Member partner = s.member(other);
		if (r == null || !r.has(me) || !r.partner(me).equals(other) || r.left.contains(me) || partner == null
				|| !partner.live() || s.blocked(me, other)) {
			return o("fail").toString();
		}
		Store.Message m = new Store.Message();
		m.from = me;
		m.to = other;
		m.text = f("message");
		m.time = System.currentTimeMillis();
		r.messages.add(m);
		r.lastActive = m.time;
		r.used = true;
		if (!m.text.equals(OUT_MARKER)) r.left.remove(other);
		s.onMessage.accept(r.roomnum);
		return ok();
	}

	/** Plain text: the callee's verified number behind the hiding prefix, or "ERROR". */
	private String hiddenCallNumber() {
		Store.Member me = s.member(f("useridx")), callee = s.member(f("otheridx"));
		Store.Room r = s.rooms.get(f("roomnum"));
		if (me == null || callee == null || !callee.live() || r == null || !r.has(me.idx) || !r.has(callee.idx)
				|| s.blocked(me.idx, callee.idx) || callee.susincall.equals("1") || !callee.injung.equals("1") || callee.phone.isEmpty()) {
			return "ERROR";
		}
		return s.hiddenCallPrefix + callee.phone;
	}

	// ---------------------------------------------------------------- boards

	/** Newest first, frozen at "indata"; photo board 15 a page, text board 20. */
	private String boardList(boolean text, int size) throws Exception {
		String viewer = f("useridx");
		long cut = cutoff(f("indata"));
		List<Store.Post> list = new ArrayList<>();
		for (Store.Post p : s.posts.values()) {
			if (p.text == text && p.time < cut && s.visible(viewer, p.author) && !s.postReported(viewer, p.idx)) list.add(p);
		}
		list.sort(Comparator.comparingLong((Store.Post p) -> p.time).thenComparing(p -> p.idx).reversed());
		int page = number(f("page"), 1);
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * size; i >= 0 && i < Math.min(list.size(), page * size); i++) {
			Store.Post p = list.get(i);
			Store.Member a = s.member(p.author);
			int comments = 0;
			for (Store.Comment c : p.comments) if (s.visible(viewer, c.author)) comments++;
			items.put(new JSONObject().put("no", Store.pad(i + 1)).put("boardidx", p.idx).put("buseridx", p.author)
					.put("busername", a.username).put("sex", a.sex).put("age", a.age).put("btitle", p.title)
					.put("bcontent", p.content).put("bfile1", url(p.photo))
					.put("bfile2", p.voice.isEmpty() ? "" : url(p.voice) + "?v=1&time=" + p.voiceTime)
					.put("time", p.voiceTime).put("dt", date(p.time)).put("bComment", String.valueOf(comments)));
		}
		return o("ok").put("itemlist", items).toString();
	}

	private String boardView() throws Exception {
		Store.Post p = s.posts.get(f("boardidx"));
		String viewer = f("useridx");
		if (p == null || !s.visible(viewer, p.author)) return no();
		JSONArray items = new JSONArray();
		for (Store.Comment c : p.comments) {
			if (!s.visible(viewer, c.author)) continue;
			Store.Member a = s.member(c.author);
			items.put(new JSONObject().put("no", c.idx).put("buseridx", a.idx).put("busername", a.username)
					.put("sex", a.sex).put("profile", url(a.profile)).put("bcontent", c.content).put("dt", date(c.time)));
		}
		return o("ok").put("itemlist", items).toString();
	}

	private String checkWord() throws Exception {
		String content = f("content").trim();
		if (content.isEmpty() || s.member(f("useridx")) == null) return o("error").toString();
		return banned(content) ? no() : ok();
	}

	private boolean banned(String text) {
		for (String w : s.bannedWords) if (!w.isEmpty() && text.toLowerCase().contains(w.toLowerCase())) return true;
		return false;
	}

	/** Over the daily quota (members who are not VIP) → "over", which opens the purchase page. */
	private String overQuota(Store.Member m) throws Exception {
		if (s.boardQuota > 0 && !m.status.equals("1") && s.writtenToday(m.idx) >= s.boardQuota) {
			return o("over").put("resultmsg", "boardinserover").toString();
		}
		return null;
	}

	private String insertBoard(boolean text) throws Exception {
		Store.Member m = s.member(f("useridx"));
		String title = f("btitle").trim(), content = f("bcontent").trim();
		if (m == null || !m.live() || content.isEmpty() || !text && title.isEmpty() || text && content.length() > 200
				|| banned(title + " " + content)) {
			return o("fail").toString();
		}
		String over = overQuota(m);
		if (over != null) return over;
		Store.Post p = s.addPost(m.idx, text, text ? "" : title, content, text ? "" : ref(f("bFile1")), ref(f("bFile2")),
				String.valueOf(number(f("bFile2time"), 0)));
		return o("ok").put("boardidx", p.idx).toString();
	}

	/** The client sends the list's URLs back; they are stored as paths again. */
	private String editBoard() throws Exception {
		Store.Post p = s.posts.get(f("boardidx"));
		String title = f("btitle").trim(), content = f("bcontent").trim();
		if (p == null || p.text || !p.author.equals(f("useridx"))) return no();
		if (title.isEmpty() || content.isEmpty() || banned(title + " " + content)) return o("fail").toString();
		p.title = title;
		p.content = content;
		p.photo = ref(f("bFile1"));
		p.voice = ref(f("bFile2"));
		p.voiceTime = p.voice.isEmpty() ? "0" : String.valueOf(number(f("bFile2time"), 0));
		return ok();
	}

	private String deleteBoard(boolean text) throws Exception {
		Store.Post p = s.posts.get(f("boardidx"));
		if (p == null || p.text != text || !p.author.equals(f("useridx"))) return no();
		s.posts.remove(p.idx);
		return ok();
	}

	private String insertComment() throws Exception {
		Store.Post p = s.posts.get(f("bidx"));
		Store.Member m = s.member(f("useridx"));
		String content = f("bcontent").trim();
		if (p == null || m == null || !m.live() || content.isEmpty()) return o("fail").toString();
		String over = overQuota(m);
		if (over != null) return over;
		s.addComment(p, m.idx, content);
		return ok();
	}

	private String boardReport() throws Exception {
		Store.Post p = s.posts.get(f("boardidx"));
		Store.Member me = s.member(f("useridx"));
		if (p == null || me == null || !me.live() || p.author.equals(me.idx)) return no();
		Store.Report r = new Store.Report();
		r.kind = "board";
		r.reporter = me.idx;
		r.target = p.author;
		r.boardidx = p.idx;
		r.reason = f("singoment");
		r.time = System.currentTimeMillis();
		s.reports.add(r);
		return ok();
	}

	// ---------------------------------------------------------------- helpers

	private String f(String key) {
		return q.optString(key, "");
	}

	private static JSONObject o(String success) {
		try {
			return new JSONObject().put("success", success);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String ok() {
		return o("ok").toString();
	}

	private static String no() {
		return o("no").toString();
	}

	static int number(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String digits(String v) {
		return v.replaceAll("[^0-9]", "");
	}

	private static int thisYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** With the Korean AM/PM marker that the app strips before parsing: "2024-05-01 오전 12:30:00". */
	private static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd a hh:mm:ss", Locale.KOREAN).format(time);
	}

	/** The end of the minute (or second) named by "indata"; no snapshot when it is not a stamp. */
	private static long cutoff(String indata) {
		try {
			if (indata.matches("\\d{12}")) return new SimpleDateFormat("yyyyMMddHHmm").parse(indata).getTime() + 60_000;
			if (indata.matches("\\d{14}")) return new SimpleDateFormat("yyyyMMddHHmmss").parse(indata).getTime() + 1_000;
		} catch (ParseException e) {
			// fall through
		}
		return Long.MAX_VALUE;
	}

	/** A stored path as a URL under IMAGE_URL; "default", "" and outside URLs unchanged. */
	String url(String path) {
		return path.isEmpty() || path.equals("default") || path.startsWith("http") ? path : base + path;
	}

	/** One of our URLs (with or without a query, thumbnail or full size) back to its stored path. */
	String ref(String value) {
		Matcher m = OWN_URL.matcher(value.trim());
		if (!m.find()) return value.trim();
		String path = m.group(1).replace("img_board_ong/", "img_board_thum/");
		return s.files.containsKey(path) ? path : value.trim();
	}
}
