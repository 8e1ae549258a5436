// Part of the messaging-server stand-in (see StubServer): the in-memory state seeded from seed.json, sessions,
// the journal of changes each user has still to fetch, and the JSON the client reads (HCProfile, HCThread,
// HCMessage, HCPatient, HCRole, HCRecipientGroup, config).
package stubserver;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;

import org.json.*;

final class State {
	static final String REF = "cureatr";
	static final String USER_HEADER = "X-cureatr-user";
	private static final long EPOCH_2024 = 1704067200000L;

	String baseUrl = "";
	final List<String> logLines = new ArrayList<>();
	final SecureRandom random = new SecureRandom();

	JSONArray specialties = new JSONArray(), titles = new JSONArray();
	final Map<String, JSONObject> insts = new LinkedHashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, JSONObject> roles = new LinkedHashMap<>();
	final Map<String, JSONObject> groups = new LinkedHashMap<>();
	final Map<String, Patient> patients = new LinkedHashMap<>();
	final Map<String, Conv> threads = new LinkedHashMap<>();
	final Map<String, Msg> messages = new HashMap<>();
	final Map<String, Attachment> attachments = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	final Map<String, JSONObject> shifts = new LinkedHashMap<>();
	final Map<String, JSONObject> schedules = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();      // auth token -> user id
	final Map<String, String> secretKeys = new HashMap<>();    // secret auth key (biometric unlock) -> user id
	final Map<String, String> ssoKeys = new HashMap<>();       // one-time SSO key -> user id
	final Map<String, String> resetTokens = new HashMap<>();   // password create/reset token -> user id
	final Map<String, String> patientTokens = new HashMap<>(); // patient access token (a profile's patients) -> patient id
	final List<Entry> journal = new ArrayList<>();
	final long journalBase = (System.currentTimeMillis() - EPOCH_2024) / 1000;
	long journalId = journalBase;

	static final class User {
		JSONObject data;                        // the profile as HCProfile reads it (status without its computed parts)
		String password;                        // null: none set yet
		Set<String> accepted = new HashSet<>(); // "<iid>/<document>/<version>" of accepted agreements
		Set<String> watched = new LinkedHashSet<>();
		List<String> recentPatients = new ArrayList<>();
		Set<String> pushTokens = new HashSet<>();
		JSONArray admin = new JSONArray();
		JSONArray macros = new JSONArray();
		long macrosUpdated;
		String otp;
		long statusSetAt;
		Map<String, Long> autoReplied = new HashMap<>(); // thread id -> time of this user's last auto-response there

		String id() {
			return data.optString("_id");
		}

		String iid() {
			return data.optJSONObject("profile").optString("iid");
		}

		String email() {
			return data.optString("email");
		}

		String name() {
			return data.optString("first_name") + " " + data.optString("last_name");
		}

		JSONObject status() {
			JSONObject s = data.optJSONObject("status");
			if (s == null) J.put(data, "status", s = J.o("s", "available"));
			return s;
		}
	}

	static final class Patient {
		JSONObject data;  // id, name, sex, dob, pid
		String iid;
		JSONArray fields = new JSONArray();
	}

	static final class Conv {
		String id, creator, subject = "", type = "", patientId, patientName;
		final LinkedHashSet<String> recipients = new LinkedHashSet<>();
		final List<String> receivers = new ArrayList<>();
		long created, updated, lastMessage, expiration;
		final Set<String> archived = new HashSet<>(), muted = new HashSet<>();
		final List<Msg> messages = new ArrayList<>();
		long seq;
	}

	static final class Msg {
		String id, threadId, userId, content = "", type = "";
		boolean urgent;
		long seq, created;
		final List<String> attachments = new ArrayList<>();
		final Map<String, Long> readAt = new LinkedHashMap<>();
	}

	static final class Attachment {
		String id, owner, name, mime;
		JSONObject metadata = new JSONObject();
		byte[] data;
	}

	/** A change that the listed users fetch with their next journal request; rendered for each of them when fetched. */
	record Entry(long id, Set<String> audience, String type, String threadId, String messageId, JSONObject extra) {
	}

	// region Loading

	static State load(String seedPath) throws java.io.IOException {
		State s = new State();
		try {
			s.seed(new JSONObject(readSeed(seedPath)));
		} catch (org.json.JSONException e) {
			throw new java.io.IOException("bad seed: " + e.getMessage(), e);
		}
		return s;
	}

	/** The seed: the given path, else the system property stubserver.seed, else stubs/server/seed.json from here upwards, else seed.json on the class path. */
	private static String readSeed(String seedPath) throws java.io.IOException {
		if (seedPath == null) seedPath = System.getProperty("stubserver.seed");
		if (seedPath != null) return Files.readString(new File(seedPath).toPath());
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/server/seed.json");
			if (f.isFile()) return Files.readString(f.toPath());
		}
		for (String name : new String[]{"/stubserver/seed.json", "/seed.json"}) {
			try (InputStream in = State.class.getResourceAsStream(name)) {
				if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		throw new java.io.FileNotFoundException("stubs/server/seed.json");
	}

	private void seed(JSONObject seed) {
		long now = System.currentTimeMillis();
		specialties = seed.optJSONArray("specialties");
		titles = seed.optJSONArray("titles");
		for (JSONObject i : J.objects(seed.optJSONArray("institutions"))) insts.put(i.optString("id"), i);
		for (JSONObject r : J.objects(seed.optJSONArray("roles"))) {
			hoursToDates(r, "start_in_hours", "start", now);
			hoursToDates(r, "end_in_hours", "end", now);
			roles.put(r.optString("description"), r);
		}
		for (JSONObject u : J.objects(seed.optJSONArray("users"))) {
			User user = new User();
			user.password = u.has("password") ? u.optString("password") : null;
			user.admin = u.has("admin") ? u.optJSONArray("admin") : new JSONArray();
			user.watched.addAll(J.strings(u.optJSONArray("watched")));
			user.recentPatients.addAll(J.strings(u.optJSONArray("recent_patients")));
			user.macros = u.has("macros") ? u.optJSONArray("macros") : new JSONArray();
			user.macrosUpdated = now;
			user.statusSetAt = now;
			JSONObject inst = insts.get(u.optString("iid"));
			JSONObject agreement = inst.optJSONObject("agreement");
			if (u.has("accepted")) {
				user.accepted.addAll(J.strings(u.optJSONArray("accepted")));
			} else if (agreement != null) {
				user.accepted.add(agreementKey(inst.optString("id"), agreement));
			}
			if (u.has("invite_token")) resetTokens.put(u.optString("invite_token"), u.optString("_id"));
			String id = u.optString("_id");
			user.data = J.o("_id", id, "email", u.optString("email"), "first_name", u.optString("first_name"),
					"last_name", u.optString("last_name"), "type", "standard", "cache_key", cacheKey(id), "image_id", "",
					"pin", u.optString("pin"), "num_bad_pins", 0, "cell_phone", u.optString("cell_phone"),
					"is_temp_password", u.optBoolean("is_temp_password"), "password_change_reason", u.optString("password_change_reason"),
					"flag_active", true, "flag_basic", false, "flag_managed", false, "sms_comm", u.has("cell_phone"),
					"cellphone_verify", u.optBoolean("cellphone_verify"), "cellphone_reverify", false, "inst_migrating", false, "thread_initiator", true,
					"auto_schedule", u.optString("auto_schedule", "off"), "time_created", J.date(now - 86400000L * 90),
					"access_group_actions_map", inst.optJSONObject("access_group_actions_map"),
					"profile", J.o("iid", inst.optString("id"), "iname", inst.optString("name"), "ishort", inst.optString("ishort"),
							"dept", u.optString("dept"), "title", u.optString("title"), "pager_number", u.optString("pager_number")),
					"status", u.has("status") ? u.optJSONObject("status") : J.o("s", "available"),
					"properties", u.has("properties") ? u.optJSONObject("properties") : new JSONObject());
			users.put(id, user);
			for (String role : J.strings(u.optJSONArray("manual_roles"))) {
				JSONArray ids = roles.get(role).optJSONArray("user_ids");
				if (!J.strings(ids).contains(id)) ids.put(id);
			}
		}
		for (JSONObject g : J.objects(seed.optJSONArray("groups"))) groups.put(g.optString("_id"), g);
		for (JSONObject p : J.objects(seed.optJSONArray("patients"))) {
			Patient patient = new Patient();
			patient.iid = p.optString("iid");
			patient.fields = p.optJSONArray("fields");
			patient.data = J.o("id", p.optString("id"), "name", p.optString("name"), "sex", p.optString("sex"),
					"dob", p.optString("dob"), "pid", p.optString("pid"));
			patients.put(p.optString("id"), patient);
		}
		for (JSONObject t : J.objects(seed.optJSONArray("threads"))) {
			Conv c = new Conv();
			c.id = t.optString("_id");
			c.creator = t.optString("user_id");
			c.subject = t.optString("subject");
			c.recipients.addAll(J.strings(t.optJSONArray("recipients")));
			c.receivers.addAll(J.strings(t.optJSONArray("receivers")));
			if (t.has("patient_id")) {
				c.patientId = t.optString("patient_id");
				c.patientName = patients.get(c.patientId).data.optString("name");
			}
			List<JSONObject> msgs = J.objects(t.optJSONArray("messages"));
			c.created = c.updated = c.lastMessage = now - msgs.get(0).optLong("ago") * 60000L;
			threads.put(c.id, c);
			for (JSONObject m : msgs) {
				Msg msg = addMessage(c, m.optString("user_id"), m.optString("content"), "", m.optBoolean("urgent"), List.of(), null,
						now - m.optLong("ago") * 60000L);
				for (String reader : J.strings(m.optJSONArray("read_by"))) msg.readAt.put(reader, msg.created + 60000L);
			}
			c.archived.addAll(J.strings(t.optJSONArray("archived_by")));
		}
		for (JSONObject sh : J.objects(seed.optJSONArray("shifts"))) {
			hoursToDates(sh, "start_in_hours", "start", now);
			hoursToDates(sh, "end_in_hours", "end", now);
			shifts.put(sh.optString("id"), sh);
		}
		for (JSONObject st : J.objects(seed.optJSONArray("scheduled_statuses"))) {
			hoursToDates(st, "start_in_hours", "start_date", now);
			hoursToDates(st, "end_in_hours", "end_date", now);
			schedules.put(st.optString("object_id"), st);
		}
	}

	private static void hoursToDates(JSONObject o, String from, String to, long now) {
		if (o.has(from)) {
			J.put(o, to, J.iso(now + (long) (o.optDouble(from) * 3600000L)));
			o.remove(from);
		}
	}

	// a stable per-user file key, so that a client's encrypted cache survives a server restart
	private static String cacheKey(String userId) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(("cache-key:" + userId).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// endregion

	// region Basics

	User me(StubServer.Req r) {
		return users.get(r.user);
	}

	/** An ok answer with the signed-in user's own profile. */
	JSONObject userOk(User u) {
		return AuthApi.ok("user", profileJson(u, true));
	}

	void log(String line) {
		logLines.add(line);
		System.out.println("[stubserver] " + line);
	}

	String newId(String prefix) {
		return prefix + Long.toString(Math.abs(random.nextLong()), 36);
	}

	String token() {
		byte[] b = new byte[18];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String agreementKey(String iid, JSONObject agreement) {
		return iid + "/" + agreement.optString("document") + "/" + agreement.optString("version");
	}

	User userByEmail(String email, String iid) {
		for (User u : users.values()) {
			if (u.email().equalsIgnoreCase(email == null ? "" : email.trim()) && (iid == null || iid.isEmpty() || iid.equals(u.iid()))) {
				return u;
			}
		}
		return null;
	}

	static boolean matches(String query, String... fields) {
		if (query == null || query.isBlank() || query.equals("*")) return true;
		for (String word : query.toLowerCase(Locale.US).trim().split("\\s+")) {
			boolean found = false;
			for (String f : fields) found |= f != null && f.toLowerCase(Locale.US).contains(word);
			if (!found) return false;
		}
		return true;
	}

	// endregion

	// region Authentication

	/**
	 * The signed-in user of a request: an entry "token|userId" of the "a" value (cookie, form field or JSON key) whose
	 * token is a live session of that user; the X-cureatr-user header picks the user when there are several.
	 */
	String authenticate(StubServer.Req r) {
		String wanted = r.header(USER_HEADER);
		for (String a : new String[]{r.cookies.get("a"), r.p("a")}) {
			for (String entry : a == null ? new String[0] : a.split("\\$")) {
				String[] parts = entry.split("\\|");
				if (parts.length == 2 && parts[1].equals(sessions.get(parts[0])) && (wanted == null || wanted.equals(parts[1]))) {
					return parts[1];
				}
			}
		}
		return null;
	}

	/** Starts a session for the user; the new "a" value keeps the request's other live sessions when adding an account. */
	String startSession(StubServer.Req r, String userId, boolean additional) {
		String token = token();
		sessions.put(token, userId);
		List<String> entries = new ArrayList<>();
		String old = r.cookies.get("a");
		if (additional && old != null) {
			for (String entry : old.split("\\$")) {
				String[] parts = entry.split("\\|");
				if (parts.length == 2 && !parts[1].equals(userId) && parts[1].equals(sessions.get(parts[0]))) {
					entries.add(entry);
				}
			}
		}
		entries.add(token + "|" + userId);
		return "a=" + String.join("$", entries) + "; Path=/";
	}

	// endregion

	// region Roles and statuses

	/** Whether a shift is on now: a one-off shift between its start and end, a recurring one on its days between its times. */
	boolean shiftActive(JSONObject shift, long now) {
		JSONObject rec = shift.optJSONObject("recurring");
		if (rec != null && rec.has("days")) {
			ZonedDateTime t = ZonedDateTime.now(ZoneId.of(rec.optString("timezone", "UTC")));
			int day = t.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : t.getDayOfWeek().getValue();
			LocalTime time = t.toLocalTime();
			return J.strings(rec.optJSONArray("days")).contains(String.valueOf(day))
					&& !time.isBefore(LocalTime.parse(rec.optString("start_time", "00:00")))
					&& time.isBefore(LocalTime.parse(rec.optString("end_time", "23:59")));
		}
		long start = J.parseDate(shift.opt("start")), end = J.parseDate(shift.opt("end"));
		return start >= 0 && start <= now && (end < 0 || now < end);
	}

	/** The services a user is on: by hand (role members) and, with automatic scheduling on, through the shifts active now. */
	List<JSONObject> rolesOf(User u) {
		long now = System.currentTimeMillis();
		Set<String> names = new LinkedHashSet<>();
		for (JSONObject role : roles.values()) {
			// a restricted service team holds its members only between its start and end
			long start = J.parseDate(role.opt("start")), end = J.parseDate(role.opt("end"));
			boolean inForce = (start < 0 || start <= now) && (end < 0 || now < end);
			if (inForce && J.strings(role.optJSONArray("user_ids")).contains(u.id())) names.add(role.optString("description"));
		}
		if ("on".equals(u.data.optString("auto_schedule"))) {
			for (JSONObject shift : shifts.values()) {
				if (shift.optString("user_id").equals(u.id()) && shiftActive(shift, now)) {
					names.addAll(J.strings(shift.optJSONArray("roles")));
				}
			}
		}
		List<JSONObject> out = new ArrayList<>();
		for (String n : names) {
			if (roles.containsKey(n)) out.add(roles.get(n));
		}
		return out;
	}

	List<String> membersOf(JSONObject role) {
		List<String> ids = new ArrayList<>();
		for (User u : users.values()) {
			for (JSONObject r : rolesOf(u)) {
				if (r == role) ids.add(u.id());
			}
		}
		return ids;
	}

	JSONObject roleJson(JSONObject role) {
		JSONObject r = J.copy(role);
		J.put(r, "user_ids", membersOf(role));
		r.remove("iid");
		return r;
	}

	/** The scheduled status in force now for the user, or null. */
	JSONObject activeSchedule(User u) {
		long now = System.currentTimeMillis();
		for (JSONObject s : schedules.values()) {
			if (s.optString("user_id").equals(u.id()) && J.parseDate(s.opt("start_date")) <= now && now < J.parseDate(s.opt("end_date"))) {
				return s;
			}
		}
		return null;
	}

	/** The status as the client reads it: the user's own (or the scheduled one in force), with the services they are on. */
	JSONObject statusJson(User u) {
		JSONObject st = J.copy(u.status());
		JSONObject sched = activeSchedule(u);
		if (sched != null) {
			J.put(st, "s", sched.optString("status"));
			J.put(st, "away_message_mode", sched.optString("away_message_mode"));
			J.put(st, "away_message", sched.optString("away_message"));
			st.remove("c");
			if (!sched.optString("coverage").isEmpty()) {
				J.put(st, "c", J.o("type", REF, "ref", sched.optString("coverage")));
			}
		}
		JSONArray r = new JSONArray(), types = new JSONArray(), integrated = new JSONArray();
		for (JSONObject role : rolesOf(u)) {
			r.put(role.optString("description"));
			types.put(role.optString("role_type"));
			if ("integrated".equals(role.optString("role_type"))) {
				integrated.put(J.o("description", role.optString("description"), "tag", role.optString("tag")));
			}
		}
		J.put(st, "r", r);
		J.put(st, "r_type", types);
		J.put(st, "integrated_st_tag", integrated);
		if (!st.has("away_message_mode")) J.put(st, "away_message_mode", "default");
		return st;
	}

	// endregion

	// region JSON the client reads

	JSONObject instJson(JSONObject i) {
		return J.o("id", i.optString("id"), "name", i.optString("name"), "broadcast_messages", i.optBoolean("broadcast_messages"),
				"is_sso_enabled", i.optBoolean("sso"), "is_sso_shared_authentication", i.optBoolean("sso_shared"),
				"is_sso_only", i.optBoolean("sso_only"));
	}

	/** A profile; the signed-in user's own holds its private parts too (PIN, cache key, preferences). */
	JSONObject profileJson(User u, boolean self) {
		JSONObject p = J.copy(u.data);
		J.put(p, "status", statusJson(u));
		J.put(p, "has_password", u.password != null);
		if (self) {
			J.put(p, "admin", u.admin);
		} else {
			for (String k : new String[]{"pin", "cache_key", "properties", "num_bad_pins", "password_change_reason", "is_temp_password"}) {
				p.remove(k);
			}
		}
		return p;
	}

	JSONObject config(User u) {
		JSONObject inst = insts.get(u.iid());
		JSONObject c = J.o("config_limit_threads", 50, "config_limit_messages_per_thread", 50,
				"config_attachments_url", baseUrl, "config_profileimage_url", baseUrl + "profile_image/",
				"client_permissions", inst.optJSONObject("permissions"));
		return J.put(c, "do_agreement", agreementToAccept(u));
	}

	/** The institution's current terms while the user has still to accept them, else null. */
	JSONObject agreementToAccept(User u) {
		JSONObject agreement = insts.get(u.iid()).optJSONObject("agreement");
		return agreement == null || u.accepted.contains(agreementKey(u.iid(), agreement)) ? null
				: J.o("iid", u.iid(), "document", agreement.optString("document"), "version", agreement.optString("version"));
	}

	JSONObject patientJson(Patient p, String viewer) {
		return J.put(J.copy(p.data), "is_watched", users.get(viewer) != null && users.get(viewer).watched.contains(p.data.optString("id")));
	}

	JSONObject messageJson(Msg m, String viewer) {
		JSONArray statuses = new JSONArray(), atts = new JSONArray();
		Conv c = threads.get(m.threadId);
		for (String rid : c.recipients) {
			if (!rid.equals(m.userId)) {
				Long read = m.readAt.get(rid);
				statuses.put(J.o("user_id", rid, "status", read != null ? "read" : "unread", "time_read", read != null ? J.date(read) : null));
			}
		}
		for (String aid : m.attachments) {
			Attachment a = attachments.get(aid);
			atts.put(J.o("_id", a.id, "name", a.name, "mime_type", a.mime, "has_preview", a.mime.startsWith("image/"), "metadata", a.metadata));
		}
		boolean read = m.type.equals("system") || m.userId.equals(viewer) || m.readAt.containsKey(viewer);
		return J.o("_id", m.id, "thread_id", m.threadId, "user_id", m.userId, "content", m.content, "type", m.type,
				"status", read ? "read" : "unread", "urgent", m.urgent, "seq", m.seq, "time_created", J.date(m.created),
				"attachments", atts, "statuses", statuses);
	}

	int unread(Conv c, String viewer) {
		int n = 0;
		for (Msg m : c.messages) {
			if (!m.type.equals("system") && !m.userId.equals(viewer) && !m.readAt.containsKey(viewer)) n++;
		}
		return n;
	}

	/** A thread as the viewer sees it, with the given messages. */
	JSONObject threadJson(Conv c, String viewer, Collection<Msg> msgs) {
		JSONArray ms = new JSONArray();
		for (Msg m : msgs) ms.put(messageJson(m, viewer));
		JSONObject t = J.o("_id", c.id, "user_id", c.creator, "subject", c.subject, "type", c.type,
				"recipients", new ArrayList<>(c.recipients), "receivers", c.receivers,
				"time_created", J.date(c.created), "time_updated", J.date(c.updated), "time_last_message", J.date(c.lastMessage),
				"archived", c.archived.contains(viewer), "muted", c.muted.contains(viewer), "unread_count", unread(c, viewer),
				"messages", ms);
		if (c.patientId != null && patients.containsKey(c.patientId)) {
			J.put(t, "patient", patientJson(patients.get(c.patientId), viewer));
			J.put(t, "patient_name", c.patientName);
		}
		if (c.expiration > 0) J.put(t, "expiration", J.date(c.expiration));
		return t;
	}

	List<Msg> lastMessages(Conv c, int n) {
		return c.messages.subList(Math.max(0, c.messages.size() - n), c.messages.size());
	}

	/** The profiles of everyone in the threads (and the viewer), for the client to resolve names. */
	JSONArray profilesFor(Collection<Conv> convs, String viewer) {
		Set<String> ids = new LinkedHashSet<>();
		ids.add(viewer);
		for (Conv c : convs) {
			ids.addAll(c.recipients);
			ids.add(c.creator);
			for (Msg m : c.messages) ids.add(m.userId);
		}
		JSONArray out = new JSONArray();
		for (String id : ids) {
			if (users.containsKey(id)) out.put(profileJson(users.get(id), id.equals(viewer)));
		}
		return out;
	}

	/** The viewer's threads, newest last message first; archived ones only when asked for. */
	List<Conv> threadsOf(String viewer, boolean includeArchived) {
		List<Conv> out = new ArrayList<>();
		for (Conv c : threads.values()) {
			if (c.recipients.contains(viewer) && (includeArchived || !c.archived.contains(viewer))) out.add(c);
		}
		out.sort(Comparator.comparingLong((Conv c) -> c.lastMessage).reversed());
		return out;
	}

	JSONObject counters(String viewer) {
		int total = 0;
		for (Conv c : threadsOf(viewer, false)) total += unread(c, viewer);
		return J.o("counters", J.o("msg", total), "counters_unread", J.o("msg", total), "counter_tally", total);
	}

	// endregion

	// region Changes

	void journal(Collection<String> audience, String type, String threadId, String messageId, JSONObject extra) {
		journal.add(new Entry(++journalId, new HashSet<>(audience), type, threadId, messageId, extra));
	}

	/** Adds a message to a thread: it becomes the thread's last, brings the thread back from the archive, and goes to every member's journal. */
	Msg addMessage(Conv c, String userId, String content, String type, boolean urgent, List<String> attachmentIds, String clientId, long time) {
		Msg m = new Msg();
		m.id = clientId != null && !clientId.isEmpty() && !messages.containsKey(clientId) ? clientId : newId("m-");
		m.threadId = c.id;
		m.userId = userId;
		m.content = content == null ? "" : content;
		m.type = type;
		m.urgent = urgent;
		m.seq = ++c.seq;
		m.created = time;
		m.attachments.addAll(attachmentIds);
		m.readAt.put(userId, time);
		c.messages.add(m);
		c.lastMessage = c.updated = Math.max(c.lastMessage, time);
		c.archived.clear();
		messages.put(m.id, m);
		journal(c.recipients, "message", c.id, m.id, null);
		return m;
	}

	/**
	 * Auto-responses: a member who is busy or off service (and has not turned auto-response off) answers a new message
	 * once per thread after each change of status, with their own text or the default one naming their coverage.
	 */
	void autoRespond(Conv c, String senderId) {
		for (String rid : new ArrayList<>(c.recipients)) {
			User u = users.get(rid);
			if (u == null || rid.equals(senderId)) continue;
			JSONObject st = statusJson(u);
			String s = st.optString("s"), mode = st.optString("away_message_mode");
			long setAt = activeSchedule(u) != null ? J.parseDate(activeSchedule(u).opt("start_date")) : u.statusSetAt;
			if (s.equals("available") || mode.equals("disable") || c.type.equals("external") || u.autoReplied.getOrDefault(c.id, -1L) >= setAt) {
				continue;
			}
			String text = st.optString("away_message");
			if (!mode.equals("custom") || text.isEmpty()) {
				text = u.name() + " is " + (s.equals("off") ? "off service" : "busy") + " and may not answer right away.";
				JSONObject cov = st.optJSONObject("c");
				if (cov != null && users.containsKey(cov.optString("ref"))) {
					text += " Covering: " + users.get(cov.optString("ref")).name() + ".";
				}
			}
			u.autoReplied.put(c.id, System.currentTimeMillis());
			addMessage(c, rid, text, "", false, List.of(), null, System.currentTimeMillis());
		}
	}

	// endregion
}
