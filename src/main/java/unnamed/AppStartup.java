package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.amsconnectapp.messenger.R;

/**
 * The server the app talks to and the push settings, read at start from a setting that points at this
 * machine: the system property (or environment variable) named below wins, else the app's resource.
 * <ul>
 * <li>{@code messenger.server_url} / {@code MESSENGER_SERVER_URL}: the API server, ending in '/' (resource {@code server_url})</li>
 * <li>{@code messenger.alternate_server_url} / {@code MESSENGER_ALTERNATE_SERVER_URL}: the alternate host (default: the server)</li>
 * <li>{@code messenger.base_url} / {@code MESSENGER_BASE_URL}: web pages, SSO and legal (default: the server's root)</li>
 * <li>{@code messenger.cookie_domain} / {@code MESSENGER_COOKIE_DOMAIN}: the auth cookie's domain (default: the server's host)</li>
 * <li>{@code messenger.sender_id} / {@code MESSENGER_SENDER_ID}: the push sender id (resource {@code push_sender_id})</li>
 * <li>{@code messenger.push_enabled} / {@code MESSENGER_PUSH_ENABLED}: the push switch (resource {@code push_enabled})</li>
 * </ul>
 */
public class AppStartup {

    private static final AppStartup instance = new AppStartup();

    private String serverUrl;
    private String alternateServerUrl;
    private String baseUrl;
    private String cookieDomain;
    private String senderId;
    private boolean pushEnabled;

    private AppStartup() {
    }

    public static AppStartup getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        serverUrl = withSlash(setting("messenger.server_url", context.getString(R.string.server_url)));
        alternateServerUrl = withSlash(setting("messenger.alternate_server_url", serverUrl));

        Uri server = Uri.parse(serverUrl);
        String root = server.getScheme() + "://" + server.getEncodedAuthority() + "/";
        baseUrl = withSlash(setting("messenger.base_url", root));
        cookieDomain = setting("messenger.cookie_domain", server.getHost());

        senderId = setting("messenger.sender_id", context.getString(R.string.push_sender_id));
        pushEnabled = Boolean.parseBoolean(setting("messenger.push_enabled", context.getString(R.string.push_enabled)));
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAlternateServerUrl() {
        return alternateServerUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * Push is used only when it is switched on and a sender id is set.
     */
    public boolean isPushEnabled() {
        return pushEnabled && !TextUtils.isEmpty(senderId);
    }

    private static String setting(String property, String defaultValue) {
        String value = System.getProperty(property);
        if (TextUtils.isEmpty(value)) {
            value = System.getenv(property.toUpperCase().replace('.', '_'));
        }
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
