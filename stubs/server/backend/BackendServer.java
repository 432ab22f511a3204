// Stand-in for the app's backend (the hosts app.api-host.example and app.sportsapp.example named in
// the code): an in-memory server, freshly seeded from /backend/seed.json on every start, for tests
// and local runs. Every reply is computed from the stored or sent data.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	private static final String[] USER_FIELDS = {"id", "uid", "type", "first_name", "last_name", "email",
			"height", "weight", "serie", "role", "birthday", "picture", "thumbnail", "team_id", "team_name",
			"country_id", "country_name"};
	private static final String[] TEAM_FIELDS = {"id", "name", "city", "district", "country_id"};
	private static final String[] CAREER_FIELDS = {"id", "user_id", "team_id", "year", "team_name",
			"attendance", "role", "serie", "goals"};

	/** An error reply: code 1 is generic, 2 and up carry a message shown to the user as is. */
	@SuppressWarnings("serial")
	private static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static class Status {
		int id;
		int authorId;
		String text;
		String createdOn;
		String fbToken;
		List<Integer> users = new ArrayList<>();
		List<Integer> teams = new ArrayList<>();
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();

	private JSONArray countries;
	private JSONArray series;
	private JSONArray roles;
	private JSONArray careers;
	private final Map<Integer, JSONObject> teams = new TreeMap<>();
	private final Map<Integer, JSONObject> users = new TreeMap<>();
	private final Map<Integer, byte[]> avatars = new HashMap<>();
	private final Map<Integer, Status> statuses = new TreeMap<>();
	private final Map<Integer, Set<Integer>> follows = new HashMap<>();
	/** "blocker:author" pairs: that author's statuses no longer tag the blocker. */
	private final Set<String> blocks = new HashSet<>();
	private int nextUserId = 1, nextTeamId = 1, nextStatusId = 1;

	private BackendServer(HttpServer server) throws JSONException {
		this.server = server;
		loadSeed();
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a freshly seeded server on 127.0.0.1; port 0 picks a free port. */
	public static BackendServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			return new BackendServer(http);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("Bad seed data", e);
		}
	}

	/** The base URL, without a trailing slash, e.g. "http://127.0.0.1:8080". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The stored status record (author_id, tag ids, fb_token when one was sent), or null. */
	public synchronized JSONObject status(int id) {
		Status s = statuses.get(id);
		if (s == null) return null;
		try {
			JSONObject o = obj("id", s.id, "text", s.text, "created_on", s.createdOn, "author_id", s.authorId,
					"tagged_users", new JSONArray(s.users), "tagged_teams", new JSONArray(s.teams));
			if (s.fbToken != null) o.put("fb_token", s.fbToken);
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stored user record (password and access_token included) plus has_avatar, or null. */
	public synchronized JSONObject user(int id) {
		JSONObject u = users.get(id);
		if (u == null) return null;
		try {
			JSONObject copy = new JSONObject(u.toString());
			copy.put("has_avatar", avatars.containsKey(id));
			return copy;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(backend.url());
		Thread.currentThread().join();
	}

	/* ---------------------------------------------------------------- seed */

	private void loadSeed() throws JSONException {
		String text;
		try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
			if (in == null) throw new IllegalStateException("Missing resource /backend/seed.json");
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		JSONObject seed = new JSONObject(text);
		countries = seed.optJSONArray("countries");
		series = seed.optJSONArray("series");
		roles = seed.optJSONArray("roles");
		careers = seed.optJSONArray("careers");
		JSONArray list = seed.optJSONArray("teams");
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.optJSONObject(i);
			teams.put(t.optInt("id"), t);
			nextTeamId = Math.max(nextTeamId, t.optInt("id") + 1);
		}
		list = seed.optJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.optJSONObject(i);
			u.put("access_token", newToken());
			putAvatarUrl(u);
			users.put(u.optInt("id"), u);
			nextUserId = Math.max(nextUserId, u.optInt("id") + 1);
		}
	}

	/* ---------------------------------------------------------------- HTTP */

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
			String method = exchange.getRequestMethod().toUpperCase(Locale.US);
			byte[] body = exchange.getRequestBody().readAllBytes();

			if (parts.length == 2 && parts[0].equals("avatar") && method.equals("GET")) {
				byte[] jpeg = avatarBytes(parts[1]);
				if (jpeg == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
					exchange.sendResponseHeaders(200, jpeg.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(jpeg);
					}
				}
				return;
			}

			Map<String, String> params = new LinkedHashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseQuery(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
				parseMultipart(body, type, params, files);
			} else if (body.length > 0) {
				Charset charset = charsetOf(type);
				parseQuery(new String(body, StandardCharsets.ISO_8859_1), charset, params);
			}
			send(exchange, reply(method, parts, params, files));
		} catch (RuntimeException e) {
			send(exchange, error(1, "Errore del server: " + e));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String error(int code, String message) {
		return "{\"errorcode\":" + code + ",\"message\":" + JSONObject.quote(message) + ",\"data\":null}";
	}

	/** The charset that a form or a part declares (the app's forms declare UTF-8), else UTF-8. */
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String p : contentType.split(";")) {
				p = p.trim();
				if (p.toLowerCase(Locale.US).startsWith("charset=")) {
					try {
						return Charset.forName(p.substring(8).replace("\"", "").trim());
					} catch (RuntimeException ignored) { }
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	/** Decodes a=b&c=d into params; a key sent twice keeps its first value, a bare key reads "". */
	private static void parseQuery(String query, Charset charset, Map<String, String> params) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
			params.putIfAbsent(key, value);
		}
	}

	/** Splits a multipart/form-data body: parts with a filename go to files, the others to params. */
	private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
			Map<String, byte[]> files) {
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase(Locale.US).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
		}
		if (boundary == null) return;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
			if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
			int headersEnd = indexOf(body, headerEnd, pos);
			if (headersEnd < 0) break;
			int end = indexOf(body, nextDelimiter, headersEnd + 4);
			if (end < 0) break;
			String name = null, filename = null;
			Charset charset = StandardCharsets.UTF_8;
			for (String line : new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase(Locale.US);
				if (lower.startsWith("content-disposition:")) {
					name = headerParam(line, "name");
					filename = headerParam(line, "filename");
				} else if (lower.startsWith("content-type:") && lower.contains("charset=")) {
					charset = charsetOf(line.substring(13));
				}
			}
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
			if (name != null) {
				if (filename != null) files.put(name, content);
				else params.putIfAbsent(name, new String(content, charset));
			}
			pos = end + 2;
		}
	}

	private static String headerParam(String header, String key) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/* ---------------------------------------------------------------- calls */

	private synchronized byte[] avatarBytes(String file) {
		if (!file.matches("\\d+\\.jpg")) return null;
		return avatars.get(Integer.parseInt(file.substring(0, file.length() - 4)));
	}

	private synchronized String reply(String method, String[] parts, Map<String, String> p, Map<String, byte[]> files) {
		try {
			String name = parts[0];
			if (parts.length > 2 || (parts.length == 2 && !name.equals("player"))) {
				throw new Fail(1, "Chiamata sconosciuta: " + String.join("/", parts));
			}
			Object data;
			switch (name) {
				case "login": data = login(p); break;
				case "register": data = register(p); break;
				case "recover": data = recover(p); break;
				case "facebook_login": data = facebookLogin(p); break;
				case "facebook_register": data = facebookRegister(p); break;
				case "countries": data = countries; break;
				case "series": data = series; break;
				case "roles": data = roles; break;
				case "teams": data = teamList(); break;
				case "team": data = createTeam(p); break;
				case "players": data = players(p); break;
				case "player": data = player(parts.length == 2 ? parts[1] : p.get("id"), p); break;
				case "careers": data = careers(p); break;
				case "statuses":
					if (method.equals("POST")) data = createStatus(p);
					else if (method.equals("DELETE")) data = deleteStatus(p);
					else throw new Fail(1, "Metodo non supportato");
					break;
				case "untag": data = untag(p); break;
				case "user_stream": data = stream(p, intArg(p, "id"), 0, Set.of()); break;
				case "team_stream": data = stream(p, 0, intArg(p, "id"), Set.of()); break;
				case "home_stream": data = homeStream(p); break;
				case "following_team": data = following(p).contains(intArg(p, "team_id")); break;
				case "follow_team": data = follow(p, true); break;
				case "unfollow_team": data = follow(p, false); break;
				case "update": return update(p, files).toString();
				default: throw new Fail(1, "Chiamata sconosciuta: " + name);
			}
			return obj("errorcode", 0, "message", "", "data", data).toString();
		} catch (Fail f) {
			return error(f.code, f.getMessage());
		} catch (JSONException e) {
			return error(1, "Errore del server: " + e.getMessage());
		}
	}

	private Object login(Map<String, String> p) throws JSONException {
		JSONObject u = userByEmail(p.get("email"));
		if (u == null || !u.optString("password").equals(p.get("password"))) return obj("auth", false);
		return obj("auth", true, "user", userJson(u, true));
	}

	private Object register(Map<String, String> p) throws JSONException, Fail {
		String email = text(p.get("email")), password = p.get("password");
		if (email == null || password == null || password.isEmpty()) throw new Fail(2, "Email e password sono obbligatorie");
		if (userByEmail(email) != null) throw new Fail(2, "Email già registrata");
		JSONObject u = newUser(email, p.get("first_name"), p.get("last_name"), intArg(p, "type", 0));
		u.put("password", password);
		return userJson(u, true);
	}

	private Object recover(Map<String, String> p) throws Fail {
		if (userByEmail(p.get("email")) == null) throw new Fail(2, "Email non trovata");
		return true;
	}

	private Object facebookLogin(Map<String, String> p) throws JSONException {
		JSONObject u = userByUid(text(p.get("uid")));
		return u == null ? obj("auth", false) : obj("auth", true, "user", userJson(u, true));
	}

	private Object facebookRegister(Map<String, String> p) throws JSONException, Fail {
		String uid = text(p.get("uid"));
		if (uid == null) throw new Fail(2, "Account Facebook non valido");
		JSONObject u = userByUid(uid);
		if (u == null) u = userByEmail(p.get("email"));
		if (u == null) {
			u = newUser(text(p.get("email")), p.get("first_name"), p.get("last_name"), intArg(p, "user_type", 0));
			u.put("birthday", orNull(isoDate(p.get("birthday"))));
		}
		u.put("uid", uid);
		return userJson(u, true);
	}

	private Object teamList() throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject t : teams.values()) out.put(pick(t, TEAM_FIELDS));
		return out;
	}

	private Object createTeam(Map<String, String> p) throws JSONException, Fail {
		String name = text(p.get("name"));
		if (name == null) throw new Fail(2, "Il nome della squadra è obbligatorio");
		int id = nextTeamId++;
		JSONObject t = obj("id", id, "name", name, "city", orNull(text(p.get("city"))),
				"district", orNull(text(p.get("district"))), "country_id", intArg(p, "country_id", 0),
				"author_id", intArg(p, "author_id", 0));
		teams.put(id, t);
		return pick(t, TEAM_FIELDS);
	}

	private Object players(Map<String, String> p) throws JSONException, Fail {
		int type = intArg(p, "search_type", -1);
		JSONArray out = new JSONArray();
		for (JSONObject u : users.values()) {
			if (type < 0 || u.optInt("type") == type) out.put(userJson(u, false));
		}
		return out;
	}

	private Object player(String idText, Map<String, String> p) throws JSONException, Fail {
		int id = parseInt(idText, "id");
		JSONObject u = users.get(id);
		if (u == null) throw new Fail(2, "Utente non trovato");
		return userJson(u, authId(p) == id);
	}

	private Object careers(Map<String, String> p) throws JSONException, Fail {
		int userId = intArg(p, "user_id");
		JSONArray out = new JSONArray();
		for (int i = 0; i < careers.length(); i++) {
			JSONObject c = careers.optJSONObject(i);
			if (c.optInt("user_id") == userId) out.put(pick(c, CAREER_FIELDS));
		}
		return out;
	}

	private Object createStatus(Map<String, String> p) throws JSONException, Fail {
		String text = text(p.get("text"));
		if (text == null) throw new Fail(2, "Il testo dello stato è vuoto");
		int authorId = intArg(p, "author_id");
		if (!users.containsKey(authorId)) throw new Fail(2, "Autore sconosciuto");
		Status s = new Status();
		s.id = nextStatusId++;
		s.authorId = authorId;
		s.text = text;
		s.createdOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		s.fbToken = text(p.get("fb_token"));
		for (int id : idList(p.get("tagged_users"))) {
			if (users.containsKey(id) && !s.users.contains(id) && !blocks.contains(id + ":" + authorId)) s.users.add(id);
		}
		for (int id : idList(p.get("tagged_teams"))) {
			if (teams.containsKey(id) && !s.teams.contains(id)) s.teams.add(id);
		}
		statuses.put(s.id, s);
		return statusJson(s);
	}

	private Object deleteStatus(Map<String, String> p) throws Fail {
		Status s = statuses.get(intArg(p, "id"));
		if (s == null) throw new Fail(2, "Stato non trovato");
		if (authId(p) != s.authorId) throw new Fail(2, "Non puoi eliminare questo stato");
		statuses.remove(s.id);
		return true;
	}

	private Object untag(Map<String, String> p) throws Fail {
		Status s = statuses.get(intArg(p, "status_id"));
		if (s == null) throw new Fail(2, "Stato non trovato");
		Integer userId = intArg(p, "user_id");
		s.users.remove(userId);
		if (intArg(p, "block_user", 0) == 1) blocks.add(userId + ":" + s.authorId);
		return true;
	}

	private Object homeStream(Map<String, String> p) throws JSONException, Fail {
		int me = authId(p);
		if (me == 0) throw new Fail(2, "Accesso richiesto");
		return stream(p, me, 0, following(me));
	}

	/** Statuses by or tagging userId or tagging a followed team, or tagging teamId; newest first. */
	private Object stream(Map<String, String> p, int userId, int teamId, Set<Integer> followed)
			throws JSONException, Fail {
		List<Status> found = new ArrayList<>();
		for (Status s : statuses.values()) {
			boolean match = teamId != 0 ? s.teams.contains(teamId)
					: s.authorId == userId || s.users.contains(userId) || s.teams.stream().anyMatch(followed::contains);
			if (match) found.add(0, s);
		}
		int page = Math.max(intArg(p, "page", 0), 0), count = intArg(p, "count", 0);
		if (count <= 0) count = Math.max(found.size(), 1);
		JSONArray out = new JSONArray();
		for (int i = page * count; i < found.size() && i < (page + 1) * count; i++) out.put(statusJson(found.get(i)));
		return out;
	}

	private Set<Integer> following(Map<String, String> p) throws Fail {
		return following(intArg(p, "follower_id"));
	}

	private Set<Integer> following(int userId) {
		return follows.computeIfAbsent(userId, k -> new HashSet<>());
	}

	private Object follow(Map<String, String> p, boolean on) throws Fail {
		int teamId = intArg(p, "team_id"), followerId = intArg(p, "follower_id");
		if (!teams.containsKey(teamId)) throw new Fail(2, "Squadra non trovata");
		if (!users.containsKey(followerId)) throw new Fail(2, "Utente non trovato");
		if (on) following(followerId).add(teamId);
		else following(followerId).remove(teamId);
		return true;
	}

	private JSONObject update(Map<String, String> p, Map<String, byte[]> files) throws JSONException, Fail {
		int id = intArg(p, "id");
		JSONObject u = users.get(id);
		if (u == null) throw new Fail(2, "Utente non trovato");
		for (String field : new String[] {"first_name", "last_name", "weight", "height", "team_name",
				"country_name", "serie", "role"}) {
			if (p.containsKey(field)) u.put(field, p.get(field));
		}
		if (p.containsKey("birthday")) u.put("birthday", orNull(isoDate(p.get("birthday"))));
		if (p.containsKey("team_id")) u.put("team_id", intArg(p, "team_id"));
		if (p.containsKey("country_id")) u.put("country_id", intArg(p, "country_id"));
		byte[] avatar = files.containsKey("avatar") ? files.get("avatar") : null;
		if (avatar != null && avatar.length > 0) avatars.put(id, avatar);
		return obj("errorcode", 0, "message", "");
	}

	/* ---------------------------------------------------------------- helpers */

	private JSONObject newUser(String email, String firstName, String lastName, int type) throws JSONException {
		int id = nextUserId++;
		JSONObject u = obj("id", id, "type", type, "email", orNull(email), "first_name", orNull(firstName),
				"last_name", orNull(lastName), "access_token", newToken());
		putAvatarUrl(u);
		users.put(id, u);
		return u;
	}

	/** Every user's picture is served here: the uploaded avatar, or 404 until there is one. */
	private void putAvatarUrl(JSONObject u) throws JSONException {
		String picture = url() + "/avatar/" + u.optInt("id") + ".jpg";
		u.put("picture", picture);
		u.put("thumbnail", picture);
	}

	/** The public view of a user; access_token only for the signed-in user's own object. */
	private static JSONObject userJson(JSONObject u, boolean own) throws JSONException {
		JSONObject out = pick(u, USER_FIELDS);
		if (own) out.put("access_token", u.opt("access_token"));
		return out;
	}

	private JSONObject statusJson(Status s) throws JSONException {
		JSONArray tagged = new JSONArray(), tagTeams = new JSONArray();
		for (int id : s.users) tagged.put(userJson(users.get(id), false));
		for (int id : s.teams) tagTeams.put(pick(teams.get(id), TEAM_FIELDS));
		return obj("id", s.id, "text", s.text, "created_on", s.createdOn,
				"author", userJson(users.get(s.authorId), false), "tagged_users", tagged, "tagged_teams", tagTeams);
	}

	/** The signed-in user's id when auth_id and auth_token match a stored user, else 0. */
	private int authId(Map<String, String> p) {
		String token = p.get("auth_token");
		try {
			JSONObject u = users.get(Integer.parseInt(p.getOrDefault("auth_id", "")));
			if (u != null && token != null && token.equals(u.optString("access_token"))) return u.optInt("id");
		} catch (NumberFormatException ignored) { }
		return 0;
	}

	private JSONObject userByEmail(String email) {
		email = text(email);
		if (email == null) return null;
		for (JSONObject u : users.values()) {
			if (email.equalsIgnoreCase(u.optString("email"))) return u;
		}
		return null;
	}

	private JSONObject userByUid(String uid) {
		if (uid == null) return null;
		for (JSONObject u : users.values()) {
			if (!u.isNull("uid") && uid.equals(u.optString("uid"))) return u;
		}
		return null;
	}

	private String newToken() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) sb.append(String.format("%02x", random.nextInt(256)));
		return sb.toString();
	}

	/** yyyy-MM-dd as is; Facebook's MM/dd/yyyy turned into yyyy-MM-dd; blank gives null. */
	private static String isoDate(String value) {
		value = text(value);
		if (value != null && value.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
			String[] d = value.split("/");
			return String.format("%s-%02d-%02d", d[2], Integer.parseInt(d[0]), Integer.parseInt(d[1]));
		}
		return value;
	}

	private static List<Integer> idList(String value) {
		List<Integer> ids = new ArrayList<>();
		if (value != null) {
			for (String part : value.split(",")) {
				try {
					ids.add(Integer.parseInt(part.trim()));
				} catch (NumberFormatException ignored) { }
			}
		}
		return ids;
	}

	/** Trimmed text, or null when missing or blank. */
	private static String text(String value) {
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private static Object orNull(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	private static int intArg(Map<String, String> p, String name) throws Fail {
		return parseInt(p.get(name), name);
	}

	private static int intArg(Map<String, String> p, String name, int fallback) throws Fail {
		return text(p.get(name)) == null ? fallback : parseInt(p.get(name), name);
	}

	private static int parseInt(String value, String name) throws Fail {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			throw new Fail(1, "Argomento non valido: " + name);
		}
	}

	private static JSONObject pick(JSONObject source, String[] fields) throws JSONException {
		JSONObject out = new JSONObject();
		for (String f : fields) out.put(f, orNull(source.opt(f)));
		return out;
	}

	private static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], orNull(keysAndValues[i + 1]));
		return o;
	}
}
