package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import server.Store.Comment;
import server.Store.Emotion;
import server.Store.Event;
import server.Store.FileItem;
import server.Store.Finance;
import server.Store.Review;
import server.Store.Shop;
import server.Store.Tag;
import server.Store.Todo;
import server.Store.User;

/** The endpoints of ../shared/server-api.md, answered from {@link Store}. */
class Api {
	static final String JSON = "application/json; charset=utf-8";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int PAGE = 20;

	static class Res {
		final int status;
		final String type;
		final byte[] body;

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final Store st;
	private Req r;
	private User me;

	Api(Store store) {
		st = store;
	}

	static String randomToken(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	// ---- answers
	static Res json(Object o) {
		return new Res(200, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Res text(String s) {
		return new Res(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Req.Answer fail(int status, String error) {
		return new Req.Answer(status, "{\"error\":\"" + error + "\"}");
	}

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	// ---- request helpers
	private int intSeg(int i) {
		try {
			return Integer.parseInt(r.seg(i));
		} catch (RuntimeException e) {
			throw fail(404, "not_found");
		}
	}

	private long longSeg(int i) {
		try {
			return Long.parseLong(r.seg(i));
		} catch (RuntimeException e) {
			throw fail(404, "not_found");
		}
	}

	private static int toInt(String s, int def) {
		try {
			return s == null || s.length() == 0 ? def : (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static long toLong(String s, long def) {
		try {
			return s == null || s.length() == 0 ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double toDouble(String s, double def) {
		try {
			return s == null || s.length() == 0 ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		if (from >= all.size())
			return new ArrayList<T>();
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	private User needLogin() {
		if (me == null)
			throw new Req.Answer(403, "{\"error\":\"login_required\"}");
		return me;
	}

	private Finance visibleFinance(int id) {
		Finance f = st.finances.get(id);
		if (f == null || !st.visible(f, me.id))
			throw fail(404, "no_such_finance");
		return f;
	}

	private String cookie(String name, String value, int maxAge, boolean httpOnly) {
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String expires = df.format(new java.util.Date(System.currentTimeMillis() + maxAge * 1000L));
		return name + "=" + value + "; expires=" + expires + "; Max-Age=" + maxAge + "; Path=/" + (httpOnly ? "; HttpOnly" : "");
	}

	private void startSession(User u) {
		String sid = randomToken(16);
		st.sessions.put(sid, u.id);
		r.setCookies.put("sessionid", cookie("sessionid", sid, 1209600, true));
		me = u;
	}

	// ---- dispatch
	Res handle(Req req) throws Exception {
		r = req;
		Integer uid = st.sessions.get(r.cookies.get("sessionid"));
		me = uid == null ? null : st.users.get(uid);
		String csrf = r.cookies.get("csrftoken");
		if (csrf == null || csrf.length() < 16) {
			csrf = randomToken(16);
			r.setCookies.put("csrftoken", cookie("csrftoken", csrf, 31449600, false));
		} else if ("accounts".equals(r.seg(0)) && "login".equals(r.seg(1)) && "GET".equals(r.method)) {
			r.setCookies.put("csrftoken", cookie("csrftoken", csrf, 31449600, false));
		}
		boolean post = "POST".equals(r.method);
		if (post && !csrf.equals(r.f("csrfmiddlewaretoken")))
			throw new Req.Answer(403, "{\"error\":\"csrf\"}");
		String a = r.seg(0), b = r.seg(1);
		if (a == null) {
			needLogin();
			return json(obj("example get view", true));
		}
		if (a.equals("accounts"))
			return accounts(b, post);
		if (a.equals("image"))
			return image(b);
		if (a.equals("voice"))
			return file(st.voices, r.seg(1), false);
		if (a.equals("api")) {
			if ("version".equals(b) && !post) {
				String name = System.getProperty("getcai.version.name", "1.0");
				return json(obj("version_code", Integer.getInteger("getcai.version.code", 1), "version_name", name, "apk_url",
						st.baseUrl + "download/getcai-" + name + ".apk"));
			}
			needLogin();
			return api(b, post);
		}
		throw fail(404, "not_found");
	}

	private Res api(String b, boolean post) throws Exception {
		if (b == null)
			throw fail(404, "not_found");
		switch (b) {
		case "accounts":
			return accountApi(r.seg(2), post);
		case "finance":
			return finance(post);
		case "image":
			return post ? upload(st.pictures) : check(st.pictures);
		case "voice":
			return post ? upload(st.voices) : check(st.voices);
		case "avatar":
			return avatarUpload();
		case "feed":
			return feed(r.seg(2));
		case "friend":
			return friend(r.seg(2), post);
		case "user":
			return json(st.user(userOr404(intSeg(2)), me.id));
		case "follow":
			return follow();
		case "channel":
			JSONArray channel = new JSONArray();
			for (Finance f : page(st.channel(r.seg(2)), intSeg(3), PAGE))
				channel.put(st.finance(f, me.id));
			return json(obj("list", channel));
		case "random_user":
			JSONArray random = new JSONArray();
			for (User u : st.mostFollowed(me.id, 5))
				random.put(st.user(u, me.id));
			return json(random);
		case "event_feed":
			return eventFeed(r.seg(2));
		case "shop":
			return shop(r.seg(2), post);
		case "todo":
			return todo(r.seg(2), post);
		case "feedback":
			if (!post)
				break;
			String note = r.f("feedback_note");
			if (note == null || note.trim().length() == 0)
				throw fail(400, "empty_note");
			String type = r.f("feedback_type");
			return json(obj("feedback_id", st.log(me.id, "feedback", (type == null ? "" : "[" + type + "] ") + note).id));
		case "tag":
			return tag(r.seg(2), post);
		case "log":
			return log(r.seg(2), post);
		case "accuse":
			if (!post)
				break;
			Finance f = visibleFinance(toInt(r.f("finance_id"), 0));
			f.accused++;
			return json(obj("accuse_id", st.log(me.id, "accuse", f.id + " " + (r.f("reason") == null ? "" : r.f("reason"))).id));
		default:
			break;
		}
		throw fail(404, "not_found");
	}

	private User userOr404(int id) {
		User u = st.users.get(id);
		if (u == null)
			throw fail(404, "no_such_user");
		return u;
	}

	// ---- accounts
	private Res accounts(String b, boolean post) throws Exception {
		if (b == null)
			throw fail(404, "not_found");
		switch (b) {
		case "login":
			if (!post)
				return json(new JSONObject());
			return login();
		case "logout":
			st.sessions.remove(r.cookies.get("sessionid"));
			me = null;
			return json(new JSONObject());
		case "register":
			if (!post)
				break;
			String email = r.f("email") == null ? "" : r.f("email").trim();
			String pw = r.f("password");
			if (!validEmail(email) || st.userByEmail(email) != null)
				throw fail(400, "email_is_running");
			if (pw == null || pw.length() == 0)
				throw fail(400, "empty_password");
			User u = st.newUser();
			u.email = email;
			u.password = pw;
			u.username = r.f("username") == null ? "" : r.f("username").trim();
			u.gender = toInt(r.f("gender"), 1);
			return text(String.valueOf(u.id));
		case "userid":
			User found = st.userByEmail(r.seg(2));
			if (found == null)
				throw fail(404, "no_such_user");
			return text(String.valueOf(found.id));
		case "auto_register":
			if (!post)
				break;
			User au = st.newUser();
			au.password = randomToken(8);
			au.username = "用户" + au.id;
			au.gender = toInt(r.f("gender"), 1);
			startSession(au);
			return json(obj("user_id", au.id, "password", au.password, "username", au.username));
		case "weibo_login":
			if (!post)
				break;
			return weiboLogin();
		case "weibo_password":
			if (!post)
				break;
			needLogin();
			if (me.weiboUid == 0 || me.weiboUid != toLong(r.f("weibo_uid"), -1) || me.weiboToken == null
					|| !me.weiboToken.equals(r.f("weibo_token")))
				throw fail(400, "weibo_mismatch");
			return json(obj("weibo_password", me.weiboPassword));
		case "reset_password":
			if (!post)
				break;
			User target = st.userByEmail(r.f("email"));
			if (target == null)
				throw fail(404, "email_not_registered");
			st.log(target.id, "mail", "reset password mail to " + target.email + ", key " + randomToken(8));
			return json(obj("sent", true));
		default:
			break;
		}
		throw fail(404, "not_found");
	}

	static boolean validEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private Res login() throws JSONException {
		String name = r.f("username") == null ? "" : r.f("username").trim();
		User u = name.contains("@") ? st.userByEmail(name) : st.users.get(toInt(name, -1));
		String pw = r.f("password"), wp = r.f("weibo_password");
		boolean ok = u != null && u.id != Store.SECRETARY_ID
				&& ((pw != null && pw.length() > 0 && pw.equals(u.password))
						|| (wp != null && wp.length() > 0 && wp.equals(u.weiboPassword)));
		if (!ok)
			throw fail(401, "invalid_login");
		startSession(u);
		return json(obj("user_id", u.id, "username", u.username));
	}

	private Res weiboLogin() throws JSONException {
		long wuid = toLong(r.f("weibo_uid"), 0);
		String token = r.f("weibo_token");
		if (wuid <= 0 || token == null || token.length() == 0)
			throw fail(400, "invalid_weibo");
		User u = st.userByWeibo(wuid);
		boolean existed = u != null;
		if (!existed) {
			u = me != null && me.weiboUid == 0 ? me : st.newUser();
			u.weiboUid = wuid;
			u.weiboPassword = randomToken(8);
			if (u.password.length() == 0)
				u.password = randomToken(8);
			if ("1".equals(r.f("use_weibo_info"))) {
				if (r.f("username") != null && r.f("username").length() > 0)
					u.username = r.f("username");
				u.gender = toInt(r.f("gender"), u.gender);
			}
			if (u.username.length() == 0)
				u.username = "用户" + u.id;
		}
		u.weiboToken = token;
		startSession(u);
		return json(obj("is_login", existed, "user_id", u.id, "weibo_password", u.weiboPassword, "username", u.username,
				"gender", u.gender, "avatar", u.avatar, "email", u.email));
	}

	private String profileHash(JSONObject dict) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(dict.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 8; i++)
			s.append(String.format("%02x", d[i]));
		return s.toString();
	}

	private JSONObject profileDict() throws JSONException {
		return obj("user_id", me.id, "username", me.username, "email", me.email, "avatar", me.avatar, "gender", me.gender,
				"friend_verify_config", me.verifyConfig, "default_share_config", me.shareConfig, "weibo_uid", me.weiboUid,
				"finance_cnt", st.financeCnt(me.id), "friend_cnt", st.user(me, me.id).getInt("friend_cnt"));
	}

	private Res accountApi(String c, boolean post) throws Exception {
		if ("profile".equals(c)) {
			if (post) {
				String email = r.f("email");
				if (email != null && email.length() > 0) {
					User other = st.userByEmail(email);
					if (!validEmail(email) || (other != null && other != me))
						throw fail(400, "email_is_running");
					me.email = email;
				}
				if (r.f("password") != null && r.f("password").length() > 0)
					me.password = r.f("password");
				if (r.f("username") != null && r.f("username").trim().length() > 0)
					me.username = r.f("username").trim();
				me.shareConfig = toInt(r.f("default_share_config"), me.shareConfig);
				me.gender = toInt(r.f("gender"), me.gender);
				me.verifyConfig = toInt(r.f("friend_verify_config"), me.verifyConfig);
			}
			JSONObject dict = profileDict();
			String hash = profileHash(dict);
			if (!post && hash.equals(r.q("hash")))
				return text("");
			return json(post ? obj("hash", hash) : obj("hash", hash, "dict", dict));
		}
		if ("email".equals(c) && post) {
			String email = r.f("email") == null ? "" : r.f("email").trim();
			User other = st.userByEmail(email);
			if (!validEmail(email) || (other != null && other != me))
				throw fail(400, "email_is_running");
			me.email = email;
			return json(obj("email", email));
		}
		if ("password".equals(c) && post) {
			String np = r.f("new_password"), op = r.f("old_password"), wp = r.f("weibo_password");
			boolean ok;
			if (op != null)
				ok = op.equals(me.password);
			else if ("1".equals(r.f("rsa")))
				ok = wp != null && me.weiboUid != 0;
			else
				ok = wp != null && wp.equals(me.weiboPassword);
			if (!ok)
				throw fail(400, "invalid_old_password");
			if (np == null || np.length() == 0)
				throw fail(400, "empty_password");
			me.password = np;
			return json(obj("ok", true));
		}
		throw fail(404, "not_found");
	}

	// ---- records
	private Res finance(boolean post) throws Exception {
		String c = r.seg(2);
		if (post && c == null)
			return uploadFinances();
		if ("detail".equals(c)) {
			Finance f = st.finances.get(intSeg(3));
			if (f == null || !st.visible(f, me.id))
				return json(new JSONObject());
			return json(st.finance(f, me.id));
		}
		if ("stat".equals(c)) {
			JSONObject out = new JSONObject();
			for (String id : r.q("f_list").split(",")) {
				Finance f = st.finances.get(toInt(id, -1));
				if (f != null && st.visible(f, me.id)) {
					Emotion e = st.emotion(f.id, me.id);
					out.put(String.valueOf(f.id), obj("comment_cnt", st.commentCnt(f.id), "emotion_cnt", st.emotionCnt(f.id),
							"emotion_type", e == null ? 0 : e.type));
				}
			}
			return json(out);
		}
		if ("comment".equals(c))
			return post ? addComment(visibleFinance(intSeg(3))) : comments(visibleFinance(intSeg(3)));
		if ("emotion".equals(c))
			return post ? addEmotion(visibleFinance(intSeg(3))) : emotions(visibleFinance(intSeg(3)));
		if (c != null && !post) {
			int page = intSeg(2);
			long ts = r.seg(3) == null ? 0 : longSeg(3);
			List<Finance> changed = new ArrayList<Finance>();
			for (Finance f : st.finances.values()) {
				if (f.owner == me.id && f.lastTs > ts && !(ts == 0 && f.removed))
					changed.add(f);
			}
			changed.sort(Comparator.comparingLong((Finance f) -> f.lastTs).thenComparingInt(f -> f.id));
			if (r.query.containsKey("total") && changed.size() > 100)
				return text(String.valueOf(changed.size()));
			List<Finance> list = r.query.containsKey("total") ? changed : page(changed, page, 100);
			JSONArray a = new JSONArray();
			for (Finance f : list)
				a.put(st.finance(f, me.id));
			return json(a);
		}
		throw fail(404, "not_found");
	}

	private static JSONArray jsonArrayField(String s) throws JSONException {
		return s == null || s.trim().length() == 0 ? new JSONArray() : new JSONArray(s);
	}

	private Res uploadFinances() throws Exception {
		JSONArray create, update;
		try {
			create = jsonArrayField(r.f("create"));
			update = jsonArrayField(r.f("update"));
		} catch (JSONException e) {
			throw fail(400, "bad_json");
		}
		JSONObject out = new JSONObject();
		JSONArray created = new JSONArray(), updated = new JSONArray();
		boolean demoted = false;
		for (int i = 0; i < create.length(); i++) {
			JSONObject in = create.getJSONObject(i);
			Finance fin = null;
			if (in.has("finance_time")) {
				for (Finance f : st.finances.values()) {
					if (f.owner == me.id && f.f.has("finance_time") && f.f.getLong("finance_time") == in.getLong("finance_time"))
						fin = f;
				}
			}
			if (fin == null)
				fin = st.newFinance(me.id);
			st.applyFields(fin, in, me);
			demoted |= in.optInt("shared", 0) >= 2 && fin.f.optInt("shared", 0) < 2;
			fin.lastTs = st.tick();
			created.put(obj("_id", in.opt("_id"), "finance_id", fin.id, "timestamp", fin.lastTs));
		}
		for (int i = 0; i < update.length(); i++) {
			JSONObject in = update.getJSONObject(i);
			Finance fin = st.finances.get(in.optInt("finance_id", -1));
			if (fin == null || fin.owner != me.id)
				continue;
			st.applyFields(fin, in, me);
			demoted |= in.optInt("shared", 0) >= 2 && fin.f.optInt("shared", 0) < 2;
			fin.lastTs = st.tick();
			updated.put(obj("finance_id", fin.id, "timestamp", fin.lastTs));
		}
		out.put("create", created);
		out.put("update", updated);
		if (demoted || !st.mayPublish(me.id))
			out.put("4", 1);
		return json(out);
	}

	private Res comments(Finance f) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (!r.query.containsKey("last_id")) {
			for (Comment c : st.comments.values()) {
				if (c.financeId == f.id)
					list.add(st.comment(c));
			}
			return json(Store.array(list));
		}
		long last = toLong(r.q("last_id"), 0);
		int size = Math.max(1, toInt(r.q("page_size"), PAGE));
		long scrollTo = toLong(r.q("scroll_to"), 0);
		boolean seen = scrollTo <= 0;
		for (Comment c : st.comments.values()) {
			if (c.financeId != f.id || c.id <= last)
				continue;
			if (list.size() >= size && seen)
				break;
			list.add(st.comment(c));
			seen |= c.id >= scrollTo;
		}
		return json(obj("comment_cnt", st.commentCnt(f.id), "list", Store.array(list)));
	}

	private Res addComment(Finance f) throws JSONException {
		String note = r.f("comment_note");
		if (note == null || note.trim().length() == 0)
			throw fail(400, "empty_note");
		Comment c = st.newComment();
		c.financeId = f.id;
		c.userId = me.id;
		c.note = note;
		String fnote = f.f.optString("finance_note", "");
		List<Integer> told = new ArrayList<Integer>();
		told.add(me.id);
		if (f.owner != me.id) {
			st.event(f.owner, me.id, 2, "COMMENT_AT", c.id, f.id, note, fnote, f.id);
			told.add(f.owner);
		}
		int reply = toInt(r.f("reply_user_id"), 0);
		for (User u : st.mentioned(note)) {
			if (!told.contains(u.id)) {
				st.event(u.id, me.id, 2, "COMMENT_AT", c.id, f.id, note, fnote, f.id);
				told.add(u.id);
			}
		}
		if (reply != 0 && !told.contains(reply) && st.users.containsKey(reply))
			st.event(reply, me.id, 2, "COMMENT_AT", c.id, f.id, note, fnote, f.id);
		JSONObject o = st.comment(c);
		o.put("comment_cnt", st.commentCnt(f.id));
		return json(o);
	}

	private Res emotions(Finance f) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Emotion e : st.emotions.values()) {
			if (e.financeId == f.id)
				list.add(st.emotion(e));
		}
		return json(Store.array(list));
	}

	private Res addEmotion(Finance f) throws JSONException {
		int type = toInt(r.f("emotion_type"), -1);
		Emotion e = st.emotion(f.id, me.id);
		if (type < 1 || type > 5) {
			if (type == 0 && e != null)
				st.emotions.remove(e.id);
			return json(obj("emotion_cnt", st.emotionCnt(f.id)));
		}
		if (e == null) {
			e = st.newEmotion();
			e.financeId = f.id;
			e.userId = me.id;
		}
		if (e.type != type && f.owner != me.id) {
			final int eid = e.id;
			st.events.removeIf(ev -> "LIKE_FINANCE".equals(ev.eventType) && ev.mainId == eid);
			st.event(f.owner, me.id, 4, "LIKE_FINANCE", e.id, f.id, String.valueOf(type), f.f.optString("finance_note", ""), f.id);
		}
		e.type = type;
		e.time = System.currentTimeMillis();
		JSONObject o = st.emotion(e);
		o.put("emotion_cnt", st.emotionCnt(f.id));
		return json(o);
	}

	// ---- files
	private static String baseName(String fileName) {
		if (fileName == null)
			return null;
		String n = fileName.replace('\\', '/');
		n = n.substring(n.lastIndexOf('/') + 1);
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}

	private FileItem store(java.util.Map<String, FileItem> into, String name) {
		Req.Part p = r.files.get("file");
		if (p == null)
			throw fail(400, "no_file");
		if (name == null || name.length() == 0)
			name = baseName(p.fileName);
		if (name == null || name.length() == 0 || name.contains("/"))
			throw fail(400, "no_name");
		FileItem old = into.get(name);
		if (old != null && old.owner != me.id)
			throw fail(400, "name_taken");
		FileItem item = new FileItem();
		item.name = name;
		item.owner = me.id;
		item.data = p.data;
		item.type = p.contentType == null ? "application/octet-stream" : p.contentType;
		into.put(name, item);
		return item;
	}

	private Res upload(java.util.Map<String, FileItem> into) throws JSONException {
		FileItem item = store(into, r.f("name"));
		return json(obj("name", item.name, "size", item.data.length));
	}

	private Res check(java.util.Map<String, FileItem> in) throws JSONException {
		StringBuilder missing = new StringBuilder();
		for (String n : r.q("name").split(",")) {
			String name = baseName(n.trim());
			if (name != null && name.length() > 0 && !in.containsKey(name))
				missing.append(missing.length() == 0 ? "" : ",").append(name);
		}
		return json(obj("not_exists", missing.toString()));
	}

	private Res avatarUpload() throws JSONException {
		FileItem item = store(st.avatars, r.f("name"));
		me.avatar = item.name;
		return json(obj("avatar", item.name));
	}

	private Res image(String kind) {
		if ("finance".equals(kind)) {
			Finance f = st.finances.get(intSeg(2));
			String name = r.seg(3);
			if (f == null || name == null || !(";" + f.f.optString("finance_photo", "") + ";").contains(";" + name + ";"))
				throw fail(404, "not_found");
			return file(st.pictures, name, "pre".equals(r.seg(4)));
		}
		if ("avatar".equals(kind)) {
			User u = userOr404(intSeg(2));
			return file(st.avatars, u.avatar, "pre".equals(r.seg(3)));
		}
		if ("getcai".equals(kind))
			return file(st.pictures, r.seg(2), "pre".equals(r.seg(3)));
		if ("avatarname".equals(kind))
			return file(st.avatars, r.seg(2), "pre".equals(r.seg(3)));
		throw fail(404, "not_found");
	}

	private Res file(java.util.Map<String, FileItem> in, String name, boolean small) {
		FileItem item = name == null ? null : in.get(baseName(name));
		if (item == null)
			throw fail(404, "not_found");
		if (!small)
			return new Res(200, item.type, item.data);
		if (item.small == null)
			item.small = scaled(item.data, 200);
		return new Res(200, item.small == item.data ? item.type : "image/jpeg", item.small);
	}

	/** A copy at most maxWidth wide, or the data itself when it can't be decoded. */
	private static byte[] scaled(byte[] data, int maxWidth) {
		try {
			java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
			if (src == null || src.getWidth() <= maxWidth)
				return data;
			int h = Math.max(1, src.getHeight() * maxWidth / src.getWidth());
			java.awt.image.BufferedImage dst = new java.awt.image.BufferedImage(maxWidth, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = dst.createGraphics();
			g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, maxWidth, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(dst, "jpg", out);
			return out.toByteArray();
		} catch (Throwable t) {
			return data;
		}
	}

	// ---- feeds
	private List<Event> myEvents(boolean eventsOnly) {
		List<Event> list = new ArrayList<Event>();
		for (Event e : st.events) {
			if (e.recipient == me.id && (!eventsOnly || e.eventType != null))
				list.add(e);
		}
		Collections.reverse(list);
		return list;
	}

	private Res feed(String c) throws JSONException {
		if ("list".equals(c)) {
			long ts = r.seg(4) == null ? 0 : longSeg(4);
			List<JSONObject> out = new ArrayList<JSONObject>();
			List<Event> list = new ArrayList<Event>();
			for (Event e : myEvents(false)) {
				if (e.ts > ts)
					list.add(e);
			}
			for (Event e : page(list, intSeg(3), PAGE))
				out.add(st.event(e, me.id));
			return json(obj("timestamp", st.tick(), "list", Store.array(out)));
		}
		if ("cnt".equals(c)) {
			long ts = longSeg(3);
			int n = 0;
			for (Event e : myEvents(false)) {
				if (e.ts > ts)
					n++;
			}
			return text(String.valueOf(n));
		}
		throw fail(404, "not_found");
	}

	private Res eventFeed(String c) throws JSONException {
		long id = r.query.containsKey("feed_id") ? toLong(r.q("feed_id"), -1) : -1;
		if ("list".equals(c)) {
			int size = Math.max(1, toInt(r.q("page_size"), PAGE));
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (Event e : myEvents(true)) {
				if (out.size() >= size)
					break;
				if (id < 0 || e.id < id)
					out.add(st.event(e, me.id));
			}
			return json(Store.array(out));
		}
		if ("cnt".equals(c)) {
			int n = 0;
			boolean allFollow = true;
			long max = 0;
			for (Event e : myEvents(true)) {
				max = Math.max(max, e.id);
				if (e.id > id && !"LIKE_FINANCE".equals(e.eventType)) {
					n++;
					allFollow &= "FOLLOW".equals(e.eventType);
				}
			}
			if (id > me.readFeedId)
				me.readFeedId = id;
			return json(obj("count", n, "all_follow", allFollow, "max_feed_id", max));
		}
		throw fail(404, "not_found");
	}

	// ---- friends and follows
	private int unread(User of, long since) {
		int n = 0;
		for (Finance f : st.finances.values()) {
			if (f.owner == of.id && f.createdTs > since && !f.removed && st.visible(f, me.id))
				n++;
		}
		return n;
	}

	private JSONArray relatedUsers(int of, long since) throws JSONException {
		JSONArray a = new JSONArray();
		for (User u : st.related(of)) {
			JSONObject o = st.user(u, me.id);
			o.put("unread_finance_cnt", unread(u, since));
			a.put(o);
		}
		return a;
	}

	private Res friend(String c, boolean post) throws Exception {
		if (c == null)
			throw fail(404, "not_found");
		if (post) {
			User other = userOr404(toInt(r.f("friend_id"), -1));
			if (other.id == me.id)
				throw fail(400, "self");
			switch (c) {
			case "add":
				boolean isNew = !st.follows(me.id, other.id);
				st.setFollow(me.id, other.id, true);
				if (isNew)
					st.event(other.id, me.id, 3, "FOLLOW", me.id, 0, "", "", 0);
				return json(obj("agreed", st.agreed(me.id, other.id)));
			case "agree":
				if ("1".equals(r.f("disagree"))) {
					st.setFollow(other.id, me.id, false);
				} else {
					if (!st.follows(other.id, me.id))
						throw fail(400, "no_request");
					st.setFollow(me.id, other.id, true);
					st.event(other.id, me.id, 3, "FOLLOW", me.id, 0, "", "", 0);
				}
				return json(obj("agreed", st.agreed(me.id, other.id)));
			case "remove":
				st.setFollow(me.id, other.id, false);
				st.setFollow(other.id, me.id, false);
				return json(obj("agreed", 0));
			default:
				throw fail(404, "not_found");
			}
		}
		switch (c) {
		case "base":
			int of = r.seg(3) == null ? me.id : userOr404(intSeg(3)).id;
			JSONArray list = relatedUsers(of, me.friendCntTs);
			String hash = profileHash(obj("l", list));
			if (hash.equals(r.q("hash")))
				return json(obj("hash", hash));
			return json(obj("hash", hash, "list", list));
		case "list":
			return json(relatedUsers(me.id, me.friendCntTs));
		case "detail":
			return json(st.user(userOr404(intSeg(3)), me.id));
		case "finance":
			User owner = userOr404(intSeg(3));
			int size = Math.max(1, toInt(r.q("page_size"), PAGE));
			long ts = r.seg(5) == null ? 0 : longSeg(5);
			List<Finance> fs = new ArrayList<Finance>();
			for (Finance f : st.finances.values()) {
				if (f.owner == owner.id && !f.removed && st.visible(f, me.id))
					fs.add(f);
			}
			fs.sort(Comparator.comparingLong((Finance f) -> -f.f.optLong("finance_time", 0)).thenComparingInt(f -> -f.id));
			JSONArray out = new JSONArray();
			for (Finance f : page(fs, intSeg(4), size)) {
				JSONObject o = st.finance(f, me.id);
				o.put("is_new", f.createdTs > ts ? 1 : 0);
				out.put(o);
			}
			return json(out);
		case "finance_cnt":
			if (r.seg(4) != null)
				return text(String.valueOf(unread(userOr404(intSeg(3)), longSeg(4))));
			long since = longSeg(3);
			JSONObject dict = new JSONObject();
			for (User u : st.related(me.id)) {
				int n = unread(u, since);
				if (n > 0)
					dict.put(String.valueOf(u.id), n);
			}
			me.friendCntTs = since;
			return json(obj("timestamp", st.tick(), "dict", dict));
		case "cnt_list":
			long from = longSeg(3);
			return json(obj("timestamp", st.tick(), "list", relatedUsers(me.id, from)));
		case "news":
			List<JSONObject> news = new ArrayList<JSONObject>();
			for (User u : st.related(me.id)) {
				Finance latest = null;
				for (Finance f : st.finances.values()) {
					if (f.owner == u.id && !f.removed && st.visible(f, me.id) && f.f.optInt("hide_loc", 0) == 0
							&& f.f.optDouble("finance_lat", 0) != 0 && f.f.optDouble("finance_lon", 0) != 0
							&& (latest == null || f.f.optLong("finance_time", 0) >= latest.f.optLong("finance_time", 0)))
						latest = f;
				}
				if (latest != null)
					news.add(st.finance(latest, me.id));
			}
			return json(Store.array(page(news, intSeg(3), PAGE)));
		case "feed":
		case "feed_cnt":
			List<Finance> visible = new ArrayList<Finance>();
			long after = "feed_cnt".equals(c) ? longSeg(3) : 0;
			for (Finance f : st.finances.values()) {
				if (f.owner != me.id && st.follows(me.id, f.owner) && !f.removed && st.visible(f, me.id) && f.createdTs > after)
					visible.add(f);
			}
			if ("feed_cnt".equals(c))
				return text(String.valueOf(visible.size()));
			Collections.reverse(visible);
			JSONArray items = new JSONArray();
			for (Finance f : page(visible, intSeg(3), PAGE))
				items.put(st.finance(f, me.id));
			return json(obj("timestamp", st.tick(), "list", items));
		case "search":
			String name = r.q("name").toLowerCase();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (User u : st.users.values()) {
				if (u.id != me.id && (u.username.toLowerCase().contains(name) || u.email.toLowerCase().contains(name)))
					found.add(st.user(u, me.id));
			}
			return json(Store.array(page(found, intSeg(3), PAGE)));
		default:
			throw fail(404, "not_found");
		}
	}

	private Res follow() throws JSONException {
		if (!"POST".equals(r.method))
			throw fail(404, "not_found");
		String[] ids = (r.f("user_id") == null ? "" : r.f("user_id")).split(",");
		JSONArray followed = new JSONArray();
		JSONObject agreed = new JSONObject();
		for (String s : ids) {
			User u = st.users.get(toInt(s, -1));
			if (u == null || u.id == me.id) {
				if (ids.length == 1)
					throw u == null ? fail(404, "no_such_user") : fail(400, "self");
				continue;
			}
			if (!st.follows(me.id, u.id)) {
				st.setFollow(me.id, u.id, true);
				st.event(u.id, me.id, 3, "FOLLOW", me.id, 0, "", "", 0);
			}
			followed.put(u.id);
			agreed.put(String.valueOf(u.id), st.agreed(me.id, u.id));
		}
		return json(obj("followed", followed, "agreed", agreed));
	}

	// ---- shops
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double dLat = r2 - r1, dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(r1) * Math.cos(r2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private Res shop(String c, boolean post) throws Exception {
		if (c == null) {
			if (!post)
				throw fail(404, "not_found");
			String name = r.f("shop_name") == null ? "" : r.f("shop_name").trim();
			if (name.length() == 0)
				throw fail(400, "empty_name");
			int cat = toInt(r.f("category"), 0);
			Shop s = st.newShop(me.id, name, r.f("shop_address"), toDouble(r.f("shop_lat"), 0), toDouble(r.f("shop_lon"), 0),
					"1".equals(r.f("is_eshop")) || cat == 11);
			if (cat != 0)
				s.cats.add(cat);
			for (String x : (r.f("finance_category_list") == null ? "" : r.f("finance_category_list")).split(","))
				if (toInt(x, 0) != 0)
					s.cats.add(toInt(x, 0));
			return json(st.shop(s));
		}
		switch (c) {
		case "detail":
			Shop s = st.shops.get(intSeg(3));
			if (s == null)
				throw fail(404, "no_such_shop");
			JSONObject o = st.shop(s);
			Review mine = st.review(s.id, me.id);
			if (mine != null) {
				o.put("user_rate", mine.rate);
				o.put("user_review_desc", mine.desc);
				o.put("user_review_time", Store.tTime(mine.time));
			}
			return json(o);
		case "list":
			JSONArray a = new JSONArray();
			for (String id : r.q("list").split(",")) {
				Shop x = st.shops.get(toInt(id, -1));
				if (x != null)
					a.put(st.shop(x));
			}
			return json(a);
		case "suggest":
		case "select":
			final double lon = toDouble(r.seg(3), 0), lat = toDouble(r.seg(4), 0);
			int page = r.seg(5) == null ? 1 : intSeg(5);
			String name = "select".equals(c) ? "" : r.q("name").toLowerCase();
			int cat = toInt(r.q("category"), 0);
			List<Shop> found = new ArrayList<Shop>();
			for (Shop x : st.shops.values()) {
				if (cat == 11 ? !x.eshop : x.eshop)
					continue;
				if (cat != 0 && cat != 11 && !x.cats.contains(cat))
					continue;
				if (name.length() > 0 && !x.name.toLowerCase().contains(name) && !x.address.toLowerCase().contains(name))
					continue;
				found.add(x);
			}
			if (cat != 11)
				found.sort(Comparator.comparingDouble((Shop x) -> distance(lat, lon, x.lat, x.lon)));
			JSONArray out = new JSONArray();
			for (Shop x : page(found, page, PAGE)) {
				JSONObject so = st.shop(x);
				if (cat != 11)
					so.put("distance", Math.round(distance(lat, lon, x.lat, x.lon)));
				out.put(so);
			}
			return json(out);
		case "eshop":
			String q = r.q("name").toLowerCase();
			List<Shop> eshops = new ArrayList<Shop>();
			for (Shop x : st.shops.values()) {
				if (x.eshop && (q.length() == 0 || x.name.toLowerCase().contains(q)))
					eshops.add(x);
			}
			JSONArray ea = new JSONArray();
			for (Shop x : page(eshops, intSeg(3), PAGE))
				ea.put(st.shop(x));
			return json(ea);
		case "review":
			Shop shop = st.shops.get(intSeg(3));
			if (shop == null)
				throw fail(404, "no_such_shop");
			if (post) {
				Review rv = st.review(shop.id, me.id);
				if (rv == null) {
					rv = st.newReview();
					rv.shopId = shop.id;
					rv.userId = me.id;
				}
				rv.rate = Math.max(0, Math.min(5, toDouble(r.f("rate"), 0)));
				rv.desc = r.f("review_desc") == null ? "" : r.f("review_desc");
				rv.time = System.currentTimeMillis();
				JSONObject ro = st.review(rv);
				ro.put("avg_rate", st.avgRate(shop.id));
				return json(ro);
			}
			if (r.seg(4) == null) {
				Review rv = st.review(shop.id, me.id);
				return json(rv == null ? new JSONObject() : st.review(rv));
			}
			List<JSONObject> reviews = new ArrayList<JSONObject>();
			for (Review rv : st.reviews.values()) {
				if (rv.shopId == shop.id)
					reviews.add(st.review(rv));
			}
			Collections.reverse(reviews);
			return json(obj("avg_rate", st.avgRate(shop.id), "list", Store.array(page(reviews, intSeg(4), PAGE))));
		default:
			throw fail(404, "not_found");
		}
	}

	// ---- todos
	private long endTime(String s) {
		if (s == null || s.length() == 0)
			return 0;
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (ParseException e) {
			throw fail(400, "bad_todo_end_time");
		}
	}

	private boolean mayRead(Todo t) {
		Finance f = st.finances.get(t.financeId);
		return t.creator == me.id || (f != null && f.owner == me.id);
	}

	private Res todo(String c, boolean post) throws JSONException {
		if (c == null && post) {
			Todo t = st.newTodo();
			t.creator = me.id;
			t.note = r.f("todo_note") == null ? "" : r.f("todo_note");
			t.endTime = endTime(r.f("todo_end_time"));
			int fid = toInt(r.f("finance_id"), 0);
			if (fid != 0) {
				Finance f = st.finances.get(fid);
				if (f == null || !st.visible(f, me.id)) {
					st.todos.remove(t.id);
					throw fail(404, "no_such_finance");
				}
				t.financeId = fid;
				if (f.owner != me.id)
					st.event(f.owner, me.id, 5, null, t.id, fid, t.note, "", fid);
			} else {
				t.shopId = toInt(r.f("shop_id"), 0);
			}
			return json(st.todo(t));
		}
		if ("item".equals(c)) {
			Todo t = st.todos.get(intSeg(3));
			if (t == null || !mayRead(t))
				throw fail(404, "no_such_todo");
			if (post) {
				if (r.f("todo_note") != null)
					t.note = r.f("todo_note");
				if (r.f("todo_end_time") != null)
					t.endTime = endTime(r.f("todo_end_time"));
				int status = toInt(r.f("todo_status"), -1);
				if (status != -1 && status != t.status) {
					t.status = status;
					Finance f = st.finances.get(t.financeId);
					int other = t.creator != me.id ? t.creator : f != null ? f.owner : me.id;
					if (other != me.id)
						st.event(other, me.id, 6, null, t.id, t.financeId, t.note, String.valueOf(status), t.financeId);
				}
			}
			return json(st.todo(t));
		}
		if ("list".equals(c)) {
			int uid = intSeg(3);
			int status = r.query.containsKey("todo_status") ? toInt(r.q("todo_status"), -1) : -1;
			List<JSONObject> list = new ArrayList<JSONObject>();
			List<Todo> all = new ArrayList<Todo>(st.todos.values());
			Collections.reverse(all);
			for (Todo t : all) {
				Finance f = st.finances.get(t.financeId);
				boolean about = t.creator == uid || (f != null && f.owner == uid);
				boolean readable = uid == me.id ? about : t.creator == uid && (f == null || st.visible(f, me.id));
				if (readable && (status == -1 || t.status == status))
					list.add(st.todo(t));
			}
			return json(Store.array(page(list, r.seg(4) == null ? 1 : intSeg(4), PAGE)));
		}
		throw fail(404, "not_found");
	}

	// ---- tags and logs
	private Res tag(String c, boolean post) throws JSONException {
		if ("hot".equals(c)) {
			List<Tag> all = new ArrayList<Tag>(st.tags.values());
			all.sort(Comparator.comparingInt((Tag t) -> -t.uses).thenComparingInt(t -> t.id));
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (Tag t : page(all, 1, PAGE))
				out.add(st.tag(t));
			return json(Store.array(out));
		}
		if (c != null)
			throw fail(404, "not_found");
		if (post) {
			String name = r.f("tag_name") == null ? "" : r.f("tag_name").trim();
			if (name.length() == 0)
				throw fail(400, "empty_name");
			return json(st.tag(st.useTag(me, name)));
		}
		int max = toInt(r.q("max_id"), 0);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Tag t : st.tags.values()) {
			if (t.id > max && me.tags.contains(t.id))
				out.add(st.tag(t));
		}
		return json(Store.array(out));
	}

	private Res log(String c, boolean post) throws JSONException {
		if (!post) {
			JSONArray a = new JSONArray();
			for (Store.Log l : st.logs) {
				if (l.userId == me.id)
					a.put(obj("log_id", l.id, "kind", l.kind, "user_id", l.userId, "text", l.text, "time", Store.tTime(l.time)));
			}
			return json(a);
		}
		String text;
		if ("cm".equals(c)) {
			text = r.f("log") + (r.f("cm_id") == null ? "" : " cm " + r.f("cm_id"));
		} else if ("crash".equals(c)) {
			Req.Part p = r.files.get("file");
			text = p != null ? new String(p.data, StandardCharsets.UTF_8) : r.f("content");
		} else if ("share".equals(c)) {
			text = r.f("note") + " | " + r.f("info") + " | " + r.f("share_type");
		} else {
			throw fail(404, "not_found");
		}
		if (text == null || text.startsWith("null"))
			throw fail(400, "empty_log");
		return json(obj("log_id", st.log(me.id, c, text).id));
	}
}
