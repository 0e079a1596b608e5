/*
 * A replacement of the app's content server, for tests and local runs, answering the app's *_service
 * string templates with the JSON its parser classes read.
 * It keeps accounts, sessions, activations, reading progress, lesson sets and their statistics in
 * memory, and serves the books, chapter texts, dictionaries, products, banners, images and audio
 * from the data files under stubs/server/data. URLs in its answers point back at itself.
 * Every audio request gets the same short silent placeholder.
 *
 * Data are read from stubs/server/data under the working directory (or -Dstub.server.data=<dir>).
 * Standalone: java -cp <jackson-core-asl>:<jackson-mapper-asl> ContentServer.java [port]  (default 18089)
 */
package org.belrenex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ContentServer {

	/** One account as the server holds it; public for tests to check. */
	public static final class Account {
		public String login, password, email, dictionaryId;
		/** book id -> activated chapter ids */
		public final Map<Long, Set<Long>> books = new TreeMap<Long, Set<Long>>();
		/** chapter id -> {progress, time, currenttextchunk} as statistics_reader_set stored it */
		public final Map<Long, Map<String, Long>> progress = new HashMap<Long, Map<String, Long>>();
		/** chapter id -> lesson sets {id, type, translationId, chapterId, status:{status, viewCount, cValue}} */
		public final Map<Long, List<Map<String, Object>>> lessonSets = new TreeMap<Long, List<Map<String, Object>>>();
		/** lesson set id -> the last statistics item posted for it {ts, status, negative_factor, tc, viewcnt} */
		public final Map<Long, Map<String, Object>> statistics = new HashMap<Long, Map<String, Object>>();
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Set<String> paid = new HashSet<String>();
	private final File data;
	private final HttpServer server;
	private final String base;
	private final JsonNode catalogue;
	private long nextId = 1;

	public static ContentServer start(int port) throws IOException {
		return new ContentServer(port, new File(System.getProperty("stub.server.data", "stubs/server/data")));
	}

	public static void main(String[] args) throws IOException {
		ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
		System.out.println("Content server replacement listening on " + s.base);
	}

	private ContentServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		catalogue = load("catalogue.json");
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Lets the paid (premium) code of this product id activate, as after a purchase. */
	public synchronized void markPaid(String productId) {
		paid.add(productId);
	}

	/** An account known by this login name or e-mail, as if created through create_account_service. */
	public synchronized Account addAccount(String login, String password, String email) {
		Account a = new Account();
		a.login = login;
		a.password = password;
		a.email = email;
		accounts.put(login, a);
		return a;
	}

	/** The account with this login name or e-mail, or null. */
	public synchronized Account account(String name) {
		for (Account a : accounts.values()) {
			if (name.equals(a.login) || name.equals(a.email)) return a;
		}
		return null;
	}

	/** Forgets all issued sessions, so the next request answers 1000. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String[] raw = ex.getRequestURI().getRawPath().split("/", -1);
			List<String> seg = new ArrayList<String>();
			for (String s : raw) seg.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
			if (seg.size() > 3 && seg.get(1).equals("files")) {
				File f = seg.get(2).equals("audio") ? new File(data, "files/audio/silence.wav") : new File(data, "files/images/" + seg.get(3));
				send(ex, 200, f.isFile() ? Files.readAllBytes(f.toPath()) : null, seg.get(2).equals("audio") ? "audio/wav" : "image/png");
			} else if (seg.size() > 2 && seg.get(1).equals("vocab")) {
				Object answer = answer(seg.get(2), seg.subList(3, seg.size()), ex);
				if (answer instanceof String) send(ex, 200, ((String) answer).getBytes(StandardCharsets.UTF_8), "text/plain");
				else if (answer instanceof byte[]) send(ex, 200, (byte[]) answer, "audio/wav");
				else send(ex, 200, answer == null ? null : MAPPER.writeValueAsBytes(answer), "application/json");
			} else {
				send(ex, 404, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, null);
		}
	}

	@SuppressWarnings("unchecked")
	private Object answer(String service, List<String> a, HttpExchange ex) throws IOException {
		if (service.equals("login")) {
			Account acc = account(a.get(2));
			if (acc == null || !acc.password.equals(a.get(3))) return code(1001);
			String session = UUID.randomUUID().toString();
			sessions.put(session, acc);
			return ok("session", session, "profile", profile(acc));
		}
		if (service.equals("account")) {
			String email = a.get(6).equals("-") || a.get(6).equals("null") ? null : a.get(6);
			if (account(a.get(4)) != null) return code(1004);
			return ok("profile", profile(addAccount(a.get(4), a.get(5), email)));
		}
		if (service.equals("recovery")) {
			return account(a.get(0)) != null && a.get(0).contains("@") ? "success: a recovery mail was sent" : "error: unknown e-mail";
		}
		if (service.equals("dictionaries")) {
			return a.get(0).equals("DICTIONARY") ? ok("activationdetails", map("classList", catalogue.get("dictionaries"))) : code(5003);
		}
		Account acc = sessions.get(a.get(0));
		if (acc == null) return code(1000);
		if (service.equals("profile")) {
			if (a.get(1).equals("username")) {
				Account other = account(a.get(2));
				if (other != null && other != acc) return code(1004);
				acc.email = a.get(2);
			} else if (a.get(1).equals("password")) {
				acc.password = a.get(2);
			} else if (a.get(1).equals("dictionaryid")) {
				acc.dictionaryId = a.get(2);
			} else {
				return code(2);
			}
			return ok();
		}
		if (service.equals("activate")) {
			JsonNode c = catalogue.get("codes").get(a.get(1));
			if (c == null || (c.get("paid").asBoolean() && !paid.contains(c.get("product").asText()))) return code(5003);
			for (JsonNode b : c.get("book")) {
				Set<Long> chapters = acc.books.get(b.get("id").asLong());
				if (chapters == null) acc.books.put(b.get("id").asLong(), chapters = new TreeSet<Long>());
				for (JsonNode ch : b.get("chapter")) chapters.add(ch.asLong());
			}
			return ok("book", c.get("book"));
		}
		if (service.equals("books")) {
			List<Object> list = new ArrayList<Object>();
			for (JsonNode b : catalogue.get("books")) {
				if (acc.books.containsKey(b.get("id").asLong())) {
					list.add(map("id", b.get("id"), "name", b.get("name"), "author", b.get("author"),
							"cover", b.get("cover"), "appStoreProductId", b.get("appStoreProductId")));
				}
			}
			return ok("book", list);
		}
		if (service.equals("chapters")) {
			List<Object> list = new ArrayList<Object>();
			Set<Long> granted = acc.books.get(Long.valueOf(a.get(1)));
			for (JsonNode b : catalogue.get("books")) {
				for (JsonNode ch : b.get("chapters")) {
					if (granted != null && granted.contains(ch.get("id").asLong())) {
						Object p = acc.progress.get(ch.get("id").asLong());
						list.add(map("id", ch.get("id"), "name", ch.get("name"), "number", ch.get("number"),
								"progress", p != null ? p : map("progress", 0, "time", 0, "currenttextchunk", 0)));
					}
				}
			}
			return ok("chapter", list);
		}
		if (service.equals("text") || service.equals("dictionary")) {
			Set<Long> granted = acc.books.get(Long.valueOf(a.get(1)));
			if (granted == null || !granted.contains(Long.valueOf(a.get(2)))) return code(5001);
			JsonNode chapter = load("chapters/" + a.get(2) + ".json");
			if (service.equals("text")) return ok("section", chapter.get("section"));
			// only the word details of the account's dictionary language (the first one when none is set)
			JsonNode rd = chapter.get("readerDictionary");
			int dic = acc.dictionaryId != null && acc.dictionaryId.matches("\\d+") ? Integer.parseInt(acc.dictionaryId) : 1;
			keep(rd.get("dictionaryInfo"), "id", dic);
			for (JsonNode w : rd.get("textItemWordInfo")) keep(w.get("worddetails"), "dictionaryId", dic);
			return ok("readerDictionary", rd);
		}
		if (service.equals("audio")) {
			return Files.readAllBytes(new File(data, "files/audio/silence.wav").toPath());
		}
		if (service.equals("copyright")) {
			for (JsonNode d : catalogue.get("dictionaries")) {
				if (d.get("classid").asText().equals(a.get(1))) return ok("copyright", d.get("copyright"));
			}
			return code(2);
		}
		if (service.equals("progress")) {
			acc.progress.put(Long.valueOf(a.get(2)), map("progress", num(a.get(3)), "time", num(a.get(4)), "currenttextchunk", num(a.get(5))));
			return ok();
		}
		if (service.equals("ts")) {
			List<Map<String, Object>> sets = acc.lessonSets.get(Long.valueOf(a.get(1)));
			return ok("ts", sets != null ? sets : new ArrayList<Object>());
		}
		if (service.equals("tsset")) {
			Long chapterId = Long.valueOf(a.get(1));
			List<Map<String, Object>> sets = acc.lessonSets.get(chapterId);
			if (sets == null) acc.lessonSets.put(chapterId, sets = new ArrayList<Map<String, Object>>());
			int operationCode = 0;
			List<Object> created = new ArrayList<Object>();
			for (JsonNode info : MAPPER.readTree(ex.getRequestBody()).get("exerciseReqInfo")) {
				long translation = info.get("translation").asLong();
				long[] ids = new long[3];
				for (Map<String, Object> set : sets) {
					if (set.get("translationId").equals(translation)) ids[Integer.parseInt((String) set.get("type"))] = (Long) set.get("id");
				}
				if (ids[0] != 0) {
					operationCode = 3001;   // this word already has its lesson sets: their ids again
				} else {
					for (int type = 0; type < 3; type++) {
						ids[type] = nextId++;
						sets.add(map("id", ids[type], "type", String.valueOf(type), "translationId", translation, "chapterId", chapterId,
								"status", map("status", 0, "viewCount", 0, "cValue", 0)));
					}
				}
				created.add(map("translationId", translation, "direct", ids[0], "backward", ids[1], "fillinblank", ids[2]));
			}
			Map<String, Object> result = ok("created", created);
			result.put("operationCode", operationCode);
			return result;
		}
		if (service.equals("statistics")) {
			for (JsonNode item : MAPPER.readTree(ex.getRequestBody()).get("items")) {
				Map<String, Object> stat = MAPPER.convertValue(item, Map.class);
				acc.statistics.put(item.get("ts").asLong(), stat);
				for (List<Map<String, Object>> sets : acc.lessonSets.values()) {
					for (Map<String, Object> set : sets) {
						if (set.get("id").equals(item.get("ts").asLong())) {
							set.put("status", map("status", stat.get("status"), "viewCount", stat.get("viewcnt"), "cValue", stat.get("tc")));
						}
					}
				}
			}
			return ok();
		}
		if (service.equals("banners")) return ok("banner", catalogue.get("banners"));
		if (service.equals("products")) return ok("product", catalogue.get("products"));
		return null;
	}

	private Map<String, Object> profile(Account acc) {
		return map("login", acc.login, "email", acc.email, "dictionaryId", acc.dictionaryId);
	}

	/** Drops the elements of the array whose field is not the value. */
	private static void keep(JsonNode array, String field, int value) {
		for (Iterator<JsonNode> it = array.getElements(); it.hasNext();) {
			if (it.next().get(field).asInt() != value) it.remove();
		}
	}

	private static Long num(String s) {
		return s.matches("-?\\d+") ? Long.valueOf(s) : null;
	}

	private JsonNode load(String name) throws IOException {
		String text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
		return MAPPER.readTree(text.replace("{base}", base));
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<String, V> map(Object... kv) {
		Map<String, V> m = new LinkedHashMap<String, V>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
		return m;
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("operationCode", 0);
		m.putAll(ContentServer.<Object>map(kv));
		return m;
	}

	private static Map<String, Object> code(int operationCode) {
		return map("operationCode", operationCode);
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		if (body == null && status == 200) status = 404;
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body == null || status != 200 ? -1 : body.length);
		if (body != null && status == 200) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}
}
