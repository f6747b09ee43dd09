package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-memory state of the server stand-in, and the JSON shapes the app reads. */
class Store {
	static final int SECRETARY_ID = 9;
	static final String[] FINANCE_KEYS = { "finance_amt", "finance_category_id", "finance_class", "hide_loc", "loc_source",
			"finance_lat", "finance_lon", "finance_note", "finance_photo", "finance_time", "cm_id", "shared", "shop_id",
			"voice_name", "voice_length" };
	private static final Pattern TAG = Pattern.compile("#([^#\\s]{1,20})#");

	static class User {
		int id;
		String username = "", email = "", password = "", avatar = "";
		int gender = 1, shareConfig = 1, verifyConfig = 0;
		long weiboUid;
		String weiboToken, weiboPassword;
		long created, readFeedId, friendCntTs;
		Set<Integer> tags = new TreeSet<Integer>();
	}

	static class Finance {
		int id, owner, accused;
		JSONObject f = new JSONObject();
		long lastTs, createdTs;
		boolean removed;
		Set<Integer> mentioned = new HashSet<Integer>();
	}

	static class Comment {
		int id, financeId, userId;
		String note;
		long time;
	}

	static class Emotion {
		int id, financeId, userId, type;
		long time;
	}

	static class Event {
		long id, ts;
		int recipient, actor, feedType, mainId, subId, financeId;
		String eventType, mainInfo = "", subInfo = "";
		long time;
	}

	static class Shop {
		int id, creator;
		String name = "", address = "";
		double lat, lon;
		boolean eshop;
		Set<Integer> cats = new TreeSet<Integer>();
	}

	static class Review {
		int id, shopId, userId;
		double rate;
		String desc = "";
		long time;
	}

	static class Todo {
		int id, creator, financeId, shopId, status;
		String note = "";
		long time;
		long endTime;
	}

	static class Tag {
		int id, uses;
		String name;
		Set<Integer> users = new HashSet<Integer>();
	}

	static class Log {
		int id, userId;
		String kind, text;
		long time;
	}

	static class FileItem {
		String name, type;
		int owner;
		byte[] data, small;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	final Map<Integer, Finance> finances = new LinkedHashMap<Integer, Finance>();
	final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	final Map<Integer, Emotion> emotions = new LinkedHashMap<Integer, Emotion>();
	/** follower id, followed id -> time: "a follows / asked / shares with b". */
	final Map<Long, Long> follows = new HashMap<Long, Long>();
	final List<Event> events = new ArrayList<Event>();
	final Map<Integer, Shop> shops = new LinkedHashMap<Integer, Shop>();
	final Map<Integer, Review> reviews = new LinkedHashMap<Integer, Review>();
	final Map<Integer, Todo> todos = new LinkedHashMap<Integer, Todo>();
	final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
	final List<Log> logs = new ArrayList<Log>();
	final Map<String, FileItem> pictures = new HashMap<String, FileItem>();
	final Map<String, FileItem> voices = new HashMap<String, FileItem>();
	final Map<String, FileItem> avatars = new HashMap<String, FileItem>();
	/** The stand-in's own address, ending with "/" (set by GetcaiServer). */
	String baseUrl = "";

	private int nextUser = 1, nextFinance = 1, nextComment = 1, nextEmotion = 1, nextShop = 1, nextReview = 1, nextTodo = 1,
			nextTag = 1, nextLog = 1;
	private long nextEvent = 1, clock;

	Store() {
		User secretary = new User();
		secretary.id = SECRETARY_ID;
		secretary.username = "得财小秘书";
		secretary.password = Api.randomToken(16);
		secretary.created = System.currentTimeMillis();
		users.put(SECRETARY_ID, secretary);
		loadVenues();
	}

	/** The venue table venues.tsv beside this class: name, address, lat, lon, category ids (11 = eshop). */
	private void loadVenues() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Store.class.getResourceAsStream("venues.tsv"),
				StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] c = line.split("\t");
				if (line.startsWith("#") || c.length < 5)
					continue;
				Shop s = newShop(0, c[0], c[1], Double.parseDouble(c[2]), Double.parseDouble(c[3]), false);
				for (String cat : c[4].split(","))
					s.cats.add(Integer.parseInt(cat.trim()));
				s.eshop = s.cats.contains(11);
			}
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("cannot read venues.tsv", e);
		}
	}

	/** Strictly increasing server timestamp (epoch ms, bumped on collisions). */
	long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	static String tTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(ms));
	}

	User newUser() {
		if (nextUser == SECRETARY_ID)
			nextUser++;
		User u = new User();
		u.id = nextUser++;
		u.created = System.currentTimeMillis();
		users.put(u.id, u);
		event(u.id, SECRETARY_ID, 3, "WELCOME", SECRETARY_ID, 0, "欢迎来到得财!", "", 0);
		return u;
	}

	User userByEmail(String email) {
		if (email == null || email.length() == 0)
			return null;
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email))
				return u;
		}
		return null;
	}

	User userByWeibo(long uid) {
		for (User u : users.values()) {
			if (uid != 0 && u.weiboUid == uid)
				return u;
		}
		return null;
	}

	// ---- relations
	private static long key(int a, int b) {
		return ((long) a << 32) | (b & 0xffffffffL);
	}

	boolean follows(int a, int b) {
		return follows.containsKey(key(a, b));
	}

	void setFollow(int a, int b, boolean on) {
		if (on) {
			if (!follows(a, b))
				follows.put(key(a, b), System.currentTimeMillis());
		} else {
			follows.remove(key(a, b));
		}
	}

	int agreed(int viewer, int other) {
		return (follows(viewer, other) ? 1 : 0) | (follows(other, viewer) ? 2 : 0);
	}

	/** Users with any relation to u, in id order. */
	List<User> related(int u) {
		List<User> list = new ArrayList<User>();
		for (User x : users.values()) {
			if (x.id != u && agreed(u, x.id) != 0)
				list.add(x);
		}
		return list;
	}

	/** Users other than me and the secretary whom I don't follow yet, the most followed first, then the newest. */
	List<User> mostFollowed(int me, int max) {
		final Map<Integer, Integer> followers = new HashMap<Integer, Integer>();
		for (long k : follows.keySet())
			followers.merge((int) k, 1, Integer::sum);
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.id != me && u.id != SECRETARY_ID && !follows(me, u.id))
				list.add(u);
		}
		list.sort(Comparator.comparingInt((User u) -> -followers.getOrDefault(u.id, 0)).thenComparingInt(u -> -u.id));
		return list.subList(0, Math.min(max, list.size()));
	}

	long relationTime(int a, int b) {
		Long t1 = follows.get(key(a, b)), t2 = follows.get(key(b, a));
		return Math.max(t1 == null ? 0 : t1, t2 == null ? 0 : t2);
	}

	// ---- records
	boolean visible(Finance f, int viewer) {
		if (f.owner == viewer)
			return true;
		if (f.removed)
			return false;
		int shared = f.f.optInt("shared", 0);
		return shared >= 2 || (shared >= 1 && follows(f.owner, viewer));
	}

	int financeCnt(int user) {
		int n = 0;
		for (Finance f : finances.values()) {
			if (f.owner == user && !f.removed)
				n++;
		}
		return n;
	}

	boolean mayPublish(int user) {
		int accused = 0;
		for (Finance f : finances.values()) {
			if (f.owner == user)
				accused += f.accused;
		}
		return accused < 3;
	}

	/**
	 * Public records with a photo in a channel (PiUrl.ChannelType in lower case): all, food (餐饮), travel (交通), finance
	 * (投资), girl (records of women), popular (the most liked and commented first); the others newest first.
	 */
	List<Finance> channel(String name) {
		List<Finance> list = new ArrayList<Finance>();
		for (Finance f : finances.values()) {
			if (f.removed || f.f.optInt("shared", 0) < 2 || f.f.optString("finance_photo", "").length() == 0)
				continue;
			int cat = f.f.optInt("finance_category_id", 0);
			if ("all".equals(name) || "popular".equals(name) || ("food".equals(name) && cat == 1) || ("travel".equals(name) && cat == 3)
					|| ("finance".equals(name) && cat == 10) || ("girl".equals(name) && users.get(f.owner).gender == 0))
				list.add(f);
		}
		Comparator<Finance> newest = Comparator.comparingLong((Finance f) -> -f.f.optLong("finance_time", 0)).thenComparingInt(f -> -f.id);
		if ("popular".equals(name))
			list.sort(Comparator.comparingInt((Finance f) -> -(commentCnt(f.id) + emotionCnt(f.id))).thenComparing(newest));
		else
			list.sort(newest);
		return list;
	}

	/** Applies uploaded fields, then the side effects of the note: tags and @mentions. */
	void applyFields(Finance fin, JSONObject in, User owner) throws JSONException {
		String oldNote = fin.f.optString("finance_note", "");
		for (String k : FINANCE_KEYS) {
			if (in.has(k))
				fin.f.put(k, in.get(k));
		}
		if (in.has("removed"))
			fin.removed = in.optInt("removed", 0) == 1;
		if (!in.has("shop_id") && in.has("shop_name") && in.optString("shop_name").length() > 0) {
			Shop s = shopByName(in.getString("shop_name"));
			if (s == null) {
				s = newShop(owner.id, in.getString("shop_name"), in.optString("shop_address", ""),
						in.optDouble("shop_lat", fin.f.optDouble("finance_lat", 0)),
						in.optDouble("shop_lon", fin.f.optDouble("finance_lon", 0)), in.optInt("finance_category_id", 0) == 11);
			}
			fin.f.put("shop_id", s.id);
		}
		Shop shop = shops.get(fin.f.optInt("shop_id", 0));
		if (shop != null && fin.f.has("finance_category_id"))
			shop.cats.add(fin.f.optInt("finance_category_id"));
		if (fin.f.optInt("shared", 0) >= 2 && !mayPublish(owner.id))
			fin.f.put("shared", 0);
		String note = fin.f.optString("finance_note", "");
		if (in.has("finance_note") && !note.equals(oldNote)) {
			Matcher m = TAG.matcher(note);
			while (m.find())
				useTag(owner, m.group(1));
			for (User u : mentioned(note)) {
				if (u.id != owner.id && fin.mentioned.add(u.id))
					event(u.id, owner.id, 1, "NOTE_AT", fin.id, 0, note, "", fin.id);
			}
		}
	}

	List<User> mentioned(String text) {
		List<User> list = new ArrayList<User>();
		if (text == null || text.indexOf('@') < 0)
			return list;
		for (User u : users.values()) {
			if (u.username.length() > 0 && text.contains("@" + u.username))
				list.add(u);
		}
		return list;
	}

	Tag useTag(User u, String name) {
		Tag t = tags.get(name);
		if (t == null) {
			t = new Tag();
			t.id = nextTag++;
			t.name = name;
			tags.put(name, t);
		}
		t.uses++;
		t.users.add(u.id);
		u.tags.add(t.id);
		return t;
	}

	Finance newFinance(int owner) {
		Finance f = new Finance();
		f.id = nextFinance++;
		f.owner = owner;
		f.createdTs = tick();
		finances.put(f.id, f);
		return f;
	}

	// ---- shops
	Shop newShop(int creator, String name, String address, double lat, double lon, boolean eshop) {
		Shop s = new Shop();
		s.id = nextShop++;
		s.creator = creator;
		s.name = name;
		s.address = address == null ? "" : address;
		s.lat = lat;
		s.lon = lon;
		s.eshop = eshop;
		if (eshop)
			s.cats.add(11);
		shops.put(s.id, s);
		return s;
	}

	Shop shopByName(String name) {
		for (Shop s : shops.values()) {
			if (s.name.equals(name))
				return s;
		}
		return null;
	}

	double avgRate(int shopId) {
		double sum = 0;
		int n = 0;
		for (Review r : reviews.values()) {
			if (r.shopId == shopId) {
				sum += r.rate;
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	Review review(int shopId, int userId) {
		for (Review r : reviews.values()) {
			if (r.shopId == shopId && r.userId == userId)
				return r;
		}
		return null;
	}

	Review newReview() {
		Review r = new Review();
		r.id = nextReview++;
		reviews.put(r.id, r);
		return r;
	}

	// ---- comments, emotions, todos, logs, events
	Comment newComment() {
		Comment c = new Comment();
		c.id = nextComment++;
		c.time = System.currentTimeMillis();
		comments.put(c.id, c);
		return c;
	}

	int commentCnt(int financeId) {
		int n = 0;
		for (Comment c : comments.values()) {
			if (c.financeId == financeId)
				n++;
		}
		return n;
	}

	Emotion emotion(int financeId, int userId) {
		for (Emotion e : emotions.values()) {
			if (e.financeId == financeId && e.userId == userId)
				return e;
		}
		return null;
	}

	Emotion newEmotion() {
		Emotion e = new Emotion();
		e.id = nextEmotion++;
		emotions.put(e.id, e);
		return e;
	}

	int emotionCnt(int financeId) {
		int n = 0;
		for (Emotion e : emotions.values()) {
			if (e.financeId == financeId)
				n++;
		}
		return n;
	}

	Todo newTodo() {
		Todo t = new Todo();
		t.id = nextTodo++;
		t.time = System.currentTimeMillis();
		todos.put(t.id, t);
		return t;
	}

	Log log(int userId, String kind, String text) {
		Log l = new Log();
		l.id = nextLog++;
		l.userId = userId;
		l.kind = kind;
		l.text = text == null ? "" : text;
		l.time = System.currentTimeMillis();
		logs.add(l);
		return l;
	}

	Event event(int recipient, int actor, int feedType, String eventType, int mainId, int subId, String mainInfo, String subInfo,
			int financeId) {
		Event e = new Event();
		e.id = nextEvent++;
		e.ts = tick();
		e.time = System.currentTimeMillis();
		e.recipient = recipient;
		e.actor = actor;
		e.feedType = feedType;
		e.eventType = eventType;
		e.mainId = mainId;
		e.subId = subId;
		e.mainInfo = mainInfo == null ? "" : mainInfo;
		e.subInfo = subInfo == null ? "" : subInfo;
		e.financeId = financeId;
		events.add(e);
		return e;
	}

	// ---- JSON shapes
	void putUser(JSONObject o, User u) throws JSONException {
		o.put("user_id", u.id);
		o.put("username", u.username);
		o.put("avatar", u.avatar);
		o.put("gender", u.gender);
	}

	JSONObject user(User u, int viewer) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		putUser(o, u);
		o.put("email", u.email);
		int fc = financeCnt(u.id);
		o.put("finance_cnt", fc);
		int friends = 0, followers = 0, following = 0, written = 0;
		for (User x : users.values()) {
			if (x.id == u.id)
				continue;
			if (follows(x.id, u.id))
				followers++;
			if (follows(u.id, x.id))
				following++;
			if (agreed(u.id, x.id) == 3)
				friends++;
		}
		for (Comment c : comments.values()) {
			if (c.userId == u.id)
				written++;
		}
		o.put("friend_cnt", friends);
		o.put("follower_cnt", followers);
		o.put("following_cnt", following);
		o.put("user_point", 10 * fc + written);
		o.put("weibo_uid", u.weiboUid);
		o.put("use_getcai", 1);
		o.put("use_picamera", 0);
		if (viewer != u.id) {
			int agreed = agreed(viewer, u.id);
			o.put("agreed", agreed);
			if (agreed != 0) {
				o.put("friend_type", agreed == 1 ? "FOLLOWED" : agreed == 2 ? "BEEN_FOLLOWED" : "IS_FRIEND");
				o.put("friend_time", tTime(relationTime(viewer, u.id)));
			}
		}
		return o;
	}

	JSONObject shop(Shop s) throws JSONException {
		JSONObject o = new JSONObject();
		putShop(o, s);
		o.put("avg_rate", avgRate(s.id));
		StringBuilder cats = new StringBuilder();
		for (int c : s.cats)
			cats.append(',').append(c);
		o.put("finance_category_list", cats.toString());
		return o;
	}

	private void putShop(JSONObject o, Shop s) throws JSONException {
		o.put("shop_id", s.id);
		o.put("shop_name", s.name);
		o.put("shop_address", s.address);
		o.put("shop_lat", s.lat);
		o.put("shop_lon", s.lon);
	}

	JSONObject finance(Finance fin, int viewer) throws JSONException {
		JSONObject o = new JSONObject(fin.f.toString());
		o.put("finance_id", fin.id);
		o.put("last_timestamp", fin.lastTs);
		o.put("removed", fin.removed ? 1 : 0);
		o.put("comment_cnt", commentCnt(fin.id));
		o.put("emotion_cnt", emotionCnt(fin.id));
		Emotion mine = emotion(fin.id, viewer);
		o.put("emotion_type", mine == null ? 0 : mine.type);
		putUser(o, users.get(fin.owner));
		Shop s = shops.get(fin.f.optInt("shop_id", 0));
		if (s != null) {
			putShop(o, s);
		} else {
			o.remove("shop_id");
		}
		if (fin.owner != viewer && fin.f.optInt("hide_loc", 0) == 1) {
			o.put("finance_lat", 0.0);
			o.put("finance_lon", 0.0);
		}
		return o;
	}

	JSONObject comment(Comment c) throws JSONException {
		JSONObject o = new JSONObject();
		Finance fin = finances.get(c.financeId);
		o.put("comment_id", c.id);
		o.put("comment_note", c.note);
		o.put("comment_time", tTime(c.time));
		o.put("finance_id", c.financeId);
		if (fin != null) {
			o.put("finance_user_name", users.get(fin.owner).username);
			o.put("finance_note", fin.f.optString("finance_note", ""));
		}
		putUser(o, users.get(c.userId));
		return o;
	}

	JSONObject emotion(Emotion e) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("emotion_id", e.id);
		o.put("emotion_type", e.type);
		o.put("emotion_time", tTime(e.time));
		o.put("finance_id", e.financeId);
		putUser(o, users.get(e.userId));
		return o;
	}

	JSONObject review(Review r) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("review_id", r.id);
		o.put("shop_id", r.shopId);
		o.put("rate", r.rate);
		o.put("review_desc", r.desc);
		o.put("review_time", tTime(r.time));
		o.put("user_id", r.userId);
		o.put("username", users.get(r.userId).username);
		return o;
	}

	JSONObject todo(Todo t) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("todo_id", t.id);
		o.put("todo_status", t.status);
		o.put("todo_note", t.note);
		o.put("todo_time", tTime(t.time));
		if (t.endTime != 0)
			o.put("todo_end_time", tTime(t.endTime));
		Finance fin = finances.get(t.financeId);
		if (fin != null) {
			o.put("finance_id", fin.id);
			o.put("user_id", fin.owner);
			o.put("username", users.get(fin.owner).username);
		}
		Shop s = shops.get(t.shopId != 0 ? t.shopId : fin != null ? fin.f.optInt("shop_id", 0) : 0);
		if (s != null) {
			o.put("shop_id", s.id);
			o.put("shop_name", s.name);
		}
		User c = users.get(t.creator);
		o.put("todo_user_id", c.id);
		o.put("todo_username", c.username);
		o.put("todo_avatar", c.avatar);
		o.put("todo_gender", c.gender);
		return o;
	}

	JSONObject event(Event e, int viewer) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("feed_id", e.id);
		o.put("feed_type", e.feedType);
		if (e.eventType != null)
			o.put("event_type", e.eventType);
		o.put("main_id", e.mainId);
		o.put("main_info", e.mainInfo);
		o.put("sub_id", e.subId);
		o.put("sub_info", e.subInfo);
		o.put("feed_time", tTime(e.time));
		o.put("is_new", e.id > users.get(viewer).readFeedId ? 1 : 0);
		o.put("pi_image_type", "GETCAI");
		putUser(o, users.get(e.actor));
		Finance fin = finances.get(e.financeId);
		if (fin != null && visible(fin, viewer) && !fin.removed)
			o.put("finance", finance(fin, viewer));
		return o;
	}

	JSONObject tag(Tag t) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("tag_id", t.id);
		o.put("tag_name", t.name);
		o.put("use_cnt", t.uses);
		return o;
	}

	static JSONArray array(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		for (JSONObject o : list)
			a.put(o);
		return a;
	}
}
