// Stand-in for the app's server, used on this machine only: the multipart uploads to
// IMAGE_URL + "act/file_*.asp" and the GET that serves each stored file back at the URL the
// upload's reply names.
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Uploads {
	/** Upload page → {directory under IMAGE_URL, "image" or "audio"}. */
	private static final Map<String, String[]> TARGETS = Map.of(
			"file_user.asp", new String[] {"upload/user", "image"},
			"file_chat.asp", new String[] {"upload/chat", "image"},
			"file_chat_voice.asp", new String[] {"upload/voice", "audio"},
			"file_board.asp", new String[] {"img_board_thum", "image"},
			"file_board_voice.asp", new String[] {"img_board_voice", "audio"});

	static final class Part {
		String filename;
		byte[] bytes;
	}

	static boolean isUpload(String page) {
		return TARGETS.containsKey(page);
	}

	/**
	 * Keeps the "attachment" part and answers {"success":"ok","filename":<its URL>}. The part's
	 * filename is the phone's full path and its type is not trusted; "name" is the member's idx
	 * (the chat photo sends the member's userid instead).
	 */
	static String upload(Store s, String base, String page, byte[] body, String contentType) throws Exception {
		Map<String, Part> parts = parse(body, contentType);
		Part file = parts.get("attachment"), name = parts.get("name");
		String who = name == null ? "" : new String(name.bytes, StandardCharsets.UTF_8).trim();
		synchronized (s) {
			boolean known = s.member(who) != null;
			for (Store.Member m : s.members.values()) known |= m.userid.equals(who);
			if (file == null || file.bytes.length == 0 || !known) return new JSONObject().put("success", "fail").toString();
			String[] target = TARGETS.get(page);
			boolean audio = target[1].equals("audio");
			String ext = extension(file.filename, audio ? "mp3" : "jpeg");
			String path = s.putFile(target[0], ext, file.bytes, audio ? "audio/mp4" : imageType(ext));
			return new JSONObject().put("success", "ok").put("filename", base + path).toString();
		}
	}

	/** The stored file at this path; a board photo is served both as thumbnail and full size. */
	static Store.Upload find(Store s, String path) {
		synchronized (s) {
			return s.files.get(path.replaceFirst("^img_board_ong/", "img_board_thum/"));
		}
	}

	private static String extension(String filename, String fallback) {
		String name = filename == null ? "" : filename.substring(filename.lastIndexOf('/') + 1);
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		return ext.matches("[a-z0-9]{1,5}") ? ext : fallback;
	}

	private static String imageType(String ext) {
		switch (ext) {
			case "png": return "image/png";
			case "gif": return "image/gif";
			case "webp": return "image/webp";
			default: return "image/jpeg";
		}
	}

	static Map<String, Part> parse(byte[] body, String contentType) {
		Map<String, Part> parts = new HashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!b.find()) return parts;
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int next = indexOf(body, ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
			if (next < 0) break;
			Matcher n = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
			Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (n.find()) {
				Part p = new Part();
				p.filename = f.find() ? f.group(1) : null;
				p.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
				parts.put(n.group(1), p);
			}
			at = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
