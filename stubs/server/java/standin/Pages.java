// Stand-in for the app's server, used on this machine only: the plain HTML pages that the app's
// WebViews load from under IMAGE_URL. The bill page calls the JavaScript bridge that
// Popup_InappOnce adds as "android" (getPaymentItem(item), getSkipType("1")).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Pages {
	static final Set<String> NAMES = Set.of("page_bill", "page_hid_bill", "page_bill_mypage", "page_hid_noriter",
			"page_gongji", "control_app_info", "page_info", "page_cus");

	/** The page for the first path segment, or null. */
	static String render(Store s, String name, String rawQuery) throws Exception {
		Map<String, String> q = query(rawQuery);
		synchronized (s) {
			Store.Member m = s.member(q.getOrDefault("useridx", ""));
			switch (name) {
				case "page_bill": return bill(s, m);
				case "page_hid_bill": return payInfo(s, m);
				case "page_bill_mypage": return myBill(s, m, q);
				case "page_hid_noriter": {
					JSONObject n = s.pages.optJSONObject("noriter") == null ? new JSONObject() : s.pages.optJSONObject("noriter");
					return page(n.optString("title", "놀이터"), "<p>" + text(n.optString("text")) + "</p>");
				}
				case "page_gongji": return notices(s);
				case "page_info": return info(s);
				case "page_cus": return customerCenter(s, m);
				case "control_app_info":
					// Both call popups load this page; the requester's asks with action callpopupM.
					if (q.getOrDefault("action", "").equals("callpopupM")) return page("통화 요청", "<p>" + text(s.pages.optString("callrequest")) + "</p>");
					return page("통화 요청 받음", "<p>" + text(s.pages.optString("callresponse")) + "</p>");
				default: return null;
			}
		}
	}

	/** Each item is a button that hands its product id to the app; "닫기" closes without one. */
	private static String bill(Store s, Store.Member m) {
		StringBuilder b = new StringBuilder();
		if (m != null) b.append("<p>").append(text(m.username)).append("님의 등급: ").append(text(statusName(s, m.status))).append("</p>");
		for (int i = 0; i < s.payItems.length(); i++) {
			JSONObject item = s.payItems.optJSONObject(i);
			if (item == null) continue;
			b.append("<p><button class=\"item\" data-item=\"").append(text(item.optString("item"))).append("\" onclick=\"buy(this.dataset.item)\">")
					.append(text(item.optString("name"))).append(" · ").append(price(item.optString("price"))).append("</button></p>");
		}
		b.append("<p><a href=\"javascript:skip()\">닫기</a></p>")
				.append("<script>function buy(item){ if (window.android) android.getPaymentItem(item); }\n")
				.append("function skip(){ if (window.android) android.getSkipType('1'); }</script>");
		return page("이용권 구매", b.toString());
	}

	private static String payInfo(Store s, Store.Member m) {
		StringBuilder b = new StringBuilder("<table><tr><th>이용권</th><th>가격</th><th>등급</th></tr>");
		for (int i = 0; i < s.payItems.length(); i++) {
			JSONObject item = s.payItems.optJSONObject(i);
			if (item == null) continue;
			b.append("<tr><td>").append(text(item.optString("name"))).append("</td><td>").append(price(item.optString("price")))
					.append("</td><td>").append(text(statusName(s, item.optString("status")))).append("</td></tr>");
		}
		b.append("</table>");
		b.append(purchases(s, m));
		return page("결제 안내", b.toString());
	}

	/** The member's purchases, and a request to pay one item by bank transfer. */
	private static String myBill(Store s, Store.Member m, Map<String, String> q) throws Exception {
		if (m == null) return page("결제 내역", "<p>로그인 후 이용해 주세요.</p>");
		StringBuilder b = new StringBuilder();
		String wanted = q.getOrDefault("request", "");
		JSONObject item = s.payItem(wanted);
		if (item != null && !q.getOrDefault("depositor", "").trim().isEmpty()) {
			s.log.add(new JSONObject().put("action", "accounttransfer").put("useridx", m.idx).put("item", wanted)
					.put("depositor", q.get("depositor").trim()));
			b.append("<p class=\"done\">입금 신청이 접수되었습니다. 입금이 확인되면 ").append(text(item.optString("name")))
					.append("이 적용됩니다.</p>");
		} else if (!wanted.isEmpty()) {
			b.append("<p class=\"error\">이용권과 입금자명을 확인해 주세요.</p>");
		}
		b.append(purchases(s, m));
		b.append("<h4>무통장 입금 신청</h4><p>").append(text(s.pages.optString("banktransfer"))).append("</p>")
				.append("<form method=\"get\" action=\"./\"><input type=\"hidden\" name=\"action\" value=\"webmybill\">")
				.append("<input type=\"hidden\" name=\"useridx\" value=\"").append(text(m.idx)).append("\">")
				.append("<input type=\"hidden\" name=\"appgubun\" value=\"").append(text(q.getOrDefault("appgubun", ""))).append("\">")
				.append("<select name=\"request\">");
		for (int i = 0; i < s.payItems.length(); i++) {
			JSONObject it = s.payItems.optJSONObject(i);
			if (it != null) b.append("<option value=\"").append(text(it.optString("item"))).append("\">").append(text(it.optString("name"))).append("</option>");
		}
		b.append("</select> <input name=\"depositor\" placeholder=\"입금자명\"> <button type=\"submit\">신청</button></form>");
		return page("결제 내역", b.toString());
	}

	private static String purchases(Store s, Store.Member m) {
		if (m == null) return "";
		StringBuilder b = new StringBuilder("<h4>구매 내역</h4><ul>");
		int n = 0;
		for (Store.Purchase p : s.purchases) {
			if (!p.useridx.equals(m.idx)) continue;
			JSONObject item = s.payItem(p.item);
			b.append("<li>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(p.time)).append(" ")
					.append(text(item == null ? p.item : item.optString("name"))).append("</li>");
			n++;
		}
		return n == 0 ? "<h4>구매 내역</h4><p>구매 내역이 없습니다.</p>" : b.append("</ul>").toString();
	}

	private static String notices(Store s) {
		JSONArray list = s.pages.optJSONArray("notices");
		StringBuilder b = new StringBuilder();
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject n = list.optJSONObject(i);
			if (n == null) continue;
			b.append("<details><summary>").append(text(n.optString("title"))).append(" <small>").append(text(n.optString("date")))
					.append("</small></summary><p>").append(text(n.optString("article"))).append("</p></details>");
		}
		return page("공지사항", b.length() == 0 ? "<p>공지사항이 없습니다.</p>" : b.toString());
	}

	/** The guide's sections, each a heading and its text. */
	private static String info(Store s) {
		JSONObject info = s.pages.optJSONObject("info") == null ? new JSONObject() : s.pages.optJSONObject("info");
		JSONArray sections = info.optJSONArray("sections");
		StringBuilder b = new StringBuilder();
		for (int i = 0; sections != null && i < sections.length(); i++) {
			JSONObject section = sections.optJSONObject(i);
			if (section != null) b.append("<h4>").append(text(section.optString("title"))).append("</h4><p>").append(text(section.optString("text"))).append("</p>");
		}
		return page(info.optString("title", "이용안내"), b.toString());
	}

	/** The contact text and the questions asked most, greeting the member by name. */
	private static String customerCenter(Store s, Store.Member m) {
		JSONObject cus = s.pages.optJSONObject("cus") == null ? new JSONObject() : s.pages.optJSONObject("cus");
		StringBuilder b = new StringBuilder();
		if (m != null) b.append("<p>").append(text(m.username)).append("님, 무엇을 도와드릴까요?</p>");
		b.append("<p>").append(text(cus.optString("text"))).append("</p>");
		JSONArray faq = cus.optJSONArray("faq");
		for (int i = 0; faq != null && i < faq.length(); i++) {
			JSONObject f = faq.optJSONObject(i);
			if (f != null) b.append("<details><summary>").append(text(f.optString("q"))).append("</summary><p>").append(text(f.optString("a"))).append("</p></details>");
		}
		return page(cus.optString("title", "고객센터"), b.toString());
	}

	private static String statusName(Store s, String status) {
		JSONObject names = s.data.optJSONObject("statusnames");
		return names == null ? status : names.optString(status, status);
	}

	private static String price(String price) {
		try {
			return String.format("%,d원", Long.parseLong(price));
		} catch (NumberFormatException e) {
			return text(price);
		}
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
				+ "<title>" + text(title) + "</title><style>body{font-family:sans-serif;margin:12px}button.item{width:100%;padding:12px}"
				+ "table{border-collapse:collapse;width:100%}td,th{border:1px solid #ccc;padding:4px}</style></head><body><h3>"
				+ text(title) + "</h3>" + body + "</body></html>";
	}

	/** HTML-escaped, with line breaks kept. */
	static String text(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			try {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				// a malformed escape: skip the pair
			}
		}
		return q;
	}
}
