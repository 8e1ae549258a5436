package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The encoding of a macro's body as the client data sets carry it: the UTF-8 text in Base64.
 */
public final class TextCodec {

    private TextCodec() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Decodes a body; a body that is not Base64 is returned as it is.
     */
    public static String decode(String body) {
        if (body == null || body.isEmpty()) {
            return body;
        }
        try {
            return new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return body;
        }
    }
}
