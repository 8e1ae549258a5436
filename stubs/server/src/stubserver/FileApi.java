// Part of the messaging-server stand-in (see StubServer): attachment upload, download and image previews,
// profile images, and the client data sets (the user's macros).
package stubserver;

import static stubserver.AuthApi.error;
import static stubserver.AuthApi.ok;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.*;

import stubserver.State.*;
import stubserver.StubServer.*;

final class FileApi {
	private static final int PREVIEW_SIZE = 200;

	private FileApi() {
	}

	static void register(StubServer s, State st) {
		s.on("message/attachment_save", true, r -> {
			StubServer.Req.Part file = r.files.get("attachment");
			if (file == null || file.data().length == 0) return error("No file was sent.");
			Attachment a = new Attachment();
			a.id = st.newId("a-");
			a.owner = r.user;
			a.name = file.filename();
			a.mime = file.type();
			a.data = file.data();
			for (var e : r.params.entrySet()) {
				if (!e.getKey().equals("a")) {
					String v = e.getValue().get(0);
					J.put(a.metadata, e.getKey(), v.matches("-?\\d+") ? (Object) Long.parseLong(v) : v);
				}
			}
			st.attachments.put(a.id, a);
			return ok("id", a.id);
		});
		s.on("attachment/*", false, r -> attachment(st, r, false));
		s.on("attachment_preview/*", false, r -> attachment(st, r, true));
		s.on("users/set_image", true, r -> {
			User u = st.me(r);
			StubServer.Req.Part image = r.files.get("image");
			String id = "";
			if (image != null && image.data().length > 0) {
				id = st.newId("i-");
				st.images.put(id, image.data());
			}
			st.images.remove(u.data.optString("image_id"));
			J.put(u.data, "image_id", id);
			return ok("image_id", id, "user", st.profileJson(u, true));
		});
		s.on("profile_image/*", false, r -> {
			byte[] data = st.images.get(r.rest.replaceFirst("_profile\\.png$", ""));
			if (r.user == null) return new Res(403, "text/plain", "sign in first".getBytes());
			return data != null ? new Res(200, "image/png", data) : new Res(404, "text/plain", "no such image".getBytes());
		});
		s.on("2015-09-01/client_data_set/get", true, r -> {
			User u = st.me(r);
			long since = ThreadApi.parseLong(r.p("time_updated", "0"), 0);
			JSONObject out = ok("time_updated", u.macrosUpdated);
			return since >= u.macrosUpdated ? out : J.put(out, "macros", u.macros);
		});
		s.on("2015-09-01/client_data_set/save", true, r -> {
			User u = st.me(r);
			JSONArray macros = r.json == null ? null : r.json.optJSONArray("macros");
			if (macros == null) return error("No data set was sent.");
			JSONArray saved = new JSONArray();
			for (JSONObject m : J.objects(macros)) {
				if (m.optString("body").isBlank()) return error("A macro needs a text.");
				saved.put(J.o("id", m.optString("id").isEmpty() ? st.newId("m-") : m.optString("id"), "body", m.optString("body")));
			}
			u.macros = saved;
			u.macrosUpdated = System.currentTimeMillis();
			return ok("time_updated", u.macrosUpdated, "macros", saved);
		});
	}

	/** An attachment's file (or its image preview) for its uploader and the members of the threads it was sent in. */
	private static Res attachment(State st, Req r, boolean preview) {
		Attachment a = st.attachments.get(r.rest);
		if (r.user == null) return new Res(403, "text/plain", "sign in first".getBytes());
		boolean allowed = a != null && a.owner.equals(r.user);
		for (Msg m : st.messages.values()) {
			Conv c = st.threads.get(m.threadId);
			allowed |= a != null && m.attachments.contains(a.id) && c.recipients.contains(r.user);
		}
		if (!allowed) return new Res(404, "text/plain", "no such attachment".getBytes());
		if (!preview) return new Res(200, a.mime, a.data);
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(a.data));
			if (image == null) return new Res(404, "text/plain", "no preview".getBytes());
			double scale = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(image.getWidth(), image.getHeight()));
			int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = small.createGraphics();
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "png", out);
			return new Res(200, "image/png", out.toByteArray());
		} catch (Exception e) {
			return new Res(404, "text/plain", "no preview".getBytes());
		}
	}
}
