// Part of the messaging-server stand-in (see StubServer): directory search over people, groups and services,
// service members, profiles by id and e-mail, recipient groups, and patients (search, fields, watch list,
// recent patients through the small GraphQL query the app sends, a profile's patients).
package stubserver;

import static stubserver.AuthApi.error;
import static stubserver.AuthApi.ok;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.*;

import stubserver.State.*;
import stubserver.StubServer.*;

final class DirectoryApi {
	private static final int LIMIT = 25;

	private DirectoryApi() {
	}

	static void register(StubServer s, State st) {
		s.on("profile/search3", true, r -> search(st, r));
		s.on("roles/users", true, r -> {
			JSONObject role = st.roles.get(r.p("roles", ""));
			if (role == null || !role.optString("iid").equals(st.me(r).iid())) return error("No such service.");
			JSONArray refs = new JSONArray().put(J.o("id", role.optString("description"), "type", "role", "data", st.roleJson(role)));
			for (String id : st.membersOf(role)) {
				refs.put(J.o("id", id, "type", State.REF, "data", st.profileJson(st.users.get(id), id.equals(r.user))));
			}
			return ok("references", refs, "results", new JSONArray().put(J.o("ref", role.optString("description"), "type", "role")));
		});
		s.on("roles/recent", true, r -> {
			Set<String> names = new LinkedHashSet<>();
			for (Conv c : st.threadsOf(r.user, true)) {
				for (String n : c.receivers) {
					if (st.roles.containsKey(n)) names.add(n);
				}
			}
			JSONArray out = new JSONArray();
			for (String n : names) out.put(st.roleJson(st.roles.get(n)));
			return ok("roles", out);
		});
		s.on("2021-05-20/roles", true, r -> {
			JSONArray out = new JSONArray();
			boolean more = false;
			for (JSONObject role : st.roles.values()) {
				if (role.optString("iid").equals(st.me(r).iid()) && State.matches(r.p("query"), role.optString("description"), role.optString("tag"))) {
					more |= out.length() == 50;
					if (out.length() < 50) out.put(st.roleJson(role));
				}
			}
			return ok("roles", out, "results_limited", more);
		});
		s.on("profile/get/*", true, r -> {
			User u = st.users.get(r.rest);
			if (u == null) return error("No such profile.");
			String patientId = st.patientTokens.get(r.p("patient_access_token", ""));
			if (patientId != null) recent(st.me(r), patientId);
			return ok("profile", st.profileJson(u, u == st.me(r)), "references", new JSONArray());
		});
		s.on("profile/get_by_email/*", true, r -> {
			User u = st.userByEmail(r.rest, null);
			return u != null && !"external".equals(u.data.optString("type")) ? ok("profile", st.profileJson(u, u == st.me(r))) : error("No one uses the e-mail address " + r.rest + ".");
		});
		s.on("users/details/*", true, r -> st.users.containsKey(r.rest) ? ok("profile", st.profileJson(st.users.get(r.rest), r.rest.equals(r.user))) : error("No such profile."));
		s.on("users/list", true, r -> {
			JSONArray out = new JSONArray();
			for (User u : st.users.values()) {
				if (u.iid().equals(st.me(r).iid()) && "standard".equals(u.data.optString("type"))) {
					out.put(st.profileJson(u, u == st.me(r)));
				}
			}
			return ok("profiles", out);
		});

		s.on("group/create", true, r -> saveGroup(st, r, null));
		s.on("group/update", true, r -> {
			JSONObject g = st.groups.get(r.p("id", ""));
			return g != null && g.optString("user_id").equals(r.user) ? saveGroup(st, r, g) : error("Only the owner of a group can change it.");
		});
		s.on("group/delete", true, r -> {
			JSONObject g = st.groups.get(r.p("id", ""));
			if (g == null || !g.optString("user_id").equals(r.user)) {
				return error("Only the owner of a group can delete it.");
			}
			st.groups.remove(g.optString("_id"));
			return ok();
		});
		s.on("group/get/*", true, r -> {
			JSONObject g = st.groups.get(r.rest);
			return g != null && visible(g, r.user) ? ok("group", g) : error("No such group.");
		});

		s.on("2014-11-01/patients/search", true, r -> {
			JSONArray results = new JSONArray(), out = new JSONArray();
			boolean more = false;
			String q = r.p("query", "");
			for (Patient p : st.patients.values()) {
				String name = p.data.optString("name"), pid = p.data.optString("pid");
				if (p.iid.equals(st.me(r).iid()) && State.matches(q, name, pid)) {
					if (out.length() == LIMIT) {
						more = true;
						break;
					}
					out.put(st.patientJson(p, r.user));
					results.put(J.o("id", p.data.optString("id"), "matches", highlights(q, "name", name, "pid", pid)));
				}
			}
			return ok("results", results, "patients", out, "limited_results", more);
		});
		s.on("2014-11-01/patients/*", true, r -> {
			Patient p = patient(st, r, r.rest);
			if (p == null) return error("No such patient.");
			recent(st.me(r), r.rest);
			return ok("patient", J.put(st.patientJson(p, r.user), "fields", p.fields));
		});
		s.on("2014-11-01/patients/watch/*", true, r -> {
			Patient p = patient(st, r, r.rest);
			if (p == null) return error("No such patient.");
			st.me(r).watched.add(r.rest);
			return ok("patient", st.patientJson(p, r.user));
		});
		s.on("2014-11-01/patients/unwatch/*", true, r -> {
			Patient p = patient(st, r, r.rest);
			if (p == null) return error("No such patient.");
			st.me(r).watched.remove(r.rest);
			return ok("patient", st.patientJson(p, r.user));
		});
		s.on("profile/patients/*", true, r -> {
			Set<String> ids = new LinkedHashSet<>();
			for (Conv c : st.threadsOf(r.rest, true)) {
				if (c.patientId != null && patient(st, r, c.patientId) != null) ids.add(c.patientId);
			}
			List<String> all = new ArrayList<>(ids);
			int from = (int) Math.min(ThreadApi.parseLong(r.p("cursor", "0"), 0), all.size()), to = Math.min(from + 10, all.size());
			JSONArray out = new JSONArray();
			JSONObject tokens = new JSONObject();
			for (String id : all.subList(from, to)) {
				out.put(st.patientJson(st.patients.get(id), r.user));
				String token = st.token();
				st.patientTokens.put(token, id);
				J.put(tokens, id, token);
			}
			return ok("patients", out, "access_tokens", tokens, "cursor", to < all.size() ? String.valueOf(to) : null);
		});
		s.on("graphql", true, r -> graphql(st, r));
	}


	private static Patient patient(State st, Req r, String id) {
		Patient p = st.patients.get(id);
		return p != null && p.iid.equals(st.me(r).iid()) ? p : null;
	}

	private static void recent(User u, String patientId) {
		u.recentPatients.remove(patientId);
		u.recentPatients.add(0, patientId);
	}

	private static boolean visible(JSONObject g, String userId) {
		return g.optString("user_id").equals(userId) || (g.optBoolean("is_group_readable") && J.strings(g.optJSONArray("recipient_ids")).contains(userId));
	}

	/** For each field that holds words of the query: the words it holds, keyed by field name. */
	static JSONObject highlights(String q, String... fieldValues) {
		JSONObject out = new JSONObject();
		for (int i = 0; i + 1 < fieldValues.length; i += 2) {
			JSONArray words = new JSONArray();
			for (String w : q.trim().split("\\s+")) {
				if (!w.isEmpty() && fieldValues[i + 1] != null && fieldValues[i + 1].toLowerCase(Locale.US).contains(w.toLowerCase(Locale.US))) {
					words.put(w);
				}
			}
			if (words.length() > 0) J.put(out, fieldValues[i], words);
		}
		return out;
	}

	/** Directory search: s = "cureatr" (people), "coverage" (people who may cover, not the user), "recent" (people of the recent threads), none = everything. */
	private static JSONObject search(State st, Req r) {
		User me = st.me(r);
		String q = r.p("q", ""), scope = r.p("s");
		JSONArray refs = new JSONArray(), results = new JSONArray();
		List<User> people = new ArrayList<>();
		if ("recent".equals(scope)) {
			Set<String> ids = new LinkedHashSet<>();
			for (Conv c : st.threadsOf(me.id(), true)) ids.addAll(c.recipients);
			ids.remove(me.id());
			for (String id : ids) people.add(st.users.get(id));
		} else {
			for (User u : st.users.values()) {
				if (u.iid().equals(me.iid()) && "standard".equals(u.data.optString("type")) && !("coverage".equals(scope) && u == me)) {
					people.add(u);
				}
			}
		}
		for (User u : people) {
			JSONObject p = st.profileJson(u, u == me), prof = p.optJSONObject("profile");
			String roles = String.join(", ", J.strings(p.optJSONObject("status").optJSONArray("r")));
			if (State.matches(q, u.name(), u.email(), prof.optString("dept"), prof.optString("title"), roles)) {
				add(refs, results, u.id(), State.REF, p, highlights(q, "data.first_name", u.data.optString("first_name"), "data.last_name",
						u.data.optString("last_name"), "data.email", u.email(), "data.profile.dept", prof.optString("dept"), "data.status.r", roles));
			}
		}
		if (scope == null || (r.on("g") && !"coverage".equals(scope) && !"recent".equals(scope))) {
			for (JSONObject g : st.groups.values()) {
				if (visible(g, me.id()) && State.matches(q, g.optString("name"))) {
					add(refs, results, g.optString("_id"), "group", g, highlights(q, "data.name", g.optString("name")));
				}
			}
		}
		if (scope == null || (r.on("t") && !"coverage".equals(scope))) {
			for (JSONObject role : st.roles.values()) {
				if (role.optString("iid").equals(me.iid()) && State.matches(q, role.optString("description"), role.optString("tag"))) {
					add(refs, results, role.optString("description"), "role", st.roleJson(role), highlights(q, "data.description", role.optString("description")));
				}
			}
		}
		boolean limited = results.length() > LIMIT;
		JSONArray first = new JSONArray();
		for (int i = 0; i < Math.min(LIMIT, results.length()); i++) first.put(results.opt(i));
		return ok("references", refs, "results", first, "limited_results", limited);
	}

	private static void add(JSONArray refs, JSONArray results, String id, String type, JSONObject data, JSONObject matches) {
		refs.put(J.o("id", id, "type", type, "data", data));
		results.put(J.o("ref", id, "type", type, "matches", matches));
	}

	private static Object saveGroup(State st, Req r, JSONObject existing) {
		String name = r.p("name", "").trim();
		if (name.isEmpty()) return error("Please give the group a name.");
		for (JSONObject g : st.groups.values()) {
			if (g != existing && g.optString("user_id").equals(r.user) && g.optString("name").equalsIgnoreCase(name)) {
				return error("You already have a group named " + name + ".");
			}
		}
		List<String> ids = new ArrayList<>();
		for (String id : r.all("recipient_ids")) {
			if (st.users.containsKey(id) && !ids.contains(id)) ids.add(id);
		}
		if (ids.isEmpty()) return error("Please add people to the group.");
		JSONObject g = existing != null ? existing : J.o("_id", st.newId("g-"), "user_id", r.user);
		J.put(g, "name", name);
		J.put(g, "recipient_ids", ids);
		J.put(g, "is_group_readable", r.on("group_readable"));
		st.groups.put(g.optString("_id"), g);
		return ok("group", g);
	}

	/** The app's one GraphQL query: watched_patients and recent_patients, each with the patient fields it names. */
	private static JSONObject graphql(State st, Req r) {
		User me = st.me(r);
		JSONObject data = new JSONObject();
		Matcher m = Pattern.compile("(\\w+)\\s*\\{([^{}]*)\\}").matcher(r.p("query", ""));
		while (m.find()) {
			List<String> ids = switch (m.group(1)) {
				case "watched_patients" -> new ArrayList<>(me.watched);
				case "recent_patients" -> me.recentPatients.subList(0, Math.min(20, me.recentPatients.size()));
				default -> null;
			};
			if (ids == null) {
				return J.o("status", "error", "message", "Unknown field " + m.group(1), "errors", new JSONArray().put(J.o("message", "Unknown field " + m.group(1))));
			}
			JSONArray out = new JSONArray();
			for (String id : ids) {
				Patient p = patient(st, r, id);
				if (p != null) {
					JSONObject full = st.patientJson(p, r.user), picked = new JSONObject();
					for (String f : m.group(2).trim().split("\\s+")) J.put(picked, f, full.opt(f));
					out.put(picked);
				}
			}
			J.put(data, m.group(1), out);
		}
		return ok("data", data);
	}
}
