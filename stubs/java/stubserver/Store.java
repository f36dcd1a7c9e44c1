// Part of the stand-in for the app's backend server (see BackendServer): its in-memory data and the
// /admin/<name>.htm endpoints the app posts to.
package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's backend server: the in-memory data and the /admin/<name>.htm
 * endpoints, as the README describes. One lock (this) guards everything.
 */
final class Store {
	static final class User { String id, userName, password, trueName, email = "", phone = "", qq = "", ww = "", address = "", city = ""; boolean jigou; }
	static final class Relation { String id, owner, other, kind, nickname = "", email = "", phone = "", qq = "", ww = ""; }
	static final class Request { String id, from, to, kind, time, state = "P"; }
	static final class Book { String id, isbn, name, pub, author, prices, date, pages, content; }
	static final class Entry { String id, book, owner, type, price, flag = "0", addtime; }
	static final class Flow { String id, type, entry, owner, other, code, state = "P", changeType = "0", addtime, changetime = "", loan = ""; }

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String NO_USER = "用户不存在，请重新登录", GONE = "该信息不存在或已处理";

	private final String version;
	private long next = 10001;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> bindings = new HashMap<>(); // type + ":" + uid -> user id
	private final Map<String, Relation> relations = new LinkedHashMap<>();
	private final Map<String, Request> requests = new LinkedHashMap<>();
	private final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	private final Map<String, Flow> flows = new LinkedHashMap<>();
	private final List<Map<String, Object>> suggestions = new ArrayList<>();

	Store(String version) {
		this.version = version;
	}

	/** The reply of /admin/<name>.htm, or null when there is no such endpoint. */
	synchronized Map<String, Object> handle(String name, Map<String, String> params) {
		P p = new P(params);
		switch (name) {
		case "user_login": return login(p);
		case "user_register": return p.has("id") && p.has("userId") ? sendRequest(p) : register(p);
		case "user_register_for_three": return registerForThree(p);
		case "user_password_update": return passwordUpdate(p);
		case "user_update": return userUpdate(p);
		case "user_delete": return userDelete(p);
		case "user_find": return userFind(p, false);
		case "user_find_new": return userFind(p, true);
		case "user_friend_find": return relationFind(p, "0");
		case "user_family_find": return relationFind(p, "1");
		case "user_jigou_find": return jigouFind(p);
		case "user_friend_shenqing": return requestList(p, true);
		case "user_friend_send": return requestList(p, false);
		case "user_friend_update": return requestAnswer(p);
		case "user_book_find": return userBookFind(p);
		case "user_friend_book_find": return relationBookFind(p, "0");
		case "user_family_book_find": return relationBookFind(p, "1");
		case "user_booktypenum_find": return bookTypeNum(p);
		case "book_find": return bookFind(p);
		case "book_register": return bookRegister(p);
		case "book_flow_edit": return bookFlowEdit(p);
		case "book_delete": return bookDelete(p);
		case "application_info": return application(p);
		case "notarize_info": return notarize(p);
		case "flow_link_delete": return flowDelete(p);
		case "flow_link_list_find_new": return flowListNew(p);
		case "flow_user_list_find_new": return flowRows(p, "c");
		case "flow_link_list_find": return flowListOld(p);
		case "flow_user_list_find": return flowUserListOld(p);
		case "flow_link_war_show": return warShow(p);
		case "flow_link_numb_find_new": return linkNumbers(p);
		case "flow_user_numb_find_new": return userNumbers(p);
		case "suggestion_insert": return suggestion(p);
		case "version_find": return ok(version);
		default: return null;
		}
	}

	/** Request params: missing, "" and "null" are all "", values trimmed. */
	static final class P {
		private final Map<String, String> m;
		P(Map<String, String> m) { this.m = m; }
		String get(String k) {
			String v = m.get(k);
			v = v == null ? "" : v.trim();
			return v.equals("null") ? "" : v;
		}
		boolean has(String k) { return !get(k).isEmpty(); }
	}

	// ---- helpers

	private String newId() {
		return String.valueOf(next++);
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static Map<String, Object> ok(Object note) {
		return m("result", "true", "note", note);
	}

	static Map<String, Object> fail(String note) {
		return m("result", "false", "note", note);
	}

	/** A list reply; an empty list is answered as the app's list screens expect: result "false" and a note. */
	static Map<String, Object> list(List<Object> rows, String none) {
		return rows.isEmpty() ? fail(none) : ok(rows);
	}

	private static <T> List<T> newestFirst(Iterable<T> c) {
		List<T> l = new ArrayList<>();
		for (T t : c) l.add(t);
		Collections.reverse(l);
		return l;
	}

	private User byName(String name) {
		for (User u : users.values()) if (!name.isEmpty() && u.userName.equals(name)) return u;
		return null;
	}

	private User newUser(String userName, String password, String trueName) {
		User u = new User();
		u.id = newId();
		u.userName = userName;
		u.password = password;
		u.trueName = trueName.isEmpty() ? userName : trueName;
		users.put(u.id, u);
		return u;
	}

	private static Map<String, Object> info(User u) {
		return m("id", u.id, "username", u.userName, "trueName", u.trueName, "peoplenu", u.id, "mobilephone", u.phone,
				"qq", u.qq, "ww", u.ww, "email", u.email, "city", u.city, "address", u.address, "jigou", u.jigou ? "1" : "0");
	}

	private static Map<String, Object> withInfo(String note, User u) {
		Map<String, Object> r = ok(note);
		r.put("userinfo", info(u));
		return r;
	}

	private static String or(String override, String own) {
		return override.isEmpty() ? own : override;
	}

	private Map<String, Object> peopleRow(User u, Relation r) {
		String phone = r == null ? u.phone : or(r.phone, u.phone);
		return m("id", u.id, "userName", u.userName, "trueName", r == null ? u.trueName : or(r.nickname, u.trueName),
				"email", r == null ? u.email : or(r.email, u.email), "telephone", phone, "mobile", phone, "mobilephone", phone,
				"qq", r == null ? u.qq : or(r.qq, u.qq), "ww", r == null ? u.ww : or(r.ww, u.ww), "address", u.address,
				"city", u.city, "peoplenu", u.id, "trueid", r == null ? "" : r.id);
	}

	private Relation relation(String owner, String other, String kind) {
		for (Relation r : relations.values())
			if (r.owner.equals(owner) && r.other.equals(other) && r.kind.equals(kind)) return r;
		return null;
	}

	private void relate(String owner, String other, String kind) {
		if (relation(owner, other, kind) != null) return;
		Relation r = new Relation();
		r.id = newId();
		r.owner = owner;
		r.other = other;
		r.kind = kind;
		relations.put(r.id, r);
	}

	// ---- users and relations

	private Map<String, Object> login(P p) {
		User u = byName(p.get("name"));
		if (u == null || !u.password.equals(p.get("password"))) return fail("用户名或密码错误");
		return withInfo("登录成功", u);
	}

	private Map<String, Object> register(P p) {
		String name = p.get("loginId");
		if (name.isEmpty()) return fail("用户名不能为空");
		if (!p.has("password")) return fail("密码不能为空");
		if (byName(name) != null) return fail("用户名已存在");
		User u = newUser(name, p.get("password"), p.get("username"));
		u.phone = p.get("phone");
		u.email = p.get("email");
		u.qq = p.get("qq");
		u.ww = p.get("ww");
		u.city = p.get("city");
		u.address = p.get("address");
		u.jigou = p.get("jigou").equals("1");
		return withInfo("注册成功", u);
	}

	private Map<String, Object> sendRequest(P p) {
		String kind = p.get("type");
		if (!kind.equals("0") && !kind.equals("1")) return fail("参数错误");
		User from = users.get(p.get("id")), to = users.get(p.get("userId"));
		if (from == null || to == null) return fail("用户不存在");
		if (from == to) return fail("不能添加自己");
		if (relation(from.id, to.id, kind) != null) return fail(kind.equals("0") ? "对方已经是您的好友" : "对方已经是您的家人");
		for (Request r : requests.values())
			if (r.state.equals("P") && r.from.equals(from.id) && r.to.equals(to.id) && r.kind.equals(kind))
				return fail("您已发送过申请，请等待对方处理");
		Request r = new Request();
		r.id = newId();
		r.from = from.id;
		r.to = to.id;
		r.kind = kind;
		r.time = now();
		requests.put(r.id, r);
		return ok("申请已发送");
	}

	private Map<String, Object> registerForThree(P p) {
		String type = p.get("type"), three = p.get("three"), code = p.get("typecode");
		if (!type.equals("1") && !type.equals("2") && !type.equals("3")) return fail("参数错误");
		String key = type + ":" + three;
		User u;
		if (code.equals("3")) {
			u = three.isEmpty() ? null : users.get(bindings.get(key));
			if (u == null) return fail("该第三方账号尚未注册");
			return withInfo("登录成功", u);
		}
		if (three.isEmpty()) return fail("参数错误");
		if (code.equals("2")) {
			String name = p.get("username");
			if (name.isEmpty()) return fail("用户名不能为空");
			if (byName(name) != null) return fail("用户名已存在");
			if (bindings.containsKey(key)) return fail("该第三方账号已绑定其他用户");
			u = newUser(name, p.get("password"), p.get("truename"));
			u.city = p.get("city");
		} else if (code.equals("1")) {
			u = byName(p.get("username"));
			if (u == null || !u.password.equals(p.get("password"))) return fail("用户名或密码错误");
			String bound = bindings.get(key);
			if (bound != null && !bound.equals(u.id)) return fail("该第三方账号已绑定其他用户");
		} else {
			return fail("参数错误");
		}
		bindings.put(key, u.id);
		return withInfo(code.equals("2") ? "注册成功" : "绑定成功", u);
	}

	private Map<String, Object> passwordUpdate(P p) {
		User u = byName(p.get("loginId"));
		if (u == null) return fail("用户不存在");
		if (!p.has("phone")) return fail("请输入手机号");
		if (!p.get("phone").equals(u.phone)) return fail("手机号与注册时填写的不一致");
		if (!p.has("password")) return fail("密码不能为空");
		u.password = p.get("password");
		return ok("修改成功");
	}

	private Map<String, Object> userUpdate(P p) {
		String id = p.get("userid");
		Relation r = relations.get(id);
		if (r != null) {
			if (p.has("truename")) r.nickname = p.get("truename");
			if (p.has("email")) r.email = p.get("email");
			if (p.has("qq")) r.qq = p.get("qq");
			if (p.has("ww")) r.ww = p.get("ww");
			if (p.has("shouji")) r.phone = p.get("shouji");
			return ok("修改成功");
		}
		User u = users.get(id);
		if (u == null) return fail("该好友不存在");
		if (p.has("truename")) u.trueName = p.get("truename");
		if (p.has("email")) u.email = p.get("email");
		if (p.has("qq")) u.qq = p.get("qq");
		if (p.has("ww")) u.ww = p.get("ww");
		if (p.has("shouji")) u.phone = p.get("shouji");
		if (p.has("city")) u.city = p.get("city");
		if (p.has("address")) u.address = p.get("address");
		return ok("修改成功");
	}

	private Map<String, Object> userDelete(P p) {
		Relation r = relations.remove(p.get("userid"));
		if (r == null) return fail("该好友不存在");
		Relation back = relation(r.other, r.owner, r.kind);
		if (back != null) relations.remove(back.id);
		return ok("删除成功");
	}

	private Map<String, Object> userFind(P p, boolean byId) {
		String un = p.get("username").toLowerCase(), tn = p.get("truename").toLowerCase(), qq = p.get("qq"),
				ww = p.get("ww"), phone = p.get("shouji"), email = p.get("email"), id = byId ? p.get("friendid") : "";
		if ((un + tn + qq + ww + phone + email + id).isEmpty()) return fail("请至少填写一项查询信息");
		List<Object> rows = new ArrayList<>();
		for (User u : users.values()) {
			if (u.jigou || !u.userName.toLowerCase().contains(un) || !u.trueName.toLowerCase().contains(tn)) continue;
			if ((qq.isEmpty() || qq.equals(u.qq)) && (ww.isEmpty() || ww.equals(u.ww)) && (phone.isEmpty() || phone.equals(u.phone))
					&& (email.isEmpty() || email.equalsIgnoreCase(u.email)) && (id.isEmpty() || id.equals(u.id)))
				rows.add(peopleRow(u, null));
		}
		return ok(rows);
	}

	private Map<String, Object> relationFind(P p, String kind) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		List<Object> rows = new ArrayList<>();
		for (Relation r : relations.values())
			if (r.owner.equals(me.id) && r.kind.equals(kind)) rows.add(peopleRow(users.get(r.other), r));
		return list(rows, kind.equals("0") ? "暂无好友" : "暂无家人");
	}

	private Map<String, Object> jigouFind(P p) {
		String city = p.get("city");
		List<Object> rows = new ArrayList<>();
		for (User u : users.values()) if (u.jigou && (city.isEmpty() || city.equals(u.city))) rows.add(peopleRow(u, null));
		return list(rows, "暂无机构");
	}

	private Map<String, Object> requestList(P p, boolean both) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		List<Object> rows = new ArrayList<>();
		for (Request r : newestFirst(requests.values())) {
			if (!r.state.equals("P")) continue;
			if (r.to.equals(me.id)) rows.add(requestRow(r, r.from, "0"));
			else if (both && r.from.equals(me.id)) rows.add(requestRow(r, r.to, "1"));
		}
		return both ? list(rows, "暂无好友申请") : ok(rows);
	}

	private Map<String, Object> requestRow(Request r, String other, String type) {
		return m("id", r.kind, "parentid", other, "trueName", users.get(other).trueName, "userName", users.get(other).userName,
				"type", type, "time", r.time, "requestid", r.id);
	}

	private Map<String, Object> requestAnswer(P p) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		String type = p.get("type"), from = p.get("parentid");
		if (!type.equals("0") && !type.equals("1")) return fail("参数错误");
		Request found = null;
		for (Request r : requests.values())
			if (r.state.equals("P") && r.from.equals(from) && r.to.equals(me.id)) { found = r; break; }
		if (found == null) return fail("没有找到该申请");
		if (type.equals("1")) {
			found.state = "R";
			return ok("操作成功");
		}
		found.state = "A";
		relate(me.id, from, found.kind);
		relate(from, me.id, found.kind);
		for (Request r : requests.values()) // a crossed request the other way is settled too
			if (r.state.equals("P") && r.from.equals(me.id) && r.to.equals(from) && r.kind.equals(found.kind)) r.state = "A";
		return ok("操作成功");
	}

	// ---- books

	private Flow holdingFlow(Entry e) {
		for (Flow f : flows.values())
			if (f.entry.equals(e.id) && isRequest(f.type) && (f.state.equals("AG") || f.state.equals("LOAN"))) return f;
		return null;
	}

	private boolean hasOpenFlow(Entry e) {
		for (Flow f : flows.values()) if (f.entry.equals(e.id) && !f.state.equals("DONE")) return true;
		return false;
	}

	private Map<String, Object> bookRow(Entry e) {
		Book b = books.get(e.book);
		User o = users.get(e.owner);
		Flow f = holdingFlow(e);
		return m("id", e.id, "bookid", e.id, "bookName", b.name, "publishingCompany", b.pub, "author", b.author, "ISBN", b.isbn,
				"pageNum", b.pages, "content", b.content, "prices", e.price, "publishingDate", b.date, "type", e.type,
				"flag", e.flag, "changeType", f == null ? "0" : f.changeType,
				"flowcontent", f != null && f.state.equals("LOAN") ? f.other : "", "userId", o.id, "userid", o.id,
				"userName", o.userName, "trueName", o.trueName, "addtime", e.addtime);
	}

	private Map<String, Object> userBookFind(P p) {
		User u = users.get(p.get("userId"));
		if (u == null) return fail("用户不存在");
		String type = p.get("type");
		List<Object> rows = new ArrayList<>();
		for (Entry e : newestFirst(entries.values())) if (e.owner.equals(u.id) && e.type.equals(type)) rows.add(bookRow(e));
		return list(rows, "暂无书籍");
	}

	private Map<String, Object> relationBookFind(P p, String kind) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		Set<String> others = new HashSet<>();
		for (Relation r : relations.values()) if (r.owner.equals(me.id) && r.kind.equals(kind)) others.add(r.other);
		String type = p.get("type");
		List<Object> rows = new ArrayList<>();
		for (Entry e : newestFirst(entries.values())) if (others.contains(e.owner) && e.type.equals(type)) rows.add(bookRow(e));
		return list(rows, "暂无书籍");
	}

	private Map<String, Object> bookTypeNum(P p) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		int[] n = new int[6];
		for (Entry e : entries.values()) if (e.owner.equals(me.id) && e.type.matches("[1235]")) n[Integer.parseInt(e.type)]++;
		int lent = 0, borrowed = 0;
		for (Flow f : flows.values()) {
			if (!f.state.equals("LOAN")) continue;
			if (f.owner.equals(me.id)) lent++;
			if (f.other.equals(me.id)) borrowed++;
		}
		return m("result", "true", "gcs_jichu", List.of(List.of(1, lent)), "gcs_jieru", List.of(List.of(1, borrowed)),
				"note", List.of(List.of(1, n[1]), List.of(2, n[2]), List.of(3, n[3]), List.of(5, n[5])));
	}

	private Book catalogued(String isbn) {
		if (isbn.isEmpty() || isbn.equals("EMPTY")) return null;
		for (Book b : books.values()) if (b.isbn.equals(isbn)) return b;
		return null;
	}

	private static boolean has(String value, String part) {
		return part.isEmpty() || value.toLowerCase().contains(part.toLowerCase());
	}

	private Map<String, Object> bookFind(P p) {
		String type = p.get("type"), code = p.get("code");
		if (type.equals("3")) {
			Book b = catalogued(code);
			if (b == null) return fail("书库中没有该书");
			return ok(m("id", b.id, "ISBN", b.isbn, "bookName", b.name, "publishingCompany", b.pub, "author", b.author,
					"prices", b.prices, "publishingDate", b.date, "pageNum", b.pages, "content", b.content));
		}
		if (!type.matches("[125]")) return fail("参数错误");
		String me = p.get("userid");
		List<Object> rows = new ArrayList<>();
		for (Entry e : newestFirst(entries.values())) {
			Book b = books.get(e.book);
			if (e.type.equals(type) && !e.owner.equals(me) && (code.isEmpty() || code.equals(b.isbn)) && has(b.name, p.get("name"))
					&& has(b.author, p.get("author")) && has(b.pub, p.get("publishingCompany")))
				rows.add(bookRow(e));
		}
		return ok(rows);
	}

	private Map<String, Object> bookRegister(P p) {
		User u = users.get(p.get("userId"));
		if (u == null) return fail("请先登录");
		String type = p.get("type"), code = p.get("code");
		if (!type.matches("[1235]")) return fail("参数错误");
		Book b = catalogued(code);
		if (b == null) {
			if (!p.has("name")) return fail("书名不能为空！");
			b = new Book();
			b.id = newId();
			b.isbn = code.equals("EMPTY") ? "" : code;
			b.name = p.get("name");
			b.pub = p.get("publishingCompany");
			b.author = p.get("author");
			b.prices = p.get("prices");
			b.date = p.get("publishingDate");
			b.pages = p.get("pageNum");
			b.content = p.get("content");
			books.put(b.id, b);
		}
		Entry e = new Entry();
		e.id = newId();
		e.book = b.id;
		e.owner = u.id;
		e.type = type;
		e.price = p.get("prices");
		e.addtime = now();
		entries.put(e.id, e);
		Map<String, Object> r = ok("入库成功");
		r.put("id", e.id);
		return r;
	}

	private Map<String, Object> bookFlowEdit(P p) {
		String key = p.get("ISBN"), me = p.get("userId"), type = p.get("type");
		Entry e = entries.get(key);
		if (e == null && !key.isEmpty())
			for (Entry x : entries.values()) if (x.owner.equals(me) && books.get(x.book).isbn.equals(key)) { e = x; break; }
		if (e == null) return fail("该书不存在");
		if (!e.owner.equals(me)) return fail("无权修改该书");
		if (e.flag.equals("1")) return fail("书被借出尚未归还");
		if (hasOpenFlow(e)) return fail("该书有未处理完结的申请，请先处理");
		if (!type.matches("[1235]")) return fail("参数错误");
		e.type = type;
		e.price = p.get("price");
		return ok("修改成功");
	}

	private Map<String, Object> bookDelete(P p) {
		Entry e = entries.get(p.get("flowid"));
		if (e == null) return fail("该书不存在");
		if (e.flag.equals("1") || hasOpenFlow(e)) return fail("该书有未处理完结的申请，不能删除");
		entries.remove(e.id);
		return ok("删除成功");
	}

	// ---- flows

	private static boolean isRequest(String type) {
		return type.equals("4") || type.equals("7") || type.equals("8");
	}

	/** The listing type a request type asks for: borrow 7 - lend 1, buy 4 - sell 2, drift 8 - drift 5. */
	private static String listing(String flowType) {
		return flowType.equals("7") ? "1" : flowType.equals("4") ? "2" : "5";
	}

	private Flow newFlow(String type, Entry e, String owner, String other, String loan) {
		Flow f = new Flow();
		f.id = newId();
		f.type = type;
		f.entry = e.id;
		f.owner = owner;
		f.other = other;
		f.code = books.get(e.book).isbn;
		f.addtime = now();
		f.loan = loan;
		flows.put(f.id, f);
		return f;
	}

	private static void set(Flow f, String state, String changeType) {
		f.state = state;
		if (changeType != null) f.changeType = changeType;
		f.changetime = now();
	}

	/** Ends the open flows of one type tied to a loan (or, for type null, to an entry), except one. */
	private void close(String type, String loan, String entry, Flow except) {
		for (Flow f : flows.values())
			if (f != except && !f.state.equals("DONE") && !f.state.equals("LOAN") && (type == null || f.type.equals(type))
					&& (loan == null || f.loan.equals(loan)) && (entry == null || f.entry.equals(entry)))
				set(f, "DONE", null);
	}

	private Flow openOf(String type, Flow loan) {
		for (Flow f : flows.values())
			if (f.type.equals(type) && f.loan.equals(loan.id) && !f.state.equals("DONE")) return f;
		return null;
	}

	private Map<String, Object> returnRequest(Flow loan) {
		if (openOf("6", loan) != null) return fail("已申请还书，请等待对方确认");
		close("14", loan.id, null, null);
		newFlow("6", entries.get(loan.entry), loan.owner, loan.other, loan.id);
		return ok("申请已发送");
	}

	private Map<String, Object> application(P p) {
		String type = p.get("type"), code = p.get("code"), bookId = p.get("bookId");
		if (!isRequest(type) && !type.equals("6") && !type.equals("14")) return fail("参数错误");
		User o = users.get(p.get("userId")), r = users.get(p.get("borrowId"));
		if (o == null || r == null) return fail(NO_USER);
		Entry e = entries.get(bookId);
		if (isRequest(type)) {
			if (e == null && bookId.isEmpty() && !code.isEmpty()) {
				for (Entry x : entries.values()) {
					if (!x.owner.equals(o.id) || !books.get(x.book).isbn.equals(code)) continue;
					int score = (x.type.equals(listing(type)) ? 2 : 0) + (x.flag.equals("0") ? 1 : 0);
					if (e == null || score > (e.type.equals(listing(type)) ? 2 : 0) + (e.flag.equals("0") ? 1 : 0)) e = x;
				}
			}
			if (e == null || !e.owner.equals(o.id)) return fail("该书不存在");
			if (o == r) return fail("不能申请自己的书籍");
			if (e.flag.equals("1"))
				return fail(type.equals("7") ? "该书已被借出" : type.equals("4") ? "该书已被购买" : "该书已经飘走");
			if (!e.type.equals(listing(type))) return fail("该书当前不可申请");
			for (Flow f : flows.values())
				if (f.entry.equals(e.id) && f.other.equals(r.id) && isRequest(f.type) && !f.state.equals("DONE"))
					return fail("您已发出申请，请等待对方处理");
			newFlow(type, e, o.id, r.id, "");
			return ok("申请已发送");
		}
		Flow loan = null;
		for (Flow f : flows.values()) {
			if (!f.state.equals("LOAN") || !f.owner.equals(o.id) || !f.other.equals(r.id)) continue;
			if (bookId.isEmpty() ? code.isEmpty() || code.equals(f.code) : bookId.equals(f.entry)) { loan = f; break; }
		}
		if (loan == null) return fail("没有找到借阅记录");
		if (type.equals("6")) return returnRequest(loan);
		if (openOf("14", loan) != null) return fail("已提醒过对方");
		newFlow("14", entries.get(loan.entry), o.id, r.id, loan.id);
		return ok("申请已发送");
	}

	private Map<String, Object> notarize(P p) {
		Flow f = flows.get(p.get("id"));
		if (f == null || f.state.equals("DONE")) return fail(GONE);
		String me = p.get("userId");
		if (!me.equals(f.owner) && !me.equals(f.other)) return fail("无权处理该信息");
		Entry e = entries.get(f.entry);
		String type = p.get("type");
		if (type.equals("0")) {
			if (!f.state.equals("P")) return fail("该申请已处理");
			int ct;
			try {
				ct = Integer.parseInt(p.get("changeType"));
			} catch (NumberFormatException x) {
				ct = 0;
			}
			if (ct < 1 || ct > 8) return fail("参数错误");
			boolean agree = ct <= 4;
			if (isRequest(f.type)) {
				String[] codes = f.type.equals("4") ? new String[] {"1", "5"} : f.type.equals("7") ? new String[] {"3", "7"} : new String[] {"4", "8"};
				if (agree) {
					if (e.flag.equals("1")) return fail("该书已被借出或已同意他人的申请");
					e.flag = "1";
					set(f, "AG", codes[0]);
				} else {
					set(f, "RF", codes[1]);
				}
			} else if (f.type.equals("6")) {
				set(f, agree ? "AG" : "DONE", agree ? "2" : "6");
			} else if (agree) { // 14: the borrower agrees to return the book
				set(f, "DONE", "2");
				Flow loan = flows.get(f.loan);
				if (loan != null && loan.state.equals("LOAN") && openOf("6", loan) == null) returnRequest(loan);
			} else {
				set(f, "RF", "6");
			}
			return ok("操作成功");
		}
		if (!type.equals("1")) return fail("参数错误");
		String s = f.state;
		if (isRequest(f.type) && s.equals("AG") && !f.type.equals("7")) {
			set(f, "DONE", null);
			e.owner = f.other;
			e.type = "3";
			e.flag = "0";
			close(null, null, e.id, f);
		} else if (f.type.equals("7") && s.equals("AG")) {
			set(f, "LOAN", null);
		} else if ((isRequest(f.type) || f.type.equals("14")) && s.equals("RF")) {
			set(f, "DONE", null);
		} else if (f.type.equals("6") && (s.equals("AG") || s.equals("P"))) {
			set(f, "DONE", s.equals("P") ? "2" : null);
			Flow loan = flows.get(f.loan);
			if (loan != null) {
				set(loan, "DONE", null);
				close("14", loan.id, null, null);
			}
			e.flag = "0";
		} else {
			return fail("该申请当前不能确认");
		}
		return ok("操作成功");
	}

	private Map<String, Object> flowDelete(P p) {
		Flow f = flows.get(p.get("flowId"));
		if (f == null || f.state.equals("DONE")) return fail(GONE);
		if (f.state.equals("LOAN")) return fail("书籍借阅中，不能撤销");
		String me = p.get("userId");
		if (!me.equals(f.owner) && !me.equals(f.other)) return fail("无权撤销该信息");
		if (f.state.equals("AG") && isRequest(f.type)) entries.get(f.entry).flag = "0";
		set(f, "DONE", null);
		return ok("撤销成功");
	}

	/** Whether flow f is in list "1" sent, "2" on loan, "3" received or "c" to confirm, of user u. */
	private static boolean inList(Flow f, String u, String list) {
		boolean o = f.owner.equals(u), r = f.other.equals(u), req = isRequest(f.type), six = f.type.equals("6"),
				p = f.state.equals("P"), ag = f.state.equals("AG"), rf = f.state.equals("RF");
		switch (list) {
		case "1": return req ? p && r || (ag || rf) && o : six ? p && r || ag && o : p && o || rf && r;
		case "2": return f.state.equals("LOAN") && (o || r);
		case "3": return p && (req || six ? o : r);
		default: return req ? (ag || rf) && r : (six ? ag : rf) && o;
		}
	}

	private Map<String, Object> flowRow(Flow f, String type, String counterpartOf) {
		Entry e = entries.get(f.entry);
		Book b = books.get(e.book);
		User o = users.get(f.owner), r = users.get(f.other);
		User main = counterpartOf == null ? o : counterpartOf.equals(o.id) ? r : o;
		return m("id", f.id, "type", type, "changeType", f.changeType, "bookid", f.entry, "bookName", b.name,
				"publishingCompany", b.pub, "author", b.author, "ISBN", b.isbn, "pageNum", b.pages, "content", b.content,
				"prices", e.price, "publishingDate", b.date, "flag", e.flag, "userId", main.id, "userName", main.userName,
				"trueName", main.trueName, "linkid", r.id, "linkname", r.userName, "linktrue", r.trueName,
				"addtime", f.addtime, "changetime", f.changetime, "flowcontent", r.id);
	}

	private List<Flow> listOf(String u, String list) {
		List<Flow> l = new ArrayList<>();
		for (Flow f : newestFirst(flows.values())) if (entries.containsKey(f.entry) && inList(f, u, list)) l.add(f);
		return l;
	}

	private Map<String, Object> flowRows(P p, String list) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		List<Object> rows = new ArrayList<>();
		for (Flow f : listOf(me.id, list)) rows.add(flowRow(f, f.type, null));
		return list(rows, "暂无信息");
	}

	private Map<String, Object> flowListNew(P p) {
		String type = p.get("type");
		if (!type.matches("[123]")) return fail("参数错误");
		return flowRows(p, type);
	}

	/** The old lists: rows name the caller's counterpart; loans are type 12 (I lent) / 13 (I borrowed). */
	private Map<String, Object> oldRows(P p, String[] types, String[] states, boolean asOwner, String rowType) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		List<Object> rows = new ArrayList<>();
		for (Flow f : newestFirst(flows.values())) {
			if (!entries.containsKey(f.entry) || !(asOwner ? f.owner : f.other).equals(me.id)) continue;
			if ((types == null || List.of(types).contains(f.type)) && List.of(states).contains(f.state))
				rows.add(flowRow(f, rowType == null ? f.type : rowType, me.id));
		}
		return ok(rows);
	}

	private Map<String, Object> flowListOld(P p) {
		String t = p.get("type");
		if (isRequest(t)) return oldRows(p, new String[] {t}, new String[] {"P"}, true, null);
		if (t.equals("6")) return oldRows(p, new String[] {t}, new String[] {"P", "AG"}, true, null);
		if (t.equals("12") || t.equals("13")) return oldRows(p, null, new String[] {"LOAN"}, t.equals("12"), t);
		return fail("参数错误");
	}

	private Map<String, Object> flowUserListOld(P p) {
		String t = p.get("type");
		if (!isRequest(t)) return fail("参数错误");
		return oldRows(p, new String[] {t}, new String[] {"AG", "RF"}, false, null);
	}

	private Map<String, Object> warShow(P p) {
		String t = p.get("type");
		if (!t.equals("0") && !t.equals("1")) return fail("参数错误");
		return oldRows(p, null, new String[] {"P", "AG", "RF"}, t.equals("0"), null);
	}

	private Map<String, Object> linkNumbers(P p) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		int friendRequests = 0;
		for (Request r : requests.values()) if (r.state.equals("P") && r.to.equals(me.id)) friendRequests++;
		return ok(List.of(m("haoyoushenqing", friendRequests, "shoudaoshenqing", listOf(me.id, "3").size(),
				"zaijieshuji", listOf(me.id, "2").size(), "fachuxinxi", listOf(me.id, "1").size())));
	}

	private Map<String, Object> userNumbers(P p) {
		User me = users.get(p.get("userId"));
		if (me == null) return fail(NO_USER);
		return ok(List.of(m("numb", listOf(me.id, "c").size())));
	}

	private Map<String, Object> suggestion(P p) {
		String title = p.get("title"), content = p.get("content").equals("0") ? "" : p.get("content");
		if (title.isEmpty() && content.isEmpty()) return fail("请输入内容!");
		suggestions.add(m("id", newId(), "userId", p.get("userId"), "title", title, "content", content, "time", now()));
		return ok("提交成功");
	}
}
