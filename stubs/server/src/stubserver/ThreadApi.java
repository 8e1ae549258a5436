// Part of the messaging-server stand-in (see StubServer): the journal (inbox bundle and changes since the
// client's max journal id), thread lists and search, thread create, reply, load, archive, mute, leave and
// recipients, read marks and read statuses; every change is journalled for the other members.
package stubserver;

import static stubserver.AuthApi.error;
import static stubserver.AuthApi.ok;

import java.util.*;

import org.json.*;

import stubserver.State.*;
import stubserver.StubServer.*;

final class ThreadApi {
	private static final int PAGE = 25;
	private static final int MESSAGES = 30;

	private ThreadApi() {
	}

	static void register(StubServer s, State st) {
		s.on("2015-09-01/journal/*", true, r -> journal(st, r, parseLong(r.rest, 0)));
		s.on("journal/entry/*", true, r -> {
			for (Entry e : st.journal) {
				if (String.valueOf(e.id()).equals(r.rest) && e.audience().contains(r.user)) {
					return ok("entry", render(st, e, r.user));
				}
			}
			return error("No such entry.");
		});
		s.on("thread/before/*", true, r -> {
			long before = parseLong(r.rest, Long.MAX_VALUE);
			return page(st, r, st.threadsOf(r.user, r.p("archived") == null), c -> c.lastMessage < before);
		});
		s.on("thread/search", true, r -> {
			String q = r.p("q", "");
			long before = r.p("timestamp") != null ? parseLong(r.p("timestamp"), Long.MAX_VALUE) : Long.MAX_VALUE;
			return page(st, r, st.threadsOf(r.user, true), c -> c.lastMessage < before && threadMatches(st, c, q));
		});
		s.on("profile/threads/*", true, r -> {
			Conv last = st.threads.get(r.p("before", ""));
			return page(st, r, st.threadsOf(r.user, true), c -> c.recipients.contains(r.rest) && (last == null || c.lastMessage < last.lastMessage));
		});
		s.on("2015-02-01/patients/threads/*", true, r -> {
			Conv last = st.threads.get(r.p("before", ""));
			String except = r.p("thread_id", "");
			return page(st, r, st.threadsOf(r.user, true), c -> r.rest.equals(c.patientId) && !c.id.equals(except) && (last == null || c.lastMessage < last.lastMessage));
		});
		s.on("item/load/*", true, r -> {
			Conv c = st.threads.get(r.rest);
			return c != null && c.recipients.contains(r.user)
					? ok("thread", st.threadJson(c, r.user, st.lastMessages(c, MESSAGES)), "profiles", st.profilesFor(List.of(c), r.user))
					: error("Not found.");
		});

		s.on("thread/create", true, r -> create(st, r));
		s.on("thread/reply/*", true, r -> {
			Conv c = member(st, r.rest, r.user);
			String text = r.p("message", "");
			if (c == null) return error("You are not in this conversation.");
			if (sendingDisabled(st, r.user)) return error("Sending messages is turned off for your institution.");
			if (c.expiration > 0 && c.expiration < System.currentTimeMillis()) {
				return error("This conversation has expired.");
			}
			List<String> atts = ownAttachments(st, r);
			if (text.isBlank() && atts.isEmpty()) return error("Please write a message.");
			Msg m = st.addMessage(c, r.user, text, "", r.on("urgent"), atts, r.p("message_id"), System.currentTimeMillis());
			st.autoRespond(c, r.user);
			return ok("message", st.messageJson(m, r.user));
		});
		s.on("thread/load/*", true, r -> {
			Conv c = member(st, r.rest, r.user);
			if (c == null) return error("You are not in this conversation.");
			long seq = parseLong(r.p("seq"), Long.MAX_VALUE);
			List<Msg> older = new ArrayList<>();
			for (Msg m : c.messages) {
				if (m.seq < seq) older.add(m);
			}
			older = older.subList(Math.max(0, older.size() - MESSAGES), older.size());
			return ok("thread", new JSONArray().put(st.threadJson(c, r.user, older)), "profiles", st.profilesFor(List.of(c), r.user));
		});
		s.on("thread/archive", true, r -> {
			boolean archive = r.on("enabled");
			int n = 0;
			for (String id : r.all("thread")) {
				Conv c = member(st, id, r.user);
				if (c != null && c.archived.contains(r.user) != archive) {
					setArchived(st, c, r.user, archive);
					n++;
				}
			}
			return J.put(ok("archived", n), "counters", st.counters(r.user).optJSONObject("counters"));
		});
		s.on("2019-07-01/thread/archive_all", true, r -> {
			long upTo = r.p("time_updated") != null ? J.parseDate(r.p("time_updated")) : Long.MAX_VALUE;
			int n = 0;
			for (Conv c : st.threadsOf(r.user, false)) {
				if (c.updated <= upTo) {
					setArchived(st, c, r.user, true);
					n++;
				}
			}
			JSONObject out = st.counters(r.user);
			J.put(out, "status", "ok");
			J.put(out, "is_async", false);
			return J.put(out, "archived", n);
		});
		s.on("thread/mute/*", true, r -> {
			Conv c = member(st, r.rest, r.user);
			if (c == null) return error("You are not in this conversation.");
			boolean mute = !"0".equals(r.p("time_unmute", "0"));
			if (mute ? c.muted.add(r.user) : c.muted.remove(r.user)) {
				st.journal(List.of(r.user), mute ? "utm" : "utum", c.id, null, null);
			}
			return ok("thread", st.threadJson(c, r.user, List.of()));
		});
		s.on("thread/leave/*", true, r -> {
			Conv c = member(st, r.rest, r.user);
			if (c == null) return error("You are not in this conversation.");
			Set<String> before = new LinkedHashSet<>(c.recipients);
			c.recipients.remove(r.user);
			st.journal(before, "tur", c.id, null, J.o("user_id", r.user));
			Msg m = systemMessage(st, c, st.me(r).name() + " left the conversation.", before);
			return ok("message", st.messageJson(m, r.user));
		});
		s.on("thread/update_users/*", true, r -> updateUsers(st, r));

		s.on("message/read/*", true, r -> {
			Msg m = st.messages.get(r.rest);
			Conv c = m == null ? null : member(st, m.threadId, r.user);
			if (c == null) return error("No such message.");
			if (!m.readAt.containsKey(r.user)) {
				long now = System.currentTimeMillis();
				m.readAt.put(r.user, now);
				st.journal(List.of(r.user), "mr", c.id, m.id, null);
				Set<String> others = new HashSet<>(c.recipients);
				others.remove(r.user);
				st.journal(others, "mro", c.id, m.id, J.o("message_id", m.id, "user_id", r.user, "status", "read", "time_read", J.date(now)));
			}
			return J.put(ok(), "counters", st.counters(r.user).optJSONObject("counters"));
		});
		s.on("message/statuses/*", true, r -> {
			Msg m = st.messages.get(r.rest);
			return m != null && member(st, m.threadId, r.user) != null
					? ok("statuses", st.messageJson(m, r.user).optJSONArray("statuses")) : error("No such message.");
		});
		s.on("message/get/*", true, r -> {
			Msg m = st.messages.get(r.rest);
			return m != null && member(st, m.threadId, r.user) != null ? ok("message", st.messageJson(m, r.user)) : error("No such message.");
		});
	}

	static long parseLong(String s, long fallback) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static Conv member(State st, String threadId, String userId) {
		Conv c = st.threads.get(threadId);
		return c != null && c.recipients.contains(userId) ? c : null;
	}

	private static boolean sendingDisabled(State st, String userId) {
		return st.insts.get(st.users.get(userId).iid()).optJSONObject("permissions").optBoolean("message_sending_disabled");
	}

	private static List<String> ownAttachments(State st, Req r) {
		List<String> ids = new ArrayList<>();
		for (String id : r.all("attachment_ids")) {
			State.Attachment a = st.attachments.get(id);
			if (a != null && a.owner.equals(r.user)) ids.add(id);
		}
		return ids;
	}

	private static void setArchived(State st, Conv c, String userId, boolean archive) {
		if (archive) {
			c.archived.add(userId);
		} else {
			c.archived.remove(userId);
		}
		st.journal(List.of(userId), archive ? "arch" : "uarch", c.id, null, null);
	}

	private static Msg systemMessage(State st, Conv c, String text, Collection<String> audience) {
		Msg m = st.addMessage(c, "", text, "system", false, List.of(), null, System.currentTimeMillis());
		m.userId = st.users.containsKey(c.creator) ? c.creator : m.userId;
		st.journal.remove(st.journal.size() - 1);
		st.journal(audience, "message", c.id, m.id, null);
		return m;
	}

	static boolean threadMatches(State st, Conv c, String q) {
		List<String> text = new ArrayList<>(List.of(c.subject, String.valueOf(c.patientName)));
		text.addAll(c.receivers);
		for (String id : c.recipients) {
			if (st.users.containsKey(id)) text.add(st.users.get(id).name());
		}
		for (Msg m : c.messages) text.add(m.content);
		for (String word : q.trim().split("\\s+")) {
			if (!State.matches(word, String.join("\n", text))) return false;
		}
		return true;
	}

	/** A page of threads (newest first) that pass the filter, with their profiles; results_limited when more follow. */
	private static JSONObject page(State st, Req r, List<Conv> convs, java.util.function.Predicate<Conv> filter) {
		List<Conv> hits = new ArrayList<>();
		boolean more = false;
		for (Conv c : convs) {
			if (filter.test(c)) {
				if (hits.size() == PAGE) {
					more = true;
					break;
				}
				hits.add(c);
			}
		}
		JSONArray out = new JSONArray();
		for (Conv c : hits) out.put(st.threadJson(c, r.user, st.lastMessages(c, MESSAGES)));
		return ok("threads", out, "profiles", st.profilesFor(hits, r.user), "results_limited", more);
	}

	/** The inbox bundle (page 0, or a page this server cannot continue: then flush_local) or the changes after the page. */
	private static JSONObject journal(State st, Req r, long since) {
		User u = st.me(r);
		boolean includeArchived = r.p("archived") == null;
		JSONObject out = ok("user", st.profileJson(u, true), "config", st.config(u), "max_journal_id", (int) st.journalId);
		if (since <= 0 || since < st.journalBase || since > st.journalId) {
			List<Conv> convs = st.threadsOf(u.id(), includeArchived);
			convs = convs.subList(0, Math.min(convs.size(), 50));
			JSONArray threads = new JSONArray();
			for (Conv c : convs) threads.put(st.threadJson(c, u.id(), st.lastMessages(c, MESSAGES)));
			J.put(out, "threads", threads);
			J.put(out, "profiles", st.profilesFor(convs, u.id()));
			if (since > 0) J.put(out, "flush_local", 1);
		} else {
			JSONArray entries = new JSONArray();
			Map<String, Set<String>> carried = new LinkedHashMap<>(); // thread id -> ids of the messages the entries carry
			for (Entry e : st.journal) {
				if (e.id() > since && e.audience().contains(u.id())) {
					entries.put(render(st, e, u.id()));
					Set<String> ids = carried.computeIfAbsent(e.threadId(), k -> new HashSet<>());
					if (e.type().equals("message")) ids.add(e.messageId());
				}
			}
			List<Conv> touched = new ArrayList<>();
			JSONArray threads = new JSONArray();
			for (var t : carried.entrySet()) {
				Conv c = st.threads.get(t.getKey());
				if (c != null) {
					List<Msg> rest = new ArrayList<>();
					for (Msg m : st.lastMessages(c, MESSAGES)) {
						if (!t.getValue().contains(m.id)) rest.add(m);
					}
					touched.add(c);
					threads.put(st.threadJson(c, u.id(), rest));
				}
			}
			J.put(out, "threads", threads);
			J.put(out, "profiles", st.profilesFor(touched, u.id()));
			J.put(out, "entries", entries);
		}
		JSONObject counters = st.counters(u.id());
		for (String k : J.keys(counters)) J.put(out, k, counters.opt(k));
		return out;
	}

	static JSONObject render(State st, Entry e, String viewer) {
		JSONObject ut = J.o("thread_id", e.threadId());
		return switch (e.type()) {
			case "message" -> J.o("type", "message", "message", st.messageJson(st.messages.get(e.messageId()), viewer));
			case "mr" -> J.o("type", "mr", "rid", e.messageId(), "thread_id", e.threadId());
			case "mro" -> J.o("type", "mro", "um", e.extra());
			case "tua", "tur" -> J.o("type", e.type(), "ut", J.put(ut, "user_id", e.extra().optString("user_id")));
			default -> J.o("type", e.type(), "ut", ut);
		};
	}

	/** Users, groups (their members) and services (their members now) named by the form, as user ids; names of the groups and services go to receivers. */
	private static Set<String> expand(State st, Req r, List<String> receivers) {
		Set<String> ids = new LinkedHashSet<>();
		for (String id : r.all("recipients")) {
			if (st.users.containsKey(id)) ids.add(id);
		}
		for (String gid : r.all("groups")) {
			JSONObject g = st.groups.get(gid);
			if (g != null) {
				receivers.add(g.optString("name"));
				ids.addAll(J.strings(g.optJSONArray("recipient_ids")));
			}
		}
		for (String name : r.all("roles")) {
			JSONObject role = st.roles.get(name);
			if (role != null) {
				receivers.add(name);
				ids.addAll(st.membersOf(role));
			}
		}
		return ids;
	}

	private static Object create(State st, Req r) {
		User me = st.me(r);
		if (sendingDisabled(st, me.id())) return error("Sending messages is turned off for your institution.");
		Conv c = new Conv();
		c.id = st.newId("t-");
		c.creator = me.id();
		c.subject = r.p("subject", "");
		c.recipients.add(me.id());
		String note = null;
		String phone = r.p("phone_number");
		if (phone != null && !phone.isBlank()) {
			if (!st.insts.get(me.iid()).optJSONObject("permissions").optBoolean("external_messaging")) {
				return error("Messages to phone numbers are turned off for your institution.");
			}
			User ext = new User();
			ext.data = J.o("_id", st.newId("x-"), "type", "external", "first_name", c.subject, "last_name", "", "email", "",
					"cell_phone", phone, "image_id", "", "flag_active", false,
					"profile", J.o("iid", me.iid(), "iname", me.data.optJSONObject("profile").optString("iname"), "dept", r.p("department", "")));
			st.users.put(ext.id(), ext);
			c.recipients.add(ext.id());
			c.type = "external";
			c.expiration = System.currentTimeMillis() + 7L * 86400000L;
			st.log("text message to " + phone + " (" + c.subject + "): " + r.p("message", ""));
		} else {
			for (String id : expand(st, r, c.receivers)) {
				User u = st.users.get(id);
				if (u != null && !id.equals(me.id())) {
					c.recipients.add(id);
					JSONObject status = st.statusJson(u), cov = status.optJSONObject("c");
					if ("off".equals(status.optString("s")) && cov != null && st.users.containsKey(cov.optString("ref"))) {
						c.recipients.add(cov.optString("ref"));
						note = u.name() + " is off service; " + st.users.get(cov.optString("ref")).name() + " is covering and was added.";
					}
				}
			}
		}
		if (c.recipients.size() < 2) return error("Please choose at least one recipient.");
		if (r.p("patient_id") != null && st.patients.containsKey(r.p("patient_id"))) {
			c.patientId = r.p("patient_id");
			c.patientName = r.p("patient_name", st.patients.get(c.patientId).data.optString("name"));
			me.recentPatients.remove(c.patientId);
			me.recentPatients.add(0, c.patientId);
		}
		List<String> atts = ownAttachments(st, r);
		String text = r.p("message", "");
		if (text.isBlank() && atts.isEmpty() && !c.type.equals("external")) return error("Please write a message.");
		c.created = c.updated = c.lastMessage = System.currentTimeMillis();
		st.threads.put(c.id, c);
		if (text.isBlank() && atts.isEmpty()) {
			systemMessage(st, c, me.name() + " started a conversation with " + c.subject + ".", c.recipients);
		} else {
			st.addMessage(c, me.id(), text, "", r.on("urgent"), atts, null, c.created);
		}
		st.autoRespond(c, me.id());
		return ok("thread", st.threadJson(c, me.id(), st.lastMessages(c, MESSAGES)), "profiles", st.profilesFor(List.of(c), me.id()), "message", note);
	}

	/** The form holds the whole new list of recipients (besides the sender): who is missing leaves, who is new joins. */
	private static Object updateUsers(State st, Req r) {
		Conv c = member(st, r.rest, r.user);
		if (c == null) return J.o("status", "error", "error", "You are not in this conversation.");
		if (c.type.equals("external")) {
			return J.o("status", "error", "error", "The recipients of a text conversation cannot change.");
		}
		List<String> receivers = new ArrayList<>();
		Set<String> wanted = expand(st, r, receivers);
		wanted.add(r.user);
		Set<String> before = new LinkedHashSet<>(c.recipients);
		List<String> added = new ArrayList<>(), removed = new ArrayList<>();
		for (String id : wanted) {
			if (!before.contains(id)) added.add(id);
		}
		for (String id : before) {
			if (!wanted.contains(id)) removed.add(id);
		}
		if (added.isEmpty() && removed.isEmpty()) {
			return ok("messages", new JSONArray(), "profiles", new JSONArray());
		}
		c.recipients.clear();
		c.recipients.addAll(wanted);
		for (String name : receivers) {
			if (!c.receivers.contains(name)) c.receivers.add(name);
		}
		Set<String> audience = new LinkedHashSet<>(before);
		audience.addAll(wanted);
		String me = st.me(r).name();
		JSONArray msgs = new JSONArray(), profiles = new JSONArray();
		for (String id : added) st.journal(audience, "tua", c.id, null, J.o("user_id", id));
		for (String id : removed) st.journal(audience, "tur", c.id, null, J.o("user_id", id));
		if (!added.isEmpty()) {
			msgs.put(st.messageJson(systemMessage(st, c, me + " added " + names(st, added) + ".", audience), r.user));
		}
		if (!removed.isEmpty()) {
			msgs.put(st.messageJson(systemMessage(st, c, me + " removed " + names(st, removed) + ".", audience), r.user));
		}
		for (String id : c.recipients) profiles.put(st.profileJson(st.users.get(id), id.equals(r.user)));
		return ok("messages", msgs, "profiles", profiles);
	}

	private static String names(State st, List<String> ids) {
		List<String> names = new ArrayList<>();
		for (String id : ids) names.add(st.users.get(id).name());
		return String.join(", ", names);
	}
}
