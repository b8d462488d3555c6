/*
 * Client-side gateway to one JSON backend and one upload backend. Each JSON method packs its
 * arguments into a JSONObject whose "action" key selects the server operation, adds "appgubun"
 * from Global_Data.GUBUN, and posts it synchronously to Global_Data.BASE_URL through this
 * instance's OkHttpClient. The five upload methods instead send a multipart form, with the file
 * under "attachment", to a fixed script path appended to Global_Data.IMAGE_URL. Most replies pass
 * through URLDecoder before they are returned, but getInAppKey, getInAppKeyOne and getCusList
 * return the raw body. Any caught exception, including a non-2xx status turned into an
 * IOException, is printed and yields an empty string, and most string arguments pass through
 * nullCheck before they are sent.
 */
package cylelor.ezchat.chat.play.serviceez.http;

import cylelor.ezchat.chat.play.serviceez.Global_Data;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpRequestResponse {
	/**
	 * Read once when the class initialises. A later reassignment of Global_Data.BASE_URL is not
	 * seen by these methods. The upload methods, by contrast, read Global_Data.IMAGE_URL on every
	 * call.
	 */
	private static final String SERVER_ADDRESS = Global_Data.BASE_URL;
	/**
	 * Captured once like SERVER_ADDRESS and added as "appgubun" to every JSON request in this
	 * class. The multipart uploads do not carry it.
	 */
	private static final String GUBUN = Global_Data.GUBUN;
	/**
	 * The explicit utf-8 charset makes RequestBody.create encode the JSON text as UTF-8 bytes, so
	 * non-ASCII nicknames, messages and comments reach the server intact. It is public, so other
	 * classes can build bodies with the same type.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Each HttpRequestResponse instance builds its own client, with its own connection pool. Every
	 * method on one instance shares it, so reusing one instance lets successive calls reuse pooled
	 * connections instead of opening new ones.
	 */
	OkHttpClient client = new OkHttpClient();

	/**
	 * Requests action GETBILLITEM with only "appgubun" besides the action, and returns the
	 * URL-decoded reply. The steps below form the template that every JSON method in this class
	 * repeats with different keys.
	 */
	public String getPaymentItem() {
		// Starts as the empty string, so every failure path returns "" and never null. Callers
		// cannot tell a failed call from a server that replied with an empty body.
		String strReturn = "";

		try {
			// A fresh JSONObject is built on every call, so no request data is shared between
			// calls or threads through this object.
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "GETBILLITEM");
			postDataParams.put("appgubun", GUBUN);

			// toString() gives compact JSON text, for example
			// {"action":"GETBILLITEM","appgubun":"..."}, which is sent as the whole POST body.
			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			// Every JSON method posts to this same address. Only the "action" value inside the
			// body tells the server which operation to run.
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			// execute() is synchronous and blocks the calling thread until the response headers
			// arrive. A connection failure or timeout throws IOException here, and the catch block
			// below turns it into "".
			Response response = client.newCall(request).execute();


			// isSuccessful() is true only for status codes 200 to 299. A 404 or 500 reply is
			// therefore thrown away here rather than returned, and the caller gets "" instead of
			// the error page text.
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			// string() reads the whole body into memory using the Content-Type charset, or UTF-8
			// when none is given. URLDecoder then turns '+' into a space and decodes %XX escapes
			// as UTF-8, so "a+b%2Cc" becomes "a b,c". A stray '%' such as "50%" throws
			// IllegalArgumentException, which also ends in "".
			strReturn = URLDecoder.decode(response.body().string(), "UTF-8");

		} catch (Exception e) {
			// Catching Exception covers IOException, JSONException, IllegalArgumentException from
			// decoding, and NullPointerException alike. Each is only printed, so the failure cause
			// never reaches the caller.
			e.printStackTrace();
		}

		return strReturn;


	}
	/**
	 * Posts action "sendregid" with the device id under "deviceid" and the registration id under
	 * "regid". A null argument is sent as an empty string rather than dropped.
	 */
	public String sendRegistToken(String deviceId, String gcmRegId) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "sendregid");
			postDataParams.put("deviceid", nullCheck(deviceId));
			postDataParams.put("regid", nullCheck(gcmRegId));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();

			if (!response.isSuccessful())
				throw new IOException("Unexpected code " + response.toString());

			// Charset names are matched case-insensitively, so "utf-8" here decodes exactly like
			// the "UTF-8" used in getPaymentItem.
			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "appreferrer" with nine device and referrer fields, each null-checked.
	 * referrerStr is sent under the key spelled "refferer", and renaming that key would change
	 * what the server receives. userId is not placed in the request.
	 */
	public String sendReferrer(String userId, String packageName, String appVersion, String networkInfo, String deviceid, String deviceName, String androidVserion, String referrerStr, String referrerClickTime, String installBeginTime) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "appreferrer");
			// Every value goes through nullCheck, so each of the nine keys is present in the JSON
			// even when the caller passes null.
			postDataParams.put("packagename", nullCheck(packageName));
			postDataParams.put("appversion", nullCheck(appVersion));
			postDataParams.put("netinfo", nullCheck(networkInfo));
			postDataParams.put("deviceid", nullCheck(deviceid));
			postDataParams.put("devicename", nullCheck(deviceName));
			postDataParams.put("androidversion", nullCheck(androidVserion));
			postDataParams.put("refferer", nullCheck(referrerStr));
			postDataParams.put("referrerclicktime", nullCheck(referrerClickTime));
			postDataParams.put("installbegintime", nullCheck(installBeginTime));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "smsnumbersend" with userId under "useridx" and the phone number under
	 * "inphonenumber". okInnum sends the same two keys plus the received code.
	 */
	public String sendInnum(String userId, String innum) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "smsnumbersend");
			postDataParams.put("useridx", nullCheck(userId));
			postDataParams.put("inphonenumber", nullCheck(innum));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;



	}
	/**
	 * Posts action "smsnumberok". It carries the same "useridx" and "inphonenumber" keys as
	 * sendInnum, plus smsnum under "insmsnumber", so both calls must be given the same user and
	 * phone values.
	 */
	public String okInnum(String userId, String innum, String smsnum) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "smsnumberok");
			postDataParams.put("useridx", nullCheck(userId));
			postDataParams.put("inphonenumber", nullCheck(innum));
			postDataParams.put("insmsnumber", nullCheck(smsnum));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "checkWord". The token argument is sent under "content", not under a token key,
	 * together with the user index.
	 */
	public String checkWord(String userIdx, String token) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "checkWord");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("content", nullCheck(token));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;


	}
	/**
	 * Posts action "boardinfo" with only the user index and "appgubun".
	 */
	public String getBoardInfo(String userIdx) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "boardinfo");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "getBlackment". The sex argument goes out under the key "stats".
	 */
	public String getBlackMent(String sex) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getBlackment");
			postDataParams.put("stats", nullCheck(sex));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Sends no caller data: the body holds only action "getInterest" and "appgubun", so every call
	 * with the same GUBUN sends an identical request.
	 */
	public String getInterestMent() {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getInterest");

			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "getAPKVersion". It differs from getAPKExistNew and getAPKExist only in the
	 * action string, since all three send an otherwise identical body.
	 */
	public String getAPKVersion() {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getAPKVersion");
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "getAPKExistNew" with no other caller data.
	 */
	public String getAPKExistNew() {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getAPKExistNew");
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "getAPKExist" with no other caller data.
	 */
	public String getAPKExist() {
		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getAPKExist");
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "insertConnectInfo" with twelve null-checked fields. phoneNum is sent as
	 * "phonenum", the four network and SIM values as "networkcountry", "networkname", "simcountry"
	 * and "simname", and pName as "installPackage". "installPackage" is the only camel-cased key
	 * among them.
	 */
	public String insertConnectInfo(String phoneNum, String packageName, String appVersion, String networkInfo, String deviceid, String deviceName, String androidVserion,
			String networkCountryIso, String networkOperatorName, String simCountryIso, String simOperatorName, String pName) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "insertConnectInfo");
			postDataParams.put("phonenum", nullCheck(phoneNum));
			postDataParams.put("packagename", nullCheck(packageName));
			postDataParams.put("appversion", nullCheck(appVersion));
			postDataParams.put("netinfo", nullCheck(networkInfo));
			postDataParams.put("deviceid", nullCheck(deviceid));
			postDataParams.put("devicename", nullCheck(deviceName));
			postDataParams.put("androidversion", nullCheck(androidVserion));
			postDataParams.put("networkcountry", nullCheck(networkCountryIso));
			postDataParams.put("networkname", nullCheck(networkOperatorName));
			postDataParams.put("simcountry", nullCheck(simCountryIso));
			postDataParams.put("simname", nullCheck(simOperatorName));

			postDataParams.put("installPackage", nullCheck(pName));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "getPaymentKey" and, unlike most methods here, returns the body exactly as
	 * received. Because URLDecoder is skipped, '+' signs and %XX sequences in the reply reach the
	 * caller unchanged.
	 */
	public String getInAppKey() {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getPaymentKey");
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			// No URL-decoding step here, so a malformed '%' in this reply cannot cause a decoding
			// exception.
			strReturn = response.body().string() ;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Same flow as getInAppKey, with action "getPaymentKeyOne", and it likewise returns the raw
	 * undecoded body.
	 */
	public String getInAppKeyOne() {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getPaymentKeyOne");
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = response.body().string();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "signUpUser". userIdx goes under "userid" rather than "useridx", loginId and
	 * loginPass under "userloginid" and "userloginpass", and "userpassword" is sent as an empty
	 * string. The profile argument is not placed in the request.
	 */
	public String signUpUser(String userIdx, String userName, String loginId, String loginPass,
			String introduce, String sex, String gcmRegId, String phoneNum, String networkInfo, String age, String city, String profile, String interestMent) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "signUpUser");
			postDataParams.put("userid", nullCheck(userIdx));
			postDataParams.put("username", nullCheck(userName));
			postDataParams.put("userloginid", nullCheck(loginId));
			postDataParams.put("userloginpass", nullCheck(loginPass));
			// nullCheck("") returns the same empty string, so this key is sent empty on every
			// sign-up.
			postDataParams.put("userpassword", nullCheck(""));
			postDataParams.put("userintroduce", nullCheck(introduce));
			postDataParams.put("usersex", nullCheck(sex));

			postDataParams.put("regid", nullCheck(gcmRegId));
			postDataParams.put("phonenum", nullCheck(phoneNum));
			postDataParams.put("netinfo", nullCheck(networkInfo));
			postDataParams.put("age", nullCheck(age));
			postDataParams.put("city", nullCheck(city));
			postDataParams.put("interestment", nullCheck(interestMent));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "signOutUser" with the identifier under "userid", the same key signUpUser uses
	 * for userIdx.
	 */
	public String signOutUser(String userId) {
		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "signOutUser");
			postDataParams.put("userid", nullCheck(userId));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "LoginUserCheck" with "userid", "userloginid" and "userloginpass". The password
	 * travels inside the JSON body, not in the URL.
	 */
	public String LoginUserCheck(String userId, String loginId, String loginPass) {
		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "LoginUserCheck");
			postDataParams.put("userid", nullCheck(userId));
			postDataParams.put("userloginid", nullCheck(loginId));
			postDataParams.put("userloginpass", nullCheck(loginPass));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "findUserId". The deviceId argument is sent under the key "userid", and the
	 * phone under "userphone".
	 */
	public String findUserId(String deviceId, String userPhone) {
		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "findUserId");
			postDataParams.put("userid", nullCheck(deviceId));
			postDataParams.put("userphone", nullCheck(userPhone));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "findUserpass" with "userid", "userloginid" and "userphone", all null-checked.
	 */
	public String findUserpass(String userId, String loginId, String userPhone) {
		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "findUserpass");
			postDataParams.put("userid", nullCheck(userId));
			postDataParams.put("userloginid", nullCheck(loginId));
			postDataParams.put("userphone", nullCheck(userPhone));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "updateRegId" with the user index, registration id and device id under
	 * "useridx", "regid" and "deviceid".
	 */
	public String updateRegId(String userIdx, String gcmRegId, String deviceId) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "updateRegId");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("regid", nullCheck(gcmRegId));
			postDataParams.put("deviceid", nullCheck(deviceId));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "getMemberList" with filter and paging fields, each null-checked except
	 * listGubun, which is translated below. userPassword is sent as "userpassword", and page and
	 * indata are passed through as strings.
	 */
	public String getMemberListPage(String userIdx, String userPassword, String sex, String listGubun, String age, String interestMent, String searchArea, String searchPhoto, String page, String indata) {

		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getMemberList");

			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("userpassword", nullCheck(userPassword));
			postDataParams.put("sex", nullCheck(sex));
			postDataParams.put("age", nullCheck(age));
			postDataParams.put("interestment", nullCheck(interestMent));
			postDataParams.put("searcharea", nullCheck(searchArea));

			postDataParams.put("searchphoto", nullCheck(searchPhoto));

			postDataParams.put("page", nullCheck(page));
			postDataParams.put("indata", nullCheck(indata));
			postDataParams.put("appgubun", GUBUN);

			// Only two listGubun values are translated, to "new" and "best". Any other value
			// leaves "listgubun" out of the request altogether. Because listGubun skips nullCheck,
			// a null value throws NullPointerException here, and the method returns "" without
			// sending anything.
			if (listGubun.equals("최신")) postDataParams.put("listgubun", nullCheck("new"));
			else if (listGubun.equals("인기")) postDataParams.put("listgubun", nullCheck("best"));

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "getBoardlist" with "useridx", "page" and "indata". getBoardList1Page sends the
	 * same keys under a different action.
	 */
	public String getBoardListPage(String userIdx, String page, String indata) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getBoardlist");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("page", nullCheck(page));
			postDataParams.put("indata", nullCheck(indata));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Identical to getBoardListPage except for action "getBoardlist1".
	 */
	public String getBoardList1Page(String userIdx, String page, String indata) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getBoardlist1");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("page", nullCheck(page));
			postDataParams.put("indata", nullCheck(indata));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "getBoardview". bIdx is sent under "boardidx", the same key delBoard and
	 * boardReport use.
	 */
	public String getBoardview(String userIdx, String bIdx) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getBoardview");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("boardidx", nullCheck(bIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "getMemberInfo" with only the user index.
	 */
	public String getMemberInfo(String userIdx) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getMemberInfo");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;


	}
	/**
	 * Posts action "getChatRoom" with "useridx" and "userpassword".
	 */
	public String getChatRoom(String userIdx, String userPassword) {
		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getChatRoom");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("userpassword", nullCheck(userPassword));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "hiddenCallnumber" with the two user indexes and the room number under
	 * "useridx", "otheridx" and "roomnum".
	 */
	public String hiddenCallnumber(String userIdx, String otherIdx, String roomnum) {

		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "hiddenCallnumber");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("roomnum", nullCheck(roomnum));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts the all-lowercase action "getchatroomment" with "useridx" and "roomnum". Action
	 * strings in this class differ in case, so each must be sent exactly as written.
	 */
	public String getChatRoomMent(String userIdx, String roomNum) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getchatroomment");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("roomnum", nullCheck(roomNum));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "getboardment" with only the user index.
	 */
	public String getBoardMent(String useridx) {
		String strReturn = "";
		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getboardment");
			postDataParams.put("useridx", nullCheck(useridx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "updateChatRead" with "useridx" and "roomnum", the same pair getChatRoomMent
	 * sends.
	 */
	public String updateChatRead(String userIdx, String roomNum) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "updateChatRead");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("roomnum", nullCheck(roomNum));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "delBoard" with "useridx" and "boardidx".
	 */
	public String delBoard(String userIdx, String bIdx) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "delBoard");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("boardidx", nullCheck(bIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Same body as delBoard except for action "delBoard1".
	 */
	public String delBoard1(String userIdx, String bIdx) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "delBoard1");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("boardidx", nullCheck(bIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "deleteChat". rNum is sent as "roomnum" and idGroup as "idgroup", both passed
	 * through as opaque strings.
	 */
	public String deleteChat(String userIdx, String rNum, String idGroup) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "deleteChat");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("roomnum", nullCheck(rNum));
			postDataParams.put("idgroup", nullCheck(idGroup));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "Chatreport" with a capital C. otherIdx is written twice, as both "otheridx"
	 * and "targetidx", and the report text goes under "singoment".
	 */
	public String chatReport(String rNum, String userIdx, String otherIdx, String comment) {	String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "Chatreport");
			postDataParams.put("roomnum", nullCheck(rNum));
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("targetidx", nullCheck(otherIdx));
			postDataParams.put("singoment", nullCheck(comment));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Same report layout as chatReport, without a room number, under action "profilereport".
	 * otherIdx again fills both "otheridx" and "targetidx".
	 */
	public String profileReport(String userIdx, String otherIdx, String comment) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "profilereport");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("targetidx", nullCheck(otherIdx));
			postDataParams.put("singoment", nullCheck(comment));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Board variant of the report calls under action "boardreport". It adds "boardidx" and repeats
	 * otherIdx as "otheridx" and "targetidx".
	 */
	public String boardReport(String bIdx, String userIdx, String otherIdx, String comment) {

		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "boardreport");
			postDataParams.put("boardidx", nullCheck(bIdx));
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("targetidx", nullCheck(otherIdx));
			postDataParams.put("singoment", nullCheck(comment));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "blackChat" with the room number and both user indexes. Like the report calls,
	 * it duplicates otherIdx into "targetidx", but it sends no comment.
	 */
	public String blackChat(String rNum, String userIdx, String otherIdx) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "blackChat");
			postDataParams.put("roomnum", nullCheck(rNum));
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("targetidx", nullCheck(otherIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "getNickcheck" with the candidate nickname under "username".
	 */
	public String checkNickName(String userName) {

		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getNickcheck");
			postDataParams.put("username", nullCheck(userName));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * The login ID is sent under "userloginid".
	 */
	public String checkUserId(String loginId) {
		// Posts action "getUseridcheck" and returns the decoded reply, or "" on failure.
		String strReturn = "";
		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getUseridcheck");
			postDataParams.put("userloginid", nullCheck(loginId));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "updateProfile". userPass goes under "userpassword" and profileImage under
	 * "profile", with "susinvcall" and "susincall" passed through as given. prContent and
	 * prPartner are not placed in the request.
	 */
	public String updateProfile(String userIdx, String userName, String userPass, String introduce, String city, String interestMent, String susInvCall, String susInCall, int prContent, int prPartner, String profileImage, String loginPass, boolean IsEdit) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "updateProfile");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("username", nullCheck(userName));
			postDataParams.put("userpassword", nullCheck(userPass));
			postDataParams.put("introduce", nullCheck(introduce));
			postDataParams.put("profile", nullCheck(profileImage));
			postDataParams.put("city", nullCheck(city));
			postDataParams.put("interestment", nullCheck(interestMent));
			postDataParams.put("susinvcall", nullCheck(susInvCall));
			postDataParams.put("susincall", nullCheck(susInCall));
			// When IsEdit is false the "userloginpass" key is left out entirely rather than sent
			// empty, so the two cases produce differently shaped JSON bodies.
			if (IsEdit) {
				postDataParams.put("userloginpass", nullCheck(loginPass));
			}
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Uploads the file at sourceFileUri as a multipart form to act/file_user.asp, with userIdx
	 * under "name" plus "width" and "height" text fields. It returns the URL-decoded reply, or ""
	 * on any failure.
	 */
	public String uploadFile(String sourceFileUri, String userIdx, String width, String height) {
		String strReturn = "";

		try {
			// Constructing the File does not touch the disk, so a wrong path is not detected on
			// this line.
			File file = new File(sourceFileUri);

			// The file part is named by the full sourceFileUri path, not only the file name, and
			// is typed multipart/form-data. The file is read only when the request is written, so
			// a missing or unreadable file surfaces from execute() and the call returns an empty
			// string.
			RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("attachment", sourceFileUri, RequestBody.create(MultipartBody.FORM, file))
					.addFormDataPart("name", nullCheck(userIdx))
					.addFormDataPart("width", nullCheck(width))
					.addFormDataPart("height", nullCheck(height))
					.build();

			Request request = new Request.Builder().url(Global_Data.IMAGE_URL+"act/file_user.asp").post(requestBody).build();

			Response responses = client.newCall(request).execute();
			if (!responses.isSuccessful()) throw new IOException("Unexpected code " + responses.toString());

			// The multipart reply gets the same URL-decoding as the JSON replies, with the same
			// '+' to space and malformed-'%' behaviour.
			strReturn = URLDecoder.decode(responses.body().string(), "utf-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * userIdx is sent as the "name" form field next to the file.
	 */
	public String uploadVoice(String sourceFileUri, String userIdx) {
		// Same multipart flow as uploadFile, without width or height fields, posted to
		// act/file_chat_voice.asp.
		String strReturn = "";

		try {
			File file = new File(sourceFileUri);

			RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("attachment", sourceFileUri, RequestBody.create(MultipartBody.FORM, file))
					.addFormDataPart("name", nullCheck(userIdx))
					.build();

			Request request = new Request.Builder().url(Global_Data.IMAGE_URL+"act/file_chat_voice.asp").post(requestBody).build();

			Response responses = client.newCall(request).execute();
			if (!responses.isSuccessful()) throw new IOException("Unexpected code " + responses.toString());

			strReturn = URLDecoder.decode(responses.body().string(), "utf-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Same two-field multipart upload as uploadVoice, posted to act/file_board_voice.asp instead.
	 */
	public String uploadBoardVoice(String sourceFileUri, String userIdx) {
		String strReturn = "";

		try {
			File file = new File(sourceFileUri);

			RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("attachment", sourceFileUri, RequestBody.create(MultipartBody.FORM, file))
					.addFormDataPart("name", nullCheck(userIdx))
					.build();

			Request request = new Request.Builder().url(Global_Data.IMAGE_URL+"act/file_board_voice.asp").post(requestBody).build();

			Response responses = client.newCall(request).execute();
			if (!responses.isSuccessful()) throw new IOException("Unexpected code " + responses.toString());

			strReturn = URLDecoder.decode(responses.body().string(), "utf-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Same four fields as uploadFile, "attachment", "name", "width" and "height", posted to
	 * act/file_chat.asp. A null width or height is sent as an empty field because of nullCheck.
	 */
	public String uploadPhoto(String sourceFileUri, String userIdx, String width, String height) {
		String strReturn = "";

		try {
			File file = new File(sourceFileUri);

			RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("attachment", sourceFileUri, RequestBody.create(MultipartBody.FORM, file))
					.addFormDataPart("name", nullCheck(userIdx))
					.addFormDataPart("width", nullCheck(width))
					.addFormDataPart("height", nullCheck(height))
					.build();

			Request request = new Request.Builder().url(Global_Data.IMAGE_URL+"act/file_chat.asp").post(requestBody).build();

			Response responses = client.newCall(request).execute();
			if (!responses.isSuccessful()) throw new IOException("Unexpected code " + responses.toString());

			strReturn = URLDecoder.decode(responses.body().string(), "utf-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "insertBoard" with the title, content, two file values and a duration. bFile1
	 * and bFile2 are sent as given under keys of the same name.
	 */
	public String insertBoard(String useridx, String bTitle, String bContent, String bFile1, String bFile2, int vidoTime) {

		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "insertBoard");
			postDataParams.put("useridx", nullCheck(useridx));
			postDataParams.put("btitle", nullCheck(bTitle));
			postDataParams.put("bcontent", nullCheck(bContent));
			postDataParams.put("bFile1", nullCheck(bFile1));
			postDataParams.put("bFile2", nullCheck(bFile2));
			// The int is turned into text before nullCheck, so nullCheck never sees null here. For
			// example, vidoTime 0 is sent as "0" and 125 as "125".
			postDataParams.put("bFile2time", nullCheck(vidoTime+""));

			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Same fields as insertBoard plus bIdx under "boardidx", posted as action "editBoard".
	 */
	public String editBoard(String useridx, String bIdx, String bTitle, String bContent, String bFile1, String bFile2, int vidoTime) {

		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "editBoard");
			postDataParams.put("useridx", nullCheck(useridx));
			postDataParams.put("boardidx", nullCheck(bIdx));
			postDataParams.put("btitle", nullCheck(bTitle));
			postDataParams.put("bcontent", nullCheck(bContent));
			postDataParams.put("bFile1", nullCheck(bFile1));
			postDataParams.put("bFile2", nullCheck(bFile2));
			postDataParams.put("bFile2time", nullCheck(vidoTime+""));

			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "insertBoard1" with the same keys as insertBoard, but "btitle" and "bFile1" are
	 * sent empty on every call, so only content, bFile2 and its duration carry caller data.
	 */
	public String insertBoard1(String useridx, String bContent, String bFile2, int vidoTime) {

		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "insertBoard1");
			postDataParams.put("useridx", nullCheck(useridx));
			postDataParams.put("btitle", nullCheck(""));
			postDataParams.put("bcontent", nullCheck(bContent));
			postDataParams.put("bFile1", nullCheck(""));
			postDataParams.put("bFile2", nullCheck(bFile2));
			postDataParams.put("bFile2time", nullCheck(vidoTime+""));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	/**
	 * Posts action "insertBoardCommnet", spelled as written, so the action must stay exactly this
	 * string. The comment goes under "bcontent", and bIdx under "bidx" rather than the "boardidx"
	 * key used elsewhere.
	 */
	public String insertBoardComment(String userIdx, String bTitle, String comment, String bFile1, String bIdx) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "insertBoardCommnet");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("btitle", nullCheck(bTitle));
			postDataParams.put("bcontent", nullCheck(comment));
			postDataParams.put("bFile1", nullCheck(bFile1));
			postDataParams.put("bidx", nullCheck(bIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Same two-field multipart upload as uploadVoice, posted to act/file_board.asp.
	 */
	public String uploadBoardFile(String sourceFileUri, String useridx) {
		String strReturn = "";

		try {
			File file = new File(sourceFileUri);

			RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("attachment", sourceFileUri, RequestBody.create(MultipartBody.FORM, file))
					.addFormDataPart("name", nullCheck(useridx))
					.build();

			Request request = new Request.Builder().url(Global_Data.IMAGE_URL+"act/file_board.asp").post(requestBody).build();

			Response responses = client.newCall(request).execute();
			if (!responses.isSuccessful()) throw new IOException("Unexpected code " + responses.toString());

			strReturn = URLDecoder.decode(responses.body().string(), "utf-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "getNoticePart" with no caller data and returns the decoded reply.
	 */
	public String getNoticePart() {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getNoticePart");
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());
			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "pnumToMember". The imei argument is sent under "netinfo", the key other
	 * methods use for network info.
	 */
	public String pnumToMember(String imei, String userId, String loginId) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "pnumToMember");
			postDataParams.put("netinfo", nullCheck(imei));
			postDataParams.put("userid", nullCheck(userId));
			postDataParams.put("userloginid", nullCheck(loginId));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "getCusList" and, like getInAppKey, returns the body without URL-decoding it.
	 */
	public String getCusList() {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getCusList");
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());
			strReturn = response.body().string();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "inappStatus" with seventeen purchase fields. responseCode is sent as "result",
	 * responseMsg as "resultmessage", signedData as "purchasedata", type as "itemtype",
	 * paymentState as "purchasestate" and developer as "developerpayload".
	 */
	public String status_Update(String userIdx, String status, String item,String inappResult, String otherIdx, String orderId,
							String token, String responseCode, String responseMsg,
							String sku, String signedData ,String signature, String type,String paymentState, String purchaseTime, String packageName, String developer) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "inappStatus");

			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("status", nullCheck(status));
			postDataParams.put("item", nullCheck(item));
			postDataParams.put("inappresult", nullCheck(inappResult));

			postDataParams.put("orderid", nullCheck(orderId));
			postDataParams.put("token", nullCheck(token));
			// The key names here differ from the parameter names, so changing a parameter's
			// meaning means checking the key it is written under.
			postDataParams.put("result", nullCheck(responseCode));
			postDataParams.put("resultmessage", nullCheck(responseMsg));

			postDataParams.put("sku", nullCheck(sku));
			postDataParams.put("purchasedata", nullCheck(signedData));
			postDataParams.put("signature", nullCheck(signature));

			postDataParams.put("itemtype", nullCheck(type));
			postDataParams.put("purchasestate", nullCheck(paymentState));
			postDataParams.put("purchasetime", nullCheck(purchaseTime));

			postDataParams.put("packagename", nullCheck(packageName));
			postDataParams.put("developerpayload", nullCheck(developer));

			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());
			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "inappStatusOne". purchase_state is sent as "inappresult" and
	 * Purchase_state_development as "devpayload", not the "developerpayload" key of status_Update.
	 * It also adds "productid", "purchaseid" and "recurringstate".
	 */
	public String status_Update_One(String useridx,String status,String item,
									String purchase_state,String otherIdx,String Purchase_state_development,
									String Purchase_orderId,String Purchase_purchaseData,String Purchase_packageName,
									String Purchase_productId,String Purchase_purchaseId,String Purchase_purchaseState,
									String Purchase_purchaseTime,String Purchase_recurringState,String Purchase_signature) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "inappStatusOne");

			postDataParams.put("useridx", nullCheck(useridx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("status", nullCheck(status));
			postDataParams.put("item", nullCheck(item));
			postDataParams.put("inappresult", nullCheck(purchase_state));

			postDataParams.put("orderid", nullCheck(Purchase_orderId));
			postDataParams.put("productid", nullCheck(Purchase_productId));
			postDataParams.put("purchaseid", nullCheck(Purchase_purchaseId));

			postDataParams.put("purchasedata", nullCheck(Purchase_purchaseData));
			postDataParams.put("signature", nullCheck(Purchase_signature));
			postDataParams.put("recurringstate", nullCheck(Purchase_recurringState));

			postDataParams.put("purchasestate", nullCheck(Purchase_purchaseState));
			postDataParams.put("purchasetime", nullCheck(Purchase_purchaseTime));

			postDataParams.put("packagename", nullCheck(Purchase_packageName));
			postDataParams.put("devpayload", nullCheck(Purchase_state_development));

			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());
			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "getchatFreeCount" with sex under "sex" and mIdx under "useridx".
	 */
	public String getchatcount(String sex,String mIdx) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "getchatFreeCount");
			postDataParams.put("sex", nullCheck(sex));
			postDataParams.put("useridx", nullCheck(mIdx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());
			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}

	/**
	 * Posts action "createChat" with "useridx", "otheridx" and "sex".
	 */
	public String createChat(String userIdx, String otheridx, String sex) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "createChat");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otheridx));
			postDataParams.put("sex", nullCheck(sex));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}

	/**
	 * Posts action "sendProfile" with the sender and receiver indexes under "useridx" and
	 * "otheridx".
	 */
	public String sendProfile(String userIdx, String otheridx) {
		String strReturn = "";

		try {

			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "sendProfile");
			postDataParams.put("useridx", nullCheck(userIdx));
			postDataParams.put("otheridx", nullCheck(otheridx));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}
	/**
	 * Posts action "sendChat" with both user indexes, the room number and the message text. The
	 * text reaches the server as UTF-8 through the JSON media type.
	 */
	public String sendChat(String useridx, String otherIdx, String message, String roomNum) {
		String strReturn = "";

		try {
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("action", "sendChat");
			postDataParams.put("useridx", nullCheck(useridx));
			postDataParams.put("otheridx", nullCheck(otherIdx));
			postDataParams.put("roomnum", nullCheck(roomNum));
			postDataParams.put("message", nullCheck(message));
			postDataParams.put("appgubun", GUBUN);

			RequestBody body = RequestBody.create(JSON, postDataParams.toString());
			Request request = new Request.Builder().url(SERVER_ADDRESS).post(body).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.toString());

			strReturn = URLDecoder.decode(response.body().string(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;

	}

	/**
	 * Maps null to "" and returns any other value, including "", unchanged. Without it,
	 * JSONObject.put with a null value would leave the key out of the request, and a null form
	 * value would make the multipart builder throw. With it, each key is present and sent empty.
	 */
	public String nullCheck(String in){
		if(in == null) return "";
		else return in;
	}
}
