// Part of the messaging-server stand-in (see StubServer): the signed-in user's status, coverage, auto-response,
// services, preferences and profile fields; shifts and automatic scheduling; scheduled statuses; and the admin
// screens for service teams, with their pickers.
package stubserver;

import static stubserver.AuthApi.error;
import static stubserver.AuthApi.ok;

import java.util.*;

import org.json.*;

import stubserver.State.User;
import stubserver.StubServer.Req;

final class UserApi {
	private static final Set<String> STATUSES = Set.of("available", "busy", "off");

	private UserApi() {
	}

	static void register(StubServer s, State st) {
		s.on("users/update_status", true, r -> updateStatus(st, r));
		s.on("users/update_property", true, r -> {
			User u = st.me(r);
			J.put(u.data.optJSONObject("properties"), r.p("key", ""), r.p("value", ""));
			return st.userOk(u);
		});
		s.on("users/auto_schedule", true, r -> {
			String v = r.p("auto_schedule", "");
			if (!v.equals("on") && !v.equals("off")) return error("auto_schedule is on or off.");
			J.put(st.me(r).data, "auto_schedule", v);
			return st.userOk(st.me(r));
		});
		s.on("users/update_user_info", true, r -> profileFields(st, r));
		s.on("users/update_cellphone", true, r -> {
			User u = st.me(r);
			String phone = r.p("cellphone", "").replaceAll("[\\s().-]", "");
			if (!phone.isEmpty() && !phone.matches("\\+?\\d{7,15}")) {
				return error("Please enter a valid cell phone number.");
			}
			J.put(u.data, "cell_phone", phone);
			J.put(u.data, "sms_comm", !phone.isEmpty());
			J.put(u.data, "cellphone_verify", false);
			return st.userOk(u);
		});
		s.on("users/update_cellphone_popup", true, r -> {
			J.put(st.me(r).data, "popup_msg_last_date", J.date(System.currentTimeMillis()));
			return st.userOk(st.me(r));
		});
		s.on("users/update_dnd_override_popup", true, r -> {
			if (!st.me(r).data.has("first_dnd_popup_time")) {
				J.put(st.me(r).data, "first_dnd_popup_time", J.date(System.currentTimeMillis()));
			}
			return st.userOk(st.me(r));
		});
		s.on("users/delete_service_notification", true, r -> {
			st.me(r).status().remove("role_notify");
			return st.userOk(st.me(r));
		});
		s.on("users/config", true, r -> ok("config", st.config(st.me(r)), "user", st.profileJson(st.me(r), true)));
		s.on("users/info", true, r -> {
			User u = st.users.get(r.p("user_id", r.user));
			return u != null ? ok("user", st.profileJson(u, u == st.me(r))) : error("No such user.");
		});
		s.on("users/status", true, r -> {
			User u = st.users.get(r.p("user_id", r.user));
			return u != null ? ok("user", st.profileJson(u, u == st.me(r)), "user_status", st.statusJson(u)) : error("No such user.");
		});
		s.on("users/settings", true, r -> ok("properties", st.me(r).data.optJSONObject("properties")));
		s.on("users/key/*", true, r -> ok("key", r.rest, "value", st.me(r).data.optJSONObject("properties").optString(r.rest, null)));
		s.on("users/summary", true, r -> J.put(st.counters(r.user), "status", "ok"));
		s.on("users/overview", true, r -> J.put(J.put(st.counters(r.user), "status", "ok"), "user_status", st.statusJson(st.me(r))));
		for (String path : new String[]{"json/submit", "json/post"}) {
			s.on(path, true, r -> {
				try {
					JSONObject doc = new JSONObject(r.p("json", ""));
					String id = st.newId("j-");
					st.log(path + " from " + st.me(r).email() + " (" + id + "): " + doc);
					return ok("id", id);
				} catch (Exception e) {
					return error("The data is not valid JSON.");
				}
			});
		}

		s.on("shifts", true, r -> shifts(st, r));
		s.on("shifts/*", true, r -> saveShift(st, r, r.rest));
		s.on("shifts/record/*", true, r -> saveShift(st, r, r.rest));
		s.on("users/schedule_status", true, r -> schedule(st, r));
		s.on("users/scheduled_statuses", true, r -> {
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject sc : st.schedules.values()) {
				if (sc.optString("user_id").equals(r.user) && J.parseDate(sc.opt("end_date")) > System.currentTimeMillis()) {
					User cov = st.users.get(sc.optString("coverage"));
					mine.add(J.put(J.copy(sc), "coverage_user_name", cov != null ? cov.name() : ""));
				}
			}
			mine.sort((a, b) -> Long.compare(J.parseDate(a.opt("start_date")), J.parseDate(b.opt("start_date"))));
			return ok("user", mine);
		});
		s.on("users/delete_status", true, r -> {
			JSONObject sc = st.schedules.get(r.p("object_id", ""));
			if (sc == null || !sc.optString("user_id").equals(r.user)) return error("No such scheduled status.");
			st.schedules.remove(sc.optString("object_id"));
			return ok();
		});

		s.on("admin/institutes", true, r -> admin(st, r, () -> {
			JSONArray out = new JSONArray();
			for (String iid : adminOf(st.me(r))) {
				JSONObject inst = st.insts.get(iid);
				if (State.matches(r.p("q"), inst.optString("name"), iid)) {
					out.put(J.o("id", iid, "name", inst.optString("name")));
				}
			}
			return ok("institutes", out);
		}));
		s.on("admin/institution_service_teams", true, r -> admin(st, r, () -> {
			List<String> iids = new ArrayList<>();
			for (String iid : r.p("iid", "").split("[,\\s]+")) {
				if (adminOf(st.me(r)).contains(iid)) iids.add(iid);
			}
			JSONArray out = new JSONArray();
			for (JSONObject role : st.roles.values()) {
				if ((iids.isEmpty() ? adminOf(st.me(r)) : iids).contains(role.optString("iid"))) {
					out.put(J.o("id", role.optString("tag"), "iid", role.optString("iid"), "description", role.optString("description"),
							"tag", role.optString("tag"), "role_type", role.optString("role_type")));
				}
			}
			return ok("service_teams", out);
		}));
		s.on("admin/institution_specialties", true, r -> admin(st, r, () -> ok("specialties", st.specialties, "titles", st.titles)));
		s.on("admin/service_teams", true, r -> admin(st, r, () -> {
			JSONArray out = new JSONArray();
			for (JSONObject role : st.roles.values()) {
				if (role.optString("iid").equals(r.p("iid", st.me(r).iid())) && role.optString("role_type").equalsIgnoreCase(r.p("role_type", ""))) {
					out.put(J.o("role", role.optString("description"), "pager_number", role.optString("pager_number"),
							"start", role.optString("start", ""), "end", role.optString("end", "")));
				}
			}
			return ok("service_teams", out);
		}));
		s.on("admin/service_team_users", true, r -> admin(st, r, () -> {
			String iid = r.p("iid", st.me(r).iid());
			String q = r.p("q", "").replaceAll("inst:\\S*", "").trim();
			JSONObject role = st.roles.get(r.p("service", ""));
			List<String> members = role != null ? J.strings(role.optJSONArray("user_ids")) : List.of();
			JSONArray out = new JSONArray();
			for (User u : st.users.values()) {
				if (u.iid().equals(iid) && "standard".equals(u.data.optString("type")) && State.matches(q, u.name(), u.email())) {
					out.put(J.o("name", u.name(), "email", u.email(), "selected", members.contains(u.id())));
				}
			}
			return ok("users", out);
		}));
		s.on("admin/update_service_team_users", true, r -> admin(st, r, () -> updateTeams(st, r)));
		s.on("admin/users", true, r -> admin(st, r, () -> {
			int limit = (int) ThreadApi.parseLong(r.p("limit", "30"), 30);
			JSONArray out = new JSONArray();
			boolean more = false;
			for (User u : st.users.values()) {
				if (adminOf(st.me(r)).contains(u.iid()) && "standard".equals(u.data.optString("type")) && State.matches(r.p("q"), u.name(), u.email())) {
					more |= out.length() == limit;
					if (out.length() < limit) out.put(st.profileJson(u, u == st.me(r)));
				}
			}
			return ok("users", out, "results_limited", more);
		}));
		s.on("admin/temp_password", true, r -> admin(st, r, () -> {
			User u = st.users.get(r.p("user_id", ""));
			if (u == null || !adminOf(st.me(r)).contains(u.iid())) return error("No such user.");
			J.put(u.data, "is_temp_password", "true".equals(r.p("temp_password")));
			return ok("user", st.profileJson(u, false));
		}));
		s.on("admin/item/*", true, r -> admin(st, r, () -> {
			if (st.insts.containsKey(r.rest) && adminOf(st.me(r)).contains(r.rest)) {
				return ok("item", st.instJson(st.insts.get(r.rest)));
			}
			JSONObject role = st.roles.get(r.rest);
			if (role != null && adminOf(st.me(r)).contains(role.optString("iid"))) return ok("item", st.roleJson(role));
			User u = st.users.get(r.rest);
			return u != null && adminOf(st.me(r)).contains(u.iid()) ? ok("item", st.profileJson(u, false)) : error("Not found.");
		}));
	}


	private static List<String> adminOf(User u) {
		List<String> iids = new ArrayList<>();
		for (JSONObject a : J.objects(u.admin)) iids.add(a.optString("iid"));
		return iids;
	}

	interface Body {
		JSONObject get() throws Exception;
	}

	/** Admin calls: only for an admin, and with the csrf header matching the csrf cookie when both are sent. */
	private static JSONObject admin(State st, Req r, Body body) throws Exception {
		String cookie = r.cookies.get("csrf"), header = r.header("x-csrf-token");
		if (cookie != null && header != null && !cookie.equals(header)) {
			return J.o("status", "error", "error", "csrf", "message", "Please reload and try again.");
		}
		if (adminOf(st.me(r)).isEmpty()) return error("You are not an administrator.");
		return body.get();
	}

	private static JSONObject profileFields(State st, Req r) {
		User u = st.me(r);
		for (String key : new String[]{"dept", "title", "pager_number"}) {
			if (r.p(key) != null) J.put(u.data.optJSONObject("profile"), key, r.p(key).trim());
		}
		return st.userOk(u);
	}

	private static JSONObject updateStatus(State st, Req r) {
		User u = st.me(r);
		JSONObject status = u.status();
		String s = r.p("status");
		if (s != null) {
			if (!STATUSES.contains(s)) return error("Unknown status " + s + ".");
			J.put(status, "s", s);
			u.statusSetAt = System.currentTimeMillis();
		}
		String coverage = r.p("coverage");
		if (coverage != null) {
			User cov = st.users.get(coverage);
			if (coverage.isEmpty()) {
				status.remove("c");
			} else if (cov == null || cov == u || !cov.iid().equals(u.iid())) {
				return error("Please choose someone of your institution to cover for you.");
			} else {
				J.put(status, "c", J.o("type", State.REF, "ref", coverage));
			}
		}
		String mode = r.p("away_message_mode");
		if (mode != null) {
			if (!Set.of("default", "custom", "disable").contains(mode)) {
				return error("Unknown auto-response " + mode + ".");
			}
			J.put(status, "away_message_mode", mode);
			J.put(status, "away_message", r.p("away_message", ""));
			u.statusSetAt = System.currentTimeMillis();
		}
		if (r.p("role") != null) {
			List<String> wanted = new ArrayList<>();
			for (String name : r.all("role")) {
				if (!name.isEmpty()) wanted.add(name);
			}
			if (r.on("user_remove")) wanted.removeAll(r.all("removed_manual_role"));
			for (JSONObject role : st.roles.values()) {
				if (!role.optString("iid").equals(u.iid())) continue;
				List<String> ids = J.strings(role.optJSONArray("user_ids"));
				boolean member = ids.contains(u.id()), want = wanted.contains(role.optString("description"));
				if (want && !member) {
					ids.add(u.id());
				} else if (!want && member) {
					ids.remove(u.id());
				}
				J.put(role, "user_ids", ids);
			}
		}
		return st.userOk(u);
	}

	private static JSONObject shifts(State st, Req r) {
		User u = st.me(r);
		long now = System.currentTimeMillis();
		JSONArray out = new JSONArray(), manual = new JSONArray(), integrated = new JSONArray();
		for (JSONObject sh : st.shifts.values()) {
			if (sh.optString("user_id").equals(u.id())) {
				JSONObject copy = J.copy(sh);
				copy.remove("user_id");
				out.put(J.put(copy, "currently_active", st.shiftActive(sh, now)));
			}
		}
		for (JSONObject role : st.roles.values()) {
			if (J.strings(role.optJSONArray("user_ids")).contains(u.id())) {
				if ("integrated".equals(role.optString("role_type"))) {
					integrated.put(J.o("description", role.optString("description"), "tag", role.optString("tag")));
				} else {
					manual.put(st.roleJson(role));
				}
			}
		}
		return ok("shifts", out, "roles", manual, "integrated_shifts", integrated, "auto_schedule", u.data.optString("auto_schedule"));
	}

	/** Creates (no or unknown id), changes, or (DELETE) removes one of the user's shifts. */
	private static JSONObject saveShift(State st, Req r, String id) {
		JSONObject existing = st.shifts.get(id);
		if (existing != null && !existing.optString("user_id").equals(r.user)) return error("No such shift.");
		if (r.method.equals("DELETE")) {
			if (existing == null) return error("No such shift.");
			st.shifts.remove(id);
			return ok();
		}
		if (r.json == null) return error("No shift was sent.");
		JSONObject sh = J.copy(r.json);
		sh.remove("a");
		sh.remove("currently_active");
		List<String> roles = J.strings(sh.optJSONArray("roles"));
		List<String> types = new ArrayList<>();
		for (String name : roles) {
			JSONObject role = st.roles.get(name);
			if (role == null || !role.optString("iid").equals(st.me(r).iid())) {
				return error("Unknown service " + name + ".");
			}
			types.add(role.optString("role_type"));
		}
		if (roles.isEmpty()) return error("Please choose the services of the shift.");
		JSONObject rec = sh.optJSONObject("recurring");
		boolean recurring = rec != null && rec.optJSONArray("days") != null && rec.optJSONArray("days").length() > 0;
		long start = J.parseDate(sh.opt("start")), end = J.parseDate(sh.opt("end"));
		if (!recurring && (start < 0 || end <= start)) return error("The shift must end after it starts.");
		String newId = existing != null ? id : st.newId("s-");
		J.put(sh, "id", newId);
		J.put(sh, "user_id", r.user);
		J.put(sh, "role_types", types);
		if (!sh.has("scheduler_type")) J.put(sh, "scheduler_type", "automated");
		st.shifts.put(newId, sh);
		JSONObject out = J.copy(sh);
		out.remove("user_id");
		return ok("shift", J.put(out, "currently_active", st.shiftActive(sh, System.currentTimeMillis())));
	}

	private static JSONObject schedule(State st, Req r) {
		User u = st.me(r);
		String status = r.p("status", "");
		if (!STATUSES.contains(status)) return error("Unknown status " + status + ".");
		long now = System.currentTimeMillis();
		long start = r.p("start_date") != null ? J.parseDate(r.p("start_date")) : now;
		long end = r.p("end_date") != null ? J.parseDate(r.p("end_date")) : start + durationMillis(r.p("duration", ""));
		if (start < 0 || end <= start) return error("The scheduled status must end after it starts.");
		for (JSONObject other : st.schedules.values()) {
			if (other.optString("user_id").equals(u.id()) && J.parseDate(other.opt("start_date")) < end && start < J.parseDate(other.opt("end_date"))) {
				return error("This overlaps another scheduled status.");
			}
		}
		String coverage = r.p("coverage", "");
		if (!coverage.isEmpty() && (!st.users.containsKey(coverage) || coverage.equals(u.id()))) {
			return error("Please choose someone else to cover for you.");
		}
		JSONObject sc = J.o("object_id", st.newId("ss-"), "user_id", u.id(), "status", status, "coverage", coverage,
				"away_message_mode", r.p("away_message_mode", "default"), "away_message", r.p("away_message", ""),
				"start_date", J.iso(start), "end_date", J.iso(end));
		st.schedules.put(sc.optString("object_id"), sc);
		return ok("object_id", sc.optString("object_id"), "user", st.profileJson(u, true));
	}

	/** A duration: minutes, or a number with m, h or d. */
	private static long durationMillis(String d) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\s*([mhd]?)").matcher(d.trim().toLowerCase());
		if (!m.find()) return 0;
		long n = Long.parseLong(m.group(1));
		return n * switch (m.group(2)) {
			case "h" -> 3600000L;
			case "d" -> 86400000L;
			default -> 60000L;
		};
	}

	/** Sets the members of the listed services to the listed users (by e-mail), and tells each added or removed user. */
	private static JSONObject updateTeams(State st, Req r) {
		User admin = st.me(r);
		JSONObject body = r.json;
		String iid = body.optString("iid");
		if (!adminOf(admin).contains(iid)) return error("You are not an administrator of this institution.");
		List<String> ids = new ArrayList<>();
		for (String email : J.strings(body.optJSONArray("users"))) {
			User u = st.userByEmail(email, iid);
			if (u == null) return error("No user of this institution has the e-mail address " + email + ".");
			ids.add(u.id());
		}
		if ("yes".equals(body.optString("user_remove"))) ids.clear();
		for (String name : J.strings(body.optJSONArray("roles"))) {
			JSONObject role = st.roles.get(name);
			if (role == null || !role.optString("iid").equals(iid)) return error("Unknown service team " + name + ".");
			List<String> before = J.strings(role.optJSONArray("user_ids"));
			J.put(role, "user_ids", ids);
			if ("restricted".equalsIgnoreCase(role.optString("role_type"))) {
				J.put(role, "start", body.optString("start", role.optString("start")));
				J.put(role, "end", body.optString("end", role.optString("end")));
			}
			for (User u : st.users.values()) {
				boolean was = before.contains(u.id()), is = ids.contains(u.id());
				if (was != is) {
					JSONObject status = u.status();
					JSONArray notes = status.optJSONArray("role_notify");
					if (notes == null) J.put(status, "role_notify", notes = new JSONArray());
					notes.put(J.o("uid", J.o("$oid", admin.id()), "stype", new JSONArray().put(role.optString("role_type")),
							"sname", new JSONArray().put(name), "date", J.date(System.currentTimeMillis()), "event", is ? "added" : "removed",
							"admin_first_name", admin.data.optString("first_name"), "admin_last_name", admin.data.optString("last_name")));
				}
			}
		}
		return ok("message", "The service team was updated.");
	}
}
