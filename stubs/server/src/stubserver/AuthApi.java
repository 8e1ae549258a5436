// Part of the messaging-server stand-in (see StubServer): sign-in by password, auth key and institution SSO (with
// its sign-in page), the sign-in check at each start, passwords, agreements, app PIN, cell-phone codes (written to
// the server's log: there is no SMS gateway here), push tokens and sign-out.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.*;

import stubserver.State.*;
import stubserver.StubServer.*;

final class AuthApi {
	static final String APP_SCHEME = "ssoams";
	private static final int MIN_LENGTH = 8;
	private static final String RULES = "At least 8 characters, with at least one letter and one digit.";

	private AuthApi() {
	}

	static JSONObject ok(Object... kv) {
		return J.put(J.o(kv), "status", "ok");
	}

	static JSONObject error(String message) {
		return J.o("status", "error", "message", message);
	}

	static boolean validPassword(String p) {
		return p != null && p.length() >= MIN_LENGTH && p.matches(".*[A-Za-z].*") && p.matches(".*\\d.*");
	}

	static void register(StubServer s, State st) {
		s.on("2015-09-01/users/login", false, r -> login(st, r));
		s.on("users/login/sso", false, r -> {
			String uid = r.p("user_id", ""), key = r.p("sso_secret_auth_key", "");
			if (!uid.equals(st.ssoKeys.remove(key)) || !st.users.containsKey(uid)) {
				return error("Your single sign-on has expired. Please sign in again.");
			}
			return signIn(st, r, st.users.get(uid));
		});
		s.on("2015-09-01/users/session", true, r -> bundle(st, st.me(r), secretKeyOf(st, r.user)));
		s.on("2014-11-01/users/auth", false, r -> {
			if (r.p("email") == null) {
				return r.user != null ? bundle(st, st.me(r), secretKeyOf(st, r.user))
						: J.o("status", "error", "error", "auth", "message", "Please sign in.");
			}
			// the e-mail step of sign-in: how the account with this e-mail signs in
			User u = st.userByEmail(r.p("email"), r.p("iid"));
			if (u == null) return error("No account uses that e-mail address.");
			JSONObject inst = st.insts.get(u.iid());
			return ok("user_id", u.id(), "email", u.email(), "iid", u.iid(), "has_password", u.password != null,
					"is_sso", inst.optBoolean("sso"), "institution", st.instJson(inst));
		});
		s.on("profile/institutions", false, r -> institutions(st, r));

		s.on("users/passcheck", false, r -> {
			JSONObject out = ok("requirements", RULES, "min_length", MIN_LENGTH);
			return r.p("password") != null ? J.put(out, "result", validPassword(r.p("password"))) : out;
		});
		s.on("users/password", true, r -> {
			User u = st.me(r);
			String oldPassword = r.p("old_password", ""), newPassword = r.p("new_password", "");
			boolean mayOmitOld = u.password == null || u.data.optBoolean("is_temp_password");
			if (!(oldPassword.isEmpty() ? mayOmitOld : oldPassword.equals(u.password))) {
				return error("The current password is not correct.");
			}
			if (!validPassword(newPassword)) return error(RULES);
			if (newPassword.equals(u.password)) return error("The new password must differ from the current one.");
			setPassword(u, newPassword);
			return st.userOk(u);
		});
		s.on("users/lookup", false, r -> {
			User u = st.userByEmail(r.p("email"), r.p("iid"));
			return u != null ? ok("user_id", u.id()) : error("No account uses that e-mail address.");
		});
		s.on("users/forgot", false, r -> forgot(st, r));
		s.on("2019-11-01/users/reset", false, r -> {
			User u = st.users.get(r.p("user_id", ""));
			if (u == null || !u.id().equals(st.resetTokens.get(r.p("token", "")))) {
				return error("This link is no longer valid. Please ask for a new one.");
			}
			return ok("email", u.email(), "auth", r.p("token"), "profile", J.o("iname", st.insts.get(u.iid()).optString("name")),
					"agreement", st.agreementToAccept(u));
		});
		s.on("2019-11-01/users/create_password", false, r -> {
			User u = st.users.get(r.p("user_id", ""));
			String token = r.p("auth", "");
			if (u == null || !u.id().equals(st.resetTokens.get(token))) {
				return error("This link is no longer valid. Please ask for a new one.");
			}
			if (!validPassword(r.p("password"))) return error(RULES);
			JSONObject agreement = r.json.optJSONObject("agreement");
			if (agreement != null) u.accepted.add(State.agreementKey(agreement.optString("iid", u.iid()), agreement));
			st.resetTokens.remove(token);
			setPassword(u, r.p("password"));
			st.log("password set for " + u.email());
			return ok("user", st.profileJson(u, false));
		});
		s.on("2014-11-01/users/agreement_accept", true, r -> {
			User u = st.me(r);
			JSONObject agreement = r.json == null ? null : r.json.optJSONObject("agreement");
			JSONObject current = st.insts.get(u.iid()).optJSONObject("agreement");
			if (agreement == null || current == null || !State.agreementKey(agreement.optString("iid", u.iid()), agreement).equals(State.agreementKey(u.iid(), current))) {
				return error("These terms are not the current ones. Please reopen the app.");
			}
			u.accepted.add(State.agreementKey(u.iid(), current));
			return ok("user", st.profileJson(u, true), "config", st.config(u));
		});

		s.on("users/update_pin", true, r -> {
			User u = st.me(r);
			String current = u.data.optString("pin"), pin = r.p("pin", "");
			if (!current.isEmpty() && !current.equals(r.p("old_pin", ""))) {
				return error("The current PIN is not correct.");
			}
			if (!pin.isEmpty() && !pin.matches("\\d{4,8}")) return error("A PIN has 4 to 8 digits.");
			J.put(u.data, "pin", pin);
			J.put(u.data, "num_bad_pins", 0);
			return st.userOk(u);
		});
		s.on("users/reset_pin", true, r -> {
			User u = st.me(r);
			J.put(u.data, "pin", "");
			J.put(u.data, "num_bad_pins", 0);
			st.log("app PIN reset for " + u.email());
			return st.userOk(u);
		});
		s.on("users/update_bad_pins", true, r -> {
			User u = st.me(r);
			J.put(u.data, "num_bad_pins", Integer.parseInt(r.p("n", "0")));
			return st.userOk(u);
		});

		s.on("users/cellphone/request_otp", true, r -> {
			User u = st.me(r);
			String phone = u.data.optString("cell_phone");
			if (phone.isEmpty()) return error("There is no cell phone number on your profile.");
			u.otp = String.format(Locale.US, "%06d", st.random.nextInt(1000000));
			st.log("cell phone code for " + u.email() + " (" + phone + "): " + u.otp);
			return ok("message", "We sent a code to " + phone + ".");
		});
		s.on("users/cellphone/verify_otp", true, r -> {
			User u = st.me(r);
			if (u.otp == null || !u.otp.equals(r.p("otp", "").trim())) return error("The code is not correct.");
			u.otp = null;
			J.put(u.data, "cellphone_verify", true);
			J.put(u.data, "cellphone_reverify", false);
			return ok("message", "Your cell phone number is verified.", "user", st.profileJson(u, true));
		});

		s.on("users/push_token/register", true, r -> {
			st.me(r).pushTokens.add(r.p("token", ""));
			return ok();
		});
		// sign-out: of the user the header names, or (no header) of every user of the "a" value; all=1 also ends their other devices
		s.on("users/logout", true, r -> {
			User u = st.me(r);
			boolean all = r.on("all"), everyone = r.header(State.USER_HEADER) == null;
			String a = r.cookies.getOrDefault("a", r.p("a", ""));
			u.pushTokens.remove(r.p("token", ""));
			if (all) u.pushTokens.clear();
			st.sessions.entrySet().removeIf(e -> a.contains(e.getKey() + "|" + e.getValue()) && (everyone || e.getValue().equals(u.id()))
					|| all && e.getValue().equals(u.id()));
			JSONObject inst = st.insts.get(u.iid());
			return ok("redirect_url", inst.optBoolean("sso") ? st.baseUrl + "saml/logout/" + u.iid() : null);
		});
		s.on("users/enroll", true, r -> {
			User u = st.me(r);
			J.put(u.data, "biometric_enrolled", "true".equals(r.p("enrolled")));
			return st.userOk(u);
		});

		s.on("saml/login/*", false, r -> ssoPage(st, r));
		s.on("saml/logout/*", false, r -> {
			JSONObject inst = st.insts.get(r.rest);
			return Res.html(page("Signed out", "<p>You are signed out of " + esc(inst == null ? r.rest : inst.optString("name")) + ".</p>"));
		});
		s.on("legal/agreement/*", false, r -> {
			String[] parts = r.rest.split("/");
			JSONObject inst = st.insts.get(parts[0]);
			if (inst == null || parts.length < 3) return Res.html(page("Not found", "<p>No such document.</p>"));
			return Res.html(page("Terms of use", "<p>Terms of use (" + esc(parts[1]) + ", version " + esc(parts[2]) + ") of "
					+ esc(inst.optString("name")) + ".</p><p>Messages about patients are for the care team only. Do not share "
					+ "your password or PIN. Your institution may review messages sent through this service.</p>"));
		});
	}

	private static void setPassword(User u, String password) {
		u.password = password;
		J.put(u.data, "is_temp_password", false);
		J.put(u.data, "password_change_reason", "");
	}

	private static Object login(State st, Req r) {
		if (r.p("secret_auth_key") != null) {
			String uid = r.p("user_id", "");
			if (!uid.equals(st.secretKeys.get(r.p("secret_auth_key"))) || !st.users.containsKey(uid)) {
				return error("Your saved sign-in has expired. Please sign in with your password.");
			}
			return signIn(st, r, st.users.get(uid));
		}
		User u = st.userByEmail(r.p("email"), r.p("iid"));
		if (u != null && st.insts.get(u.iid()).optBoolean("sso_only")) {
			return error("Your institution signs you in through its single sign-on.");
		}
		if (u != null && u.password == null) {
			return error("Your account has no password yet. Please use the link in your invitation.");
		}
		if (u == null || !u.password.equals(r.p("password"))) {
			return error("The e-mail address or password is not correct.");
		}
		return signIn(st, r, u);
	}

	private static Res signIn(State st, Req r, User u) {
		String cookie = st.startSession(r, u.id(), r.on("additional"));
		String key = st.token();
		st.secretKeys.put(key, u.id());
		st.log("signed in " + u.email());
		return Res.json(200, bundle(st, u, key)).header("Set-Cookie", cookie).header("Set-Cookie", "csrf=" + st.token() + "; Path=/");
	}

	private static String secretKeyOf(State st, String userId) {
		String found = null;
		for (var e : st.secretKeys.entrySet()) {
			if (e.getValue().equals(userId)) found = e.getKey();
		}
		if (found == null) st.secretKeys.put(found = st.token(), userId);
		return found;
	}

	/** The answer of a sign-in and of the sign-in check: the user, config, secret auth key, admin rights, references and client data sets. */
	static JSONObject bundle(State st, User u, String secretKey) {
		JSONArray refs = new JSONArray();
		JSONObject cov = st.statusJson(u).optJSONObject("c");
		if (cov != null && st.users.containsKey(cov.optString("ref"))) {
			refs.put(J.o("id", cov.optString("ref"), "type", State.REF, "data", st.profileJson(st.users.get(cov.optString("ref")), false)));
		}
		return ok("user", st.profileJson(u, true), "config", st.config(u), "admin", u.admin, "references", refs,
				"secret_auth", J.o("key", secretKey, "expiration", J.iso(System.currentTimeMillis() + 30L * 86400000L)),
				"client_data_sets", J.o("time_updated", u.macrosUpdated, "macros", u.macros));
	}

	private static JSONObject institutions(State st, Req r) {
		JSONArray out = new JSONArray();
		String email = r.p("email");
		for (JSONObject inst : st.insts.values()) {
			boolean wanted = email == null ? true : st.userByEmail(email, inst.optString("id")) != null;
			if (wanted && (r.p("iid") == null || r.p("iid").equals(inst.optString("id")))) out.put(st.instJson(inst));
		}
		JSONObject res = ok("institutions", out);
		return email == null ? J.put(J.put(res, "specialties", st.specialties), "titles", st.titles) : res;
	}

	private static JSONObject forgot(State st, Req r) {
		User u = null;
		for (var e : r.params.entrySet()) {
			if (!e.getKey().equals("a") && !e.getValue().isEmpty()) {
				String v = e.getValue().get(0);
				u = st.users.containsKey(v) ? st.users.get(v) : st.userByEmail(v, null);
			}
		}
		if (u == null) return error("No account uses that e-mail address.");
		if (st.insts.get(u.iid()).optBoolean("sso_only")) {
			return error("Your institution manages your password. Please use its single sign-on.");
		}
		String token = st.token();
		st.resetTokens.put(token, u.id());
		// Nothing is mailed here: the reset link goes only to the server's log, although the
		// answer below says a link was sent.
		st.log("password reset link for " + u.email() + ": " + st.baseUrl + "users/reset#?token=" + token + "&user_id=" + u.id());
		return ok("message", "We sent a link to reset your password to " + u.email() + ".");
	}

	/** The institution's single sign-on: a sign-in form; for a user of that institution it sends the browser back to the app. */
	private static Res ssoPage(State st, Req r) {
		String iid = r.rest;
		JSONObject inst = st.insts.get(iid);
		boolean additional = r.on("additional");
		if (inst == null || !inst.optBoolean("sso")) {
			return Res.redirect(APP_SCHEME + "://error?message=" + enc("This institution does not use single sign-on."));
		}
		String error = "";
		if (r.method.equals("POST")) {
			User u = st.userByEmail(r.p("email"), iid);
			if (u != null && u.password != null && u.password.equals(r.p("password"))) {
				String key = st.token();
				st.ssoKeys.put(key, u.id());
				st.secretKeys.put(key, u.id());
				String cookie = st.startSession(r, u.id(), additional);
				st.log("single sign-on of " + u.email());
				return Res.redirect(APP_SCHEME + "://login?user=" + enc(u.id()) + "&sso_secret_auth_key=" + enc(key)
						+ "&set_cookie=" + enc(cookie)).header("Set-Cookie", cookie);
			}
			error = "<p style='color:#b00'>The e-mail address or password is not correct.</p>";
		}
		String action = "/saml/login/" + enc(iid) + "?request_sso_secret_auth_key=true" + (additional ? "&additional=true" : "");
		return Res.html(page(inst.optString("name") + " sign-in", error
				+ "<form method='post' action='" + action + "'>"
				+ "<p><label>E-mail<br><input id='email' name='email' type='email' value='" + esc(r.p("email", "")) + "'></label></p>"
				+ "<p><label>Password<br><input id='password' name='password' type='password'></label></p>"
				+ (additional ? "<input type='hidden' name='additional' value='true'>" : "")
				+ "<p><button id='submit' type='submit'>Sign in</button></p></form>"
				+ "<p><a id='cancel' href='" + APP_SCHEME + "://error?message=" + enc("Sign-in was cancelled.") + "'>Cancel</a></p>"));
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
