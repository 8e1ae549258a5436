/*
 * Client-side gateway to the chat server's HTTP API: each public method fills a request object
 * with form fields, JSON or query parameters and calls execute, which builds the URL and headers,
 * sends the call on one shared OkHttp client and posts the parsed JSON back through a Handler.
 * ServerApi instances are cached per user id and carry two one-shot flags (extra referer/CSRF
 * headers, alternate host) that the next request built on that instance consumes. Authentication
 * lives in the "a" cookie held by the static cookie handler; static helpers read it, list the user
 * ids it carries and rewrite it on sign-out. initialize must run before any request, since execute
 * uses the static client.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.seldeno.messenger.SeldeNoApplication;
import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCAppAction;
import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCDetailInfoItem;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.data.models.HCIntegratedShift;
import com.seldeno.messenger.data.models.HCMacro;
import com.seldeno.messenger.data.models.HCMessage;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCSearchMatch;
import com.seldeno.messenger.data.models.HCShift;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.services.ConnectivityMonitor;
import com.seldeno.messenger.services.DataStoreService;
import com.seldeno.messenger.ui.ToastHelper;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.Assertions;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.WebViewCookieHandler;
import com.amsconnectapp.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Request classes are inner classes so they can read this instance's user id and read and clear
 * its one-shot flags while building headers and URLs.
 */
public class ServerApi {
    /**
     * Content type for the JSON bodies built by JsonFormRequest and JsonBodyRequest.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set after every response that reaches handleResponse, failed ones included; network failures
     * handled by onNetworkError leave it unchanged.
     */
    private static Date lastRequestTime;
    /**
     * Built once by initialize; execute dereferences it directly, so a request executed before
     * initialize throws a NullPointerException.
     */
    private static OkHttpClient httpClient;
    /**
     * Holds the app's cookies, among them the "a" auth and "csrf" cookies read by the static
     * helpers; it also backs the OkHttp cookie jar and is installed as the process-wide
     * CookieHandler.
     */
    private static WebViewCookieHandler cookieManager;
    /**
     * Per-user cache filled by forUser; a null user id is never stored, so each lookup without a
     * user builds a new instance.
     */
    private static final Map<String, ServerApi> instances = new HashMap();
    /**
     * Bound to the looper of the thread that loads this class; every response and network failure
     * is posted through it, so handleResponse and the callbacks run on that thread.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * One-shot flag: set by the OTP, institution and admin methods, then read and cleared by
     * applyHeaders of the next request built on this instance, which adds a referer pointing at
     * users/xd and, when a csrf cookie exists, the x-csrf-token header.
     */
    private boolean needsXdRefresh;
    // When set, the next request goes to the alternate server url instead of the default one
    private boolean useAlternateHost = false;
    /**
     * User this instance sends requests as; it becomes each request's default X-cureatr-user
     * header and selects its SessionManager. May be null.
     */
    private final String userId;

    /**
     * Builds a Set-Cookie style string carrying only the "a" pair of a "; "-separated cookie
     * header. For "x=1; a=t|u1" the loop keeps the whole part "a=t|u1" and the result is "a=t|u1;
     * Domain=<cookie domain>; Path=/; Max-Age=604800", plus the secure suffix when applicable.
     * With no part starting "a=", an empty "a=" value is written. 604800 seconds is seven days.
     */
    public static String buildAuthCookieValue(String valueString) {
        String authValue = null;
        for (String part : valueString.split("; ")) {
            if (part.startsWith("a=")) {
                authValue = part;
                break;
            }
        }
        if (authValue == null) {
            authValue = "a=";
        }
        // secure only for an https server: a plain-HTTP server (the setting allows one) never gets a secure cookie back
        return String.format("%s; Domain=%s; Path=/; Max-Age=%s%s", authValue, AppStartup.getInstance().getCookieDomain(), 604800, AppStartup.getInstance().getServerUrl().startsWith("https:") ? "; secure" : "");
    }

    /**
     * Same cookie shape as buildAuthCookieValue but built from a bare value and always marked
     * secure; removeAuthUser uses it to rewrite the auth cookie.
     */
    private static String formatAuthCookie(String userData) {
        return String.format("%s=%s; Domain=%s; Path=/; Max-Age=%s; secure", "a", userData, AppStartup.getInstance().getCookieDomain(), 604800);
    }

    /**
     * Builds the shared client: 30-second connect and read timeouts, the platform's default
     * hostname verifier, an SSL socket factory from SSLCertificateSocketFactory with a session
     * cache, and a cookie jar over cookieManager. cookieManager must already exist, which
     * initialize ensures by creating it before calling this.
     */
    private static void configureHttpClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
        LogHelper.logDebug("ServerAPI", "SSL checks enabled");
        builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        try {
            // Initialising the factory with a null KeyStore selects the system's default trusted
            // CA store.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp's sslSocketFactory overload takes a single X509TrustManager, so any other set
            // of managers is rejected here.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }

            final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            // 30000 is the handshake timeout in milliseconds; the SSLSessionCache lets TLS
            // sessions be resumed across connections.
            builder.sslSocketFactory(SSLCertificateSocketFactory.getDefault(30000, new SSLSessionCache(context)), trustManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Through JavaNetCookieJar, Set-Cookie headers of responses are handed to cookieManager
        // and each outgoing request takes its Cookie header from it.
        builder.cookieJar(new JavaNetCookieJar(cookieManager));
        httpClient = builder.build();
    }

    /**
     * Returns "redirect_url" only when the callback result is a raw JSONObject; results wrapped in
     * ApiResponse or any other type give null.
     */
    public static String getRedirectUrl(Object objResult) {
        if (objResult instanceof JSONObject) {
            return JsonUtils.optStringWithDefault((JSONObject) objResult, "redirect_url", null);
        }
        return null;
    }

    /**
     * Signs a user out without a user-facing message. The user's store, if one exists for the id,
     * first gets its inbox flag cleared, the same flag handleResponse checks before signing out on
     * an auth error.
     */
    public static void signOutUser(Context context, String userId) {
        SessionManager dataStore = null;
        if (userId != null) {
            dataStore = SessionManager.get(userId);
        }
        if (dataStore != null) {
            dataStore.setInboxFlag(false);
        }
        handleSignOut(context, dataStore, userId, false, null);
    }

    /**
     * Shared body of sendMessage and sendPhoneMessage: validates the target, then posts one form
     * whose optional fields are added only when non-empty. A non-null but empty recipient list
     * always throws; a null list is allowed only with a phone number. A null body is accepted only
     * with attachments or a phone number and is then sent as an empty "message". Attachments and
     * recipients repeat their keys, so two attachments give two "attachment_ids" fields.
     */
    private void sendMessageRequest(Context context, List<HCRecipient> recipients, String department, String phoneNumber, String patientId, String patientName, String patientAccessTokenType, String patientAccessToken, String subject, String body, boolean sendAsUrgent, List<HCAttachment> attachments, ApiRequestCallback callback) {
        if ((recipients != null && recipients.size() == 0) || (recipients == null && phoneNumber == null)) {
            throw new IllegalArgumentException("recipients is empty");
        } else if (body == null && ((attachments == null || attachments.size() == 0) && phoneNumber == null)) {
            throw new IllegalArgumentException("message or attachments must be provided");
        } else {
            ThreadCreateRequest req = new ThreadCreateRequest(this, context, callback);
            if (!TextUtils.isEmpty(department)) {
                req.addField("department", department);
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                req.addField("phone_number", phoneNumber);
            }
            if (!TextUtils.isEmpty(patientId)) {
                req.addField("patient_id", patientId);
            }
            if (!TextUtils.isEmpty(patientName)) {
                req.addField("patient_name", patientName);
            }
            // A patient access token is only accepted together with its type, so a token without a
            // type throws before anything is sent.
            if (!TextUtils.isEmpty(patientAccessToken)) {
                if (TextUtils.isEmpty(patientAccessTokenType)) {
                    throw new IllegalArgumentException("patientAccessTokenType is empty");
                }
                req.addField("patient_access_token_type", patientAccessTokenType);
                req.addField("patient_access_token", patientAccessToken);
            }
            if (!TextUtils.isEmpty(subject)) {
                req.addField("subject", subject);
            }
            if (body == null) {
                body = "";
            }
            req.addField("message", body);
            if (sendAsUrgent) {
                req.addField("urgent", "1");
            }
            if (attachments != null) {
                for (HCAttachment attachment : attachments) {
                    req.addField("attachment_ids", attachment.get_id());
                }
            }
            if (recipients != null) {
                for (HCRecipient recipient : recipients) {
                    // Each recipient supplies its own form key as well as its value, so the key
                    // can differ from one recipient to the next.
                    req.addField(recipient.getServerPostKey(), recipient.getServerPostValue());
                }
            }
            req.execute();
        }
    }

    /**
     * Common search builder behind search, searchUsers, searchCoverage and searchRecent. Boolean
     * options are sent as "on" only when true, and "i" is always on. "t" and "d" are added only
     * for a named scope other than recent (compared case-insensitively). Example:
     * searchCoverage(ctx, "smith", cb) sends q=smith, s=coverage, i=on, t=on, d=on; searchRecent
     * sends s=recent and i=on (plus r=on if requested) but no q, t or d.
     */
    private void searchRequest(Context context, String text, String searchIn, boolean includeGroups, boolean excludeRecent, boolean includeAttachments, ApiRequestCallback callback) {
        ApiRequest req = new ProfileSearchRequest(this, context, callback);
        if (text != null) {
            req.addParam("q", text);
        }
        if (searchIn != null) {
            req.addParam("s", searchIn);
        }
        if (includeGroups) {
            req.addParam("g", "on");
        }
        if (excludeRecent) {
            req.addParam("r", "on");
        }
        if (includeAttachments) {
            req.addParam("a", "on");
        }
        req.addParam("i", "on");
        if (searchIn != null && !searchIn.equalsIgnoreCase("recent")) {
            req.addParam("t", "on");
            req.addParam("d", "on");
        }
        req.execute();
    }

    /**
     * Removes a user from the auth cookie and, when that user is the current one, moves the app to
     * another session or back to the boot screen. The current user is found either by store
     * identity or by matching the current profile id, in which case the current store is used from
     * then on. Without a user id, the store's profile id is taken. For a user who is not current,
     * the only effect besides the cookie is a logged-out broadcast, sent only when notify is set.
     */
    static void handleSignOut(Context context, SessionManager dataStore, String userId, boolean notify, String message) {
        boolean isCurrentUser = false;
        if (dataStore != null && dataStore == SessionManager.getCurrent()) {
            isCurrentUser = true;
        }
        if (!isCurrentUser && userId != null && userId.equals(SessionManager.getCurrentProfileId())) {
            isCurrentUser = true;
            dataStore = SessionManager.getCurrent();
        }
        if (userId == null && dataStore != null) {
            userId = dataStore.getProfileId();
        }
        if (userId != null) {
            // Rewrites the "a" cookie without this user's entry; other users' entries stay, so
            // those users remain authenticated.
            cookieManager.saveCookie(removeAuthUser(userId));
        }
        if (isCurrentUser) {
            String sessionMessage;
            // An empty message falls back to the app's default signed-out string.
            if (notify) {
                if (TextUtils.isEmpty(message)) {
                    sessionMessage = context.getString(R.string.server_default_signed_out_message);
                } else {
                    sessionMessage = message;
                }
                ActionDispatcher.getInstance().showMessage(sessionMessage);
            }
            if (dataStore != null) {
                // Schedules the data store service for the signed-out profile with a zero delay.
                DataStoreService.scheduleForProfile(context, dataStore, 0L);
            }
            SeldeNoApplication app = (SeldeNoApplication) context.getApplicationContext();
            // With multi-account enabled, the first other store whose user id still appears in the
            // auth cookie becomes current. The cookie was already rewritten above, so
            // getAuthUserIds no longer lists the signed-out user, and the identity check excludes
            // its store as well.
            if (AccountManager.getInstance().isMultiAccountEnabled()) {
                // Switch to another signed-in user if one is still authenticated
                List<String> authUserIds = getAuthUserIds();
                SessionManager newCurrent = null;
                for (SessionManager ds : SessionManager.getAll()) {
                    if (ds != dataStore && authUserIds.contains(ds.getProfileId())) {
                        newCurrent = ds;
                        break;
                    }
                }
                if (newCurrent != null) {
                    SessionManager.setCurrent(newCurrent);
                    app.runSecurityCheckForCurrentUser();
                    return;
                }
                // No other authenticated account remains: restart at the boot screen with no
                // action.
                app.launchBootRootWithAction(null, null);
                return;
            }
            HCProfile profile = null;
            if (dataStore != null) {
                profile = dataStore.getProfile();
            }
            // Single-account mode clears the current store and restarts, handing the signed-out
            // profile's email to the boot screen when a profile is known.
            SessionManager.setCurrent(null);
            app.launchBootRootWithAction(null, profile != null ? new HCAppAction(profile.getEmailAddress()) : null);
        } else if (notify) {
            HCAccount user = null;
            if (userId != null) {
                user = AccountManager.getInstance().getAccount(userId);
            }
            if (user != null) {
                DataStoreBroadcastManager.getInstance().notifyUserLoggedOut(user);
            }
        }
    }

    /**
     * Reads the raw cookie string and turns its ";"-separated pairs into one comma-separated
     * Set-Cookie2 header so HttpCookie.parse returns one cookie per pair. Example: "csrf=x;
     * a=t|u1" becomes "set-cookie2:csrf=x, a=t|u1". Only an "a" cookie with a non-empty value
     * counts, so a stored "a=" reads as signed out.
     */
    private static HttpCookie getAuthCookie() {
        String cookieString = cookieManager.getCookies();
        if (cookieString == null) {
            return null;
        }
        for (HttpCookie cookie : HttpCookie.parse("set-cookie2:" + TextUtils.join(",", cookieString.split(";")))) {
            if (cookie.getName().equals("a") && !TextUtils.isEmpty(cookie.getValue())) {
                return cookie;
            }
        }
        return null;
    }

    public static String getAuthCookieValue() {
        HttpCookie authCookie = getAuthCookie();
        if (authCookie != null) {
            return authCookie.getValue();
        }
        return null;
    }

    /**
     * Example: value "t1|u1$t2|u2$junk" splits into three entries; "junk" has no "|" and is
     * skipped, giving [u1, u2]. An entry with more than one "|" yields its second piece. Without
     * an auth cookie a new empty list is returned.
     */
    public static List<String> getAuthUserIds() {
        HttpCookie authCookie = getAuthCookie();
        if (authCookie == null) {
            return new ArrayList();
        }
        // Users in the auth cookie are separated by '$', each entry ends with "|<userId>"
        List<String> result = new ArrayList<>();
        for (String cookiePart : authCookie.getValue().split("\\$")) {
            String[] cookieSubParts = cookiePart.split("\\|");
            if (cookieSubParts.length > 1) {
                result.add(cookieSubParts[1]);
            }
        }
        LogHelper.logDebug("ServerAPI", "auth user ids: %s", Arrays.toString(result.toArray()));
        return result;
    }

    /**
     * Example: value "t1|u1$t2|u2" with excludeUserId u2 keeps only "t1|u1"; a null id keeps every
     * entry. The test is on the whole "|<id>" suffix, so excluding u2 leaves an entry ending
     * "|u22" in place. With no auth cookie the rewritten value is empty.
     */
    private static String removeAuthUser(String excludeUserId) {
        String updatedCookieValue;
        HttpCookie authCookie = getAuthCookie();
        if (authCookie == null) {
            updatedCookieValue = "";
        } else {
            List<String> filteredList = new ArrayList<>();
            for (String cookiePart : authCookie.getValue().split("\\$")) {
                if (excludeUserId == null || !cookiePart.endsWith("|" + excludeUserId)) {
                    filteredList.add(cookiePart);
                }
            }
            updatedCookieValue = TextUtils.join("$", filteredList.toArray());
        }
        return formatAuthCookie(updatedCookieValue);
    }

    /**
     * Same parsing as getAuthCookie, looking for a non-empty "csrf" cookie instead.
     */
    private static HttpCookie getCsrfCookie() {
        String cookieString = cookieManager.getCookies();
        if (cookieString == null) {
            return null;
        }
        for (HttpCookie cookie : HttpCookie.parse("set-cookie2:" + TextUtils.join(",", cookieString.split(";")))) {
            if (cookie.getName().equals("csrf") && !TextUtils.isEmpty(cookie.getValue())) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Sent as x-csrf-token by applyHeaders while an xd refresh is pending; null when no non-empty
     * csrf cookie is stored.
     */
    public static String getCsrfToken() {
        HttpCookie csrfCookie = getCsrfCookie();
        if (csrfCookie != null) {
            return csrfCookie.getValue();
        }
        return null;
    }

    public static WebViewCookieHandler getCookieManager() {
        return cookieManager;
    }

    /**
     * Instance for the current profile; with no current profile this is a fresh, uncached instance
     * with a null user id, whose requests carry no X-cureatr-user header.
     */
    public static ServerApi getInstance() {
        return forUser(SessionManager.getCurrentProfileId());
    }

    public static Date getLastRequestTime() {
        return lastRequestTime;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Shape: "ChatClient <app version> (<device model>; Android <OS release>)"; applyHeaders sends
     * it on every request.
     */
    public static String getUserAgent(Context context) {
        return String.format("ChatClient %s (%s; Android %s)", AppInfo.getAppVersion(context), Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * True when a non-empty "a" cookie is stored locally; no server call is made.
     */
    public static boolean isAuthenticated() {
        return getAuthCookie() != null;
    }

    /**
     * Runs once: later calls see httpClient set and return. The cookie handler is created and
     * pointed at the server url before configureHttpClient because the client's cookie jar wraps
     * it; it is then also made the JVM-wide default CookieHandler, so java.net connections share
     * the same cookies.
     */
    public static void initialize(Context context) {
        if (httpClient == null) {
            cookieManager = new WebViewCookieHandler();
            cookieManager.setUrl(AppStartup.getInstance().getServerUrl());
            configureHttpClient(context);
            CookieHandler.setDefault(cookieManager);
        }
    }

    private ServerApi(String userId) {
        this.needsXdRefresh = false;
        this.userId = userId;
    }

    /**
     * Returns the cached instance for a non-null id, creating and caching it on first use, so
     * flags set on it persist between calls for that user.
     */
    public static ServerApi forUser(String userId) {
        ServerApi result = null;
        if (userId != null) {
            result = instances.get(userId);
        }
        if (result == null) {
            result = new ServerApi(userId);
            if (userId != null) {
                instances.put(userId, result);
            }
        }
        return result;
    }

    /**
     * Flattens a tree of detail items into one list in display order, tagging each with its depth.
     * An item whose render type is subfields is followed by its children from its "value" array at
     * level + 1, recursively. Example: [A{subfields: [B, C]}, D] at level 0 gives A(0), B(1),
     * C(1), D(0). A JSON error at this level logs and returns null; a null from a nested call only
     * drops those children.
     */
    final List<HCDetailInfoItem> parseDetailInfo(JSONArray itemsJson, int level) {
        List<HCDetailInfoItem> items = new ArrayList();
        try {
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject json = itemsJson.getJSONObject(i);
                HCDetailInfoItem item = new HCDetailInfoItem(json);
                item.setIndentLevel(level);
                items.add(item);
                if (item.getRenderType() == HCDetailInfoItem.RENDER_TYPE_SUBFIELDS) {
                    List<HCDetailInfoItem> groupItems = parseDetailInfo(json.getJSONArray("value"), level + 1);
                    if (groupItems != null) {
                        items.addAll(groupItems);
                    }
                }
            }
            return items;
        } catch (JSONException e) {
            LogHelper.logError("ServerAPI", "error processing patient info results", e);
            return null;
        }
    }

    /**
     * Wraps the data set under a single key, so saveMacros posts {"macros": [...]}; a JSON error
     * while wrapping is logged and the request is still sent.
     */
    private void postData(Context context, String id, Object dataSet, ApiRequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put(id, dataSet);
        } catch (JSONException e) {
            LogHelper.logError("ServerAPI", "Error assembling data set", e);
        }
        new DataSetPostRequest(this, context, json, callback).execute();
    }

    /**
     * Sends each id as a repeated "thread" field plus enabled=1 to archive or 0 to unarchive. More
     * than 100 ids only logs a warning; all of them still go out in one request.
     */
    private void archiveThreadIds(Context context, List<String> threadIds, boolean archived, ApiRequestCallback callback) {
        if (threadIds.size() > 100) {
            LogHelper.logWarn("ServerAPI", "Exceeded max threads to archive", null);
        }
        ThreadArchiveRequest req = new ThreadArchiveRequest(this, context, callback);
        for (String threadId : threadIds) {
            req.addField("thread", threadId);
        }
        req.addField("enabled", archived ? "1" : "0");
        req.execute();
    }

    /**
     * A null thread id or before value is simply left out of the query string.
     */
    public void loadPatientThreads(Context context, HCPatient patient, String threadId, String before, ApiRequestCallback callback) {
        ApiRequest req = new PatientThreadsRequest(this, context, patient, callback);
        if (threadId != null) {
            req.addParam("thread_id", threadId);
        }
        if (before != null) {
            req.addParam("before", before);
        }
        req.execute();
    }

    /**
     * Repeats "recipient_ids" once per id; group_readable is sent only when true, so false is
     * expressed by omitting it.
     */
    public void updateGroup(Context context, String groupId, String name, ArrayList<String> recipientIds, boolean groupReadable, ApiRequestCallback callback) {
        GroupUpdateRequest req = new GroupUpdateRequest(this, context, callback);
        req.addField("id", groupId);
        req.addField("name", name);
        for (String recipientId : recipientIds) {
            req.addField("recipient_ids", recipientId);
        }
        if (groupReadable) {
            req.addField("group_readable", "1");
        }
        req.execute();
    }

    public void fetchByKey(Context context, String key, ApiRequestCallback callback) {
        new KeyFetchRequest(this, context, key, callback).execute();
    }

    /**
     * A non-empty list sets scheduler_type=manual and sends one "role" field per role; a null or
     * empty list sends a single empty "role" and no scheduler_type. On success UpdateStatusRequest
     * stores the returned profile.
     */
    public void updateManualRoles(Context context, ArrayList<HCRole> roles, ApiRequestCallback callback) {
        UpdateStatusRequest req = new UpdateStatusRequest(context, callback);
        if (roles != null && roles.size() > 0) {
            req.addField("scheduler_type", "manual");
            for (HCRole role : roles) {
                req.addField("role", role.getName());
            }
        } else {
            req.addField("role", "");
        }
        req.execute();
    }

    public void refreshData(Context context, ApiRequestCallback callback) {
        new ClientDataSetRequest(this, context, callback).execute();
    }

    /**
     * Only non-null values are sent, and away_message only travels together with
     * away_message_mode, so a message passed without a mode is dropped.
     */
    public void updateStatus(Context context, String status, String coverage, String awayMessageMode, String awayMessage, ApiRequestCallback callback) {
        UpdateStatusRequest req = new UpdateStatusRequest(context, callback);
        if (status != null) {
            req.addField("status", status);
        }
        if (coverage != null) {
            req.addField("coverage", coverage);
        }
        if (awayMessageMode != null) {
            req.addField("away_message_mode", awayMessageMode);
            if (awayMessage != null) {
                req.addField("away_message", awayMessage);
            }
        }
        req.execute();
    }

    /**
     * Reuses changePassword with an empty old password.
     */
    public void setPassword(Context context, String newPassword, ApiCallback callback) {
        changePassword(context, "", newPassword, callback);
    }

    /**
     * Sets the one-shot xd flag, so this request carries the referer and CSRF headers; the flag is
     * cleared while execute builds the headers, before anything else can use it.
     */
    public void verifyOtp(Context context, String otp, String institutionId, ApiRequestCallback callback) {
        needsXdRefresh = true;
        new OtpVerifyRequest(this, context, callback).addField("otp", otp).addField("user_id", userId).addField("iid", institutionId).execute();
    }

    public void changePassword(Context context, String oldPassword, String newPassword, ApiCallback callback) {
        new PasswordRequest(this, context, callback).addField("new_password", newPassword).addField("old_password", oldPassword).execute();
    }

    /**
     * Silent, so failures show no toast. LoginRequest turns auth error handling off, so a rejected
     * login reaches the callback as a failure instead of triggering handleSignOut; its constructor
     * has already added the version, platform and device fields ahead of these credentials.
     */
    public void login(Context context, String email, String password, String institutionId, boolean additional, ApiRequestCallback callback) {
        ApiRequest req = new LoginRequest(context, "2015-09-01/users/login", additional, callback).addField("email", email).addField("password", password).addField("iid", institutionId);
        req.setSilent(true);
        req.execute();
    }

    public void checkPassword(Context context, String password, ApiCallback callback) {
        new PassCheckRequest(context, callback).addField("password", password).execute();
    }

    /**
     * Same endpoint and fields as login, but authenticates with a user id and secret key instead
     * of email and password.
     */
    public void loginWithAuthKey(Context context, String userId, String secretAuthKey, boolean additional, ApiRequestCallback callback) {
        ApiRequest req = new LoginRequest(context, "2015-09-01/users/login", additional, callback).addField("user_id", userId).addField("secret_auth_key", secretAuthKey);
        req.setSilent(true);
        req.execute();
    }

    /**
     * With skipAgreement the "agreement" key is left out entirely rather than sent empty.
     */
    public void setPasswordWithAgreement(Context context, String password, String auth, JSONObject agreement, boolean skipAgreement, ApiRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
            data.put("auth", auth);
            data.put("password", password);
            if (!skipAgreement) {
                data.put("agreement", agreement);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PasswordAgreementRequest(this, context, data, callback).execute();
    }

    /**
     * SSO variant of login on its own path, with the same silent mode and disabled auth error
     * handling.
     */
    public void loginWithSso(Context context, String userId, String ssoSecretAuthKey, boolean additional, ApiCallback callback) {
        ApiRequest req = new LoginRequest(context, "users/login/sso", additional, callback).addField("user_id", userId).addField("sso_secret_auth_key", ssoSecretAuthKey);
        req.setSilent(true);
        req.execute();
    }

    /**
     * token and token_type always travel together; all=1 is added when all is set, and both may be
     * sent at once.
     */
    public void unregisterPushToken(Context context, String token, boolean all, ApiRequestCallback callback) {
        PushTokenUnregisterRequest req = new PushTokenUnregisterRequest(this, context, callback);
        if (token != null) {
            req.addField("token", token);
            req.addField("token_type", "gcm");
        }
        if (all) {
            req.addField("all", "1");
        }
        req.execute();
    }

    public void fetchDetails(Context context, String value, ApiRequestCallback callback) {
        new DetailsRequest(this, context, value, callback).execute();
    }

    public void loadItem(Context context, String itemId, ApiRequestCallback callback) {
        new ItemLoadRequest(this, context, itemId, callback).execute();
    }

    /**
     * The JSON body names this instance's user and the scheduled entry's object id.
     */
    public void deleteScheduledStatus(Context context, String objectId, ApiRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
            data.put("object_id", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new DeleteStatusRequest(this, context, data, callback).execute();
    }

    public void fetchUserSettings(Context context, ApiRequestCallback callback) {
        new UserSettingsRequest(this, context, callback).addField("user_id", userId).execute();
    }

    /**
     * A null query or timestamp is left out of the query string.
     */
    public void searchSince(Context context, String query, String timestamp, boolean extended, ApiRequestCallback callback) {
        ApiRequest req = new TimestampSearchRequest(this, context, callback, extended);
        if (query != null) {
            req.addParam("q", query);
        }
        if (timestamp != null) {
            req.addParam("timestamp", timestamp);
        }
        req.execute();
    }

    public void searchCoverage(Context context, String text, ApiRequestCallback callback) {
        searchRequest(context, text, "coverage", false, false, false, callback);
    }

    /**
     * Both phone number and name are required here; the name is passed in the subject slot of
     * sendMessageRequest and so is posted as "subject". No recipients, patient fields or urgent
     * flag are sent.
     */
    public void sendPhoneMessage(Context context, String department, String phoneNumber, String name, String message, List<HCAttachment> attachments, ApiRequestCallback callback) {
        if (TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("phoneNumber is empty");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name is empty");
        }
        sendMessageRequest(context, null, department, phoneNumber, null, null, null, null, name, message, false, attachments, callback);
    }

    public void searchUsers(Context context, String text, boolean includeGroups, boolean excludeRecent, ApiRequestCallback callback) {
        searchRequest(context, text, "cureatr", includeGroups, excludeRecent, false, callback);
    }

    /**
     * Department and phone number are always null on this path, so recipients must be a non-empty
     * list or sendMessageRequest throws.
     */
    public void sendMessage(Context context, List<HCRecipient> recipients, String patientId, String patientName, String patientAccessTokenType, String patientAccessToken, String subject, String body, boolean sendAsUrgent, List<HCAttachment> attachments, ApiRequestCallback callback) {
        sendMessageRequest(context, recipients, null, null, patientId, patientName, patientAccessTokenType, patientAccessToken, subject, body, sendAsUrgent, attachments, callback);
    }

    /**
     * No scope is given, so no "s", "t" or "d" parameter is sent.
     */
    public void search(Context context, String text, boolean includeGroups, boolean excludeRecent, boolean includeAttachments, ApiRequestCallback callback) {
        searchRequest(context, text, null, includeGroups, excludeRecent, includeAttachments, callback);
    }

    /**
     * Same field rules as updateGroup, without an id.
     */
    public void createGroup(Context context, String name, ArrayList<String> recipientIds, boolean groupReadable, ApiRequestCallback callback) {
        GroupCreateRequest req = new GroupCreateRequest(this, context, callback);
        req.addField("name", name);
        for (String recipientId : recipientIds) {
            req.addField("recipient_ids", recipientId);
        }
        if (groupReadable) {
            req.addField("group_readable", "1");
        }
        req.execute();
    }

    public void searchRecent(Context context, boolean excludeRecent, ApiRequestCallback callback) {
        searchRequest(context, null, "recent", false, excludeRecent, false, callback);
    }

    /**
     * query is always sent, even when empty; searchAll relies on that by passing "".
     */
    public void searchQuery(Context context, String query, ApiRequestCallback callback) {
        ApiRequest req = new PatientSearchRequest(this, context, callback);
        req.addParam("query", query);
        req.execute();
    }

    public void searchAll(Context context, ApiRequestCallback callback) {
        searchQuery(context, "", callback);
    }

    /**
     * Adds no fields, so the form list is never created and the POST body is empty, without even
     * the auth field.
     */
    public void checkPasswordStatus(Context context, ApiCallback callback) {
        new PassCheckRequest(context, callback).execute();
    }

    /**
     * The count is sent as a decimal string under "n"; silent, so failures show no toast.
     */
    public void updateBadPinCount(Context context, int count, ApiRequestCallback callback) {
        ApiRequest req = new CountRequest(this, context, callback).addField("n", Integer.toString(count));
        req.setSilent(true);
        req.execute();
    }

    public void fetchOverview(Context context, ApiRequestCallback callback) {
        new OverviewRequest(this, context, callback).execute();
    }

    public void fetchEntry(Context context, String entryId, ApiRequestCallback callback) {
        new EntryRequest(this, context, entryId, callback).execute();
    }

    public void fetchRoles(Context context, ApiRequestCallback callback) {
        new RolesSearchRequest(context, callback).execute();
    }

    /**
     * Token rules match sendMessageRequest, but here the patient token and type go in the query
     * string.
     */
    public void fetchProfile(Context context, String profileId, String patientAccessTokenType, String patientAccessToken, ApiRequestCallback callback) {
        ApiRequest req = new ProfileGetRequest(this, context, profileId, callback);
        if (!TextUtils.isEmpty(patientAccessToken)) {
            if (TextUtils.isEmpty(patientAccessTokenType)) {
                throw new IllegalArgumentException("patientAccessTokenType is empty");
            }
            req.addParam("patient_access_token_type", patientAccessTokenType);
            req.addParam("patient_access_token", patientAccessToken);
        }
        req.execute();
    }

    /**
     * A bitmap is encoded off the main thread by ImageUploadTask, which executes the request
     * afterwards. A null bitmap sends image= as an empty query parameter and no file part.
     */
    public void setProfileImage(Context context, HCProfile profile, Bitmap bitmap, ApiRequestCallback callback) {
        SetProfileImageRequest req = new SetProfileImageRequest(this, context, profile, callback);
        if (bitmap != null) {
            new ImageUploadTask(req).execute(bitmap);
        } else {
            req.addParam("image", "");
            req.execute();
        }
    }

    public void updatePreference(Context context, String key, String value, ApiRequestCallback callback) {
        new PreferenceUpdateRequest(this, context, callback).addField("key", key).addField("value", value).execute();
    }

    public void watchPatient(Context context, HCPatient patient, ApiRequestCallback callback) {
        ApiRequest req = new PatientLoadRequest(this, context, patient, callback);
        req.setSilent(true);
        req.execute();
    }

    public void fetchConfig(Context context, ApiRequestCallback callback) {
        ApiRequest req = new ConfigRequest(this, context, callback);
        req.setSilent(true);
        req.execute();
    }

    /**
     * Silent request identifying the user by email and institution id.
     */
    public void submitEmail(Context context, String email, String institutionId, ApiRequestCallback callback) {
        ApiRequest req = new AuthRequest(this, context, callback).addField("email", email).addField("iid", institutionId);
        req.setSilent(true);
        req.execute();
    }

    /**
     * Metadata keys become plain form parts ahead of the file part; the file goes under
     * "attachment" with the attachment's mime type and name.
     */
    public void uploadAttachment(Context context, HCAttachment attachment, ApiRequestCallback callback) {
        AttachmentSaveRequest req = new AttachmentSaveRequest(this, context, attachment, callback);
        JSONObject metadata = attachment.getMetadata();
        if (metadata != null) {
            req.addJsonFields(metadata);
        }
        req.addFilePart("attachment", attachment.getAttachmentData(), attachment.getMimeType(), attachment.getName());
        req.execute();
    }

    public void saveMacros(Context context, ArrayList<HCMacro> macros, ApiRequestCallback callback) {
        JSONArray array = new JSONArray();
        for (HCMacro macro : macros) {
            array.put(macro.getJson_data());
        }
        postData(context, "macros", array, callback);
    }

    /**
     * token_type is fixed to gcm, as in unregisterPushToken.
     */
    public void registerPushToken(Context context, String token, ApiRequestCallback callback) {
        new PushTokenRegisterRequest(this, context, callback).addField("token", token).addField("token_type", "gcm").execute();
    }

    /**
     * Dates are added only when non-null. For the other keys, org.json's put removes the key when
     * the value is null, so a null coverage or away message is simply absent from the body.
     */
    public void updateStatusSchedule(Context context, String status, String duration, String startDate, String endDate, String coverage, String awayMessage, String awayMessageMode, ApiRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
            data.put("status", status);
            data.put("duration", duration);
            if (startDate != null) {
                data.put("start_date", startDate);
            }
            if (endDate != null) {
                data.put("end_date", endDate);
            }
            data.put("coverage", coverage);
            data.put("away_message", awayMessage);
            data.put("away_message_mode", awayMessageMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StatusScheduleRequest(this, context, data, callback).execute();
    }

    /**
     * setUserOverride sends this request as the given user and drops the store, so the response is
     * not checked against this instance's store.
     */
    public void fetchMessageContent(Context context, String userId, String messageId, ApiRequestCallback callback) {
        ApiRequest req = new UserDataRequest(this, context, messageId, callback);
        req.setUserOverride(userId);
        req.execute();
    }

    public void sendThreadMessage(Context context, HCThread thread, String message, boolean urgent, ArrayList<HCAttachment> attachments, UUID messageId, ApiRequestCallback callback) {
        sendMessageToThread(context, thread.get_id(), message, urgent, attachments, messageId, callback);
    }

    public void fetchMessageStatuses(Context context, HCMessage message, ApiRequestCallback callback) {
        new MessageResendRequest(this, context, message, callback).execute();
    }

    /**
     * messageId, when given, is sent as its UUID string; attachments repeat "attachment_ids" as in
     * sendMessageRequest.
     */
    public void sendMessageToThread(Context context, String threadId, String message, boolean urgent, ArrayList<HCAttachment> attachments, UUID messageId, ApiRequestCallback callback) {
        ThreadMessageRequest req = new ThreadMessageRequest(this, context, threadId, callback);
        if (messageId != null) {
            req.addField("message_id", messageId.toString());
        }
        req.addField("message", message);
        if (urgent) {
            req.addField("urgent", "1");
        }
        if (attachments != null) {
            for (HCAttachment attachment : attachments) {
                req.addField("attachment_ids", attachment.get_id());
            }
        }
        req.execute();
    }

    /**
     * Both the token and this instance's user id go in the query string.
     */
    public void verifyToken(Context context, String token, ApiRequestCallback callback) {
        ApiRequest req = new ResetUserRequest(this, context, callback);
        req.addParam("token", token);
        req.addParam("user_id", userId);
        req.execute();
    }

    /**
     * Sets the xd flag so the institution selection request carries the referer and CSRF headers.
     */
    public void requestCellphoneOtp(Context context, String institutionId, ApiRequestCallback callback) {
        needsXdRefresh = true;
        new InstitutionSelectRequest(this, context, callback).addField("user_id", userId).addField("iid", institutionId).execute();
    }

    public void fetchSummary(Context context, ApiRequestCallback callback) {
        new SummaryRequest(this, context, callback).execute();
    }

    public void searchRoles(Context context, String query, ApiRequestCallback callback) {
        ApiRequest req = new RolesSearchRequest(context, callback);
        req.addParam("query", query);
        req.execute();
    }

    /**
     * time_unmute is -1 to mute and 0 to unmute.
     */
    public void setThreadMuted(Context context, HCThread thread, boolean muted, ApiRequestCallback callback) {
        new ThreadMuteRequest(this, context, thread, callback).addField("time_unmute", muted ? "-1" : "0").execute();
    }

    public void fetchScheduledStatuses(Context context, ApiRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new UserDataJsonRequest(this, context, data, callback).execute();
    }

    /**
     * Silent, so a wrong old PIN produces no toast.
     */
    public void changePin(Context context, String oldPin, String pin, ApiRequestCallback callback) {
        ApiRequest req = new PinChangeRequest(this, context, callback).addField("old_pin", oldPin).addField("pin", pin);
        req.setSilent(true);
        req.execute();
    }

    public void fetchList(Context context, ApiRequestCallback callback) {
        new ListRequest(this, context, callback).execute();
    }

    /**
     * A single thread goes through the same list-based archive path.
     */
    public void setThreadArchived(Context context, HCThread thread, boolean archived, ApiRequestCallback callback) {
        archiveThreadIds(context, Collections.singletonList(thread.get_id()), archived, callback);
    }

    public void loadProfilePatients(Context context, HCProfile profile, String pageToken, ApiRequestCallback callback) {
        new ProfileFieldRequest(this, context, profile, pageToken, callback).execute();
    }

    public void setThreadIdArchived(Context context, String threadId, boolean archived, ApiRequestCallback callback) {
        archiveThreadIds(context, Collections.singletonList(threadId), archived, callback);
    }

    public void unwatchPatient(Context context, HCPatient patient, ApiRequestCallback callback) {
        ApiRequest req = new PatientInfoRequest(this, context, patient, callback);
        req.setSilent(true);
        req.execute();
    }

    public void loadProfileThreads(Context context, HCProfile profile, HCThread thread, ApiRequestCallback callback) {
        new ThreadForwardRequest(this, context, profile, thread, callback).execute();
    }

    /**
     * Sets both one-shot flags; the request built right after consumes them, so it goes to the
     * alternate server url and carries the xd referer and CSRF headers.
     */
    public void submitJson(Context context, String json, ApiCallback callback) {
        needsXdRefresh = true;
        useAlternateHost = true;
        new JsonSubmitRequest(this, context, callback).addField("json", json).execute();
    }

    public void setThreadsArchived(Context context, List<HCThread> threads, boolean archived, ApiRequestCallback callback) {
        List<String> threadIds = new ArrayList<>();
        for (HCThread thread : threads) {
            threadIds.add(thread.get_id());
        }
        archiveThreadIds(context, threadIds, archived, callback);
    }

    public void fetchRolesByType(Context context, String institutionId, String roleType, ApiCallback callback) {
        needsXdRefresh = true;
        new RoleTypeRequest(this, context, callback).addField("iid", institutionId).addField("role_type", roleType).execute();
    }

    /**
     * i=on as in searchRequest.
     */
    public void searchByRoles(Context context, String roles, ApiRequestCallback callback) {
        new RoleUsersRequest(this, context, callback).addField("roles", roles).addField("i", "on").execute();
    }

    /**
     * Works on a copy reparsed from the shift's JSON text, so anything put into the request data
     * leaves the shift's own JSON object untouched. If copying fails, the callback gets a failure
     * with a null cause and nothing is sent.
     */
    public void updateShift(Context context, HCShift shift, ApiRequestCallback callback) {
        JSONObject data;
        try {
            data = new JSONObject(shift.getJson_data().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }
        if (data == null) {
            if (callback != null) {
                callback.apiRequestFailed(null);
            }
            return;
        }
        ApiRequest req = new ShiftUpdateRequest(this, context, shift, data, callback);
        req.setSilent(true);
        req.execute();
    }

    /**
     * The query gets the institution appended, e.g. "cardio" with id 42 becomes "cardio inst:42".
     */
    public void searchInstitutionService(Context context, String query, String institutionId, String service, ApiCallback callback) {
        needsXdRefresh = true;
        new ServiceSearchRequest(this, context, callback).addField("q", query + " inst:" + institutionId).addField("iid", institutionId).addField("service", service).execute();
    }

    /**
     * Both lists request the same patient field set from HCPatient.getGqlParams.
     */
    public void fetchWatchedPatients(Context context, ApiRequestCallback callback) {
        String query = String.format("query { watched_patients { %s } recent_patients { %s } }", HCPatient.getGqlParams(),
                HCPatient.getGqlParams());
        new WatchedPatientsRequest(this, context, query, callback).execute();
    }

    public void deleteShift(Context context, HCShift shift, ApiRequestCallback callback) {
        ApiRequest req = new ShiftDeleteRequest(this, context, shift, callback);
        req.setSilent(true);
        req.execute();
    }

    /**
     * Same flag handling as submitJson: alternate host plus xd headers for this request only.
     */
    public void postJson(Context context, String json, ApiCallback callback) {
        needsXdRefresh = true;
        useAlternateHost = true;
        new JsonPostRequest(this, context, callback).addField("json", json).execute();
    }

    /**
     * Same copy-or-fail step as updateShift, sent through ShiftRecordUpdateRequest.
     */
    public void updateShiftRecord(Context context, HCShift shift, ApiRequestCallback callback) {
        JSONObject data;
        try {
            data = new JSONObject(shift.getJson_data().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }
        if (data == null) {
            if (callback != null) {
                callback.apiRequestFailed(null);
            }
            return;
        }
        ApiRequest req = new ShiftRecordUpdateRequest(this, context, shift, data, callback);
        req.setSilent(true);
        req.execute();
    }

    /**
     * Sends temp_password=false for the given user id, which may differ from this instance's user.
     */
    public void updateTempPassword(Context context, String userId, ApiCallback callback) {
        needsXdRefresh = true;
        new TempPasswordRequest(this, context, callback).addField("user_id", userId).addField("temp_password", "false").execute();
    }

    public void setAutoSchedule(Context context, boolean automated, ApiRequestCallback callback) {
        ApiRequest req = new AlertsRequest(this, context, automated, callback);
        req.setSilent(true);
        req.execute();
    }

    /**
     * start and end are included only for the restricted role type (compared case-insensitively),
     * and an empty users array adds user_remove=yes. roleType must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    public void updateInstitutionRoles(Context context, String institutionId, String roleType, JSONArray roles, JSONArray users, String start, String end, ApiCallback callback) {
        needsXdRefresh = true;
        JSONObject data = new JSONObject();
        try {
            data.put("iid", institutionId);
            data.put("role_type", roleType);
            data.put("roles", roles);
            data.put("users", users);
            if (roleType.equalsIgnoreCase("restricted")) {
                data.put("start", start);
                data.put("end", end);
            }
            if (users.length() == 0) {
                data.put("user_remove", "yes");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new InstitutionRolesUpdateRequest(this, context, data, callback).execute();
    }

    public void leaveThread(Context context, HCThread thread, ApiRequestCallback callback) {
        new ThreadLeaveRequest(this, context, thread, callback).execute();
    }

    /**
     * Like fetchMessageContent, the override sends as the given user and drops the store.
     */
    public void setEnrolled(Context context, String userId, boolean enrolled, ApiRequestCallback callback) {
        EnrollRequest req = new EnrollRequest(this, context, callback);
        req.setUserOverride(userId);
        req.addField("enrolled", enrolled ? "true" : "false");
        req.execute();
    }

    public void fetchAdminItem(Context context, String value, ApiCallback callback) {
        needsXdRefresh = true;
        new AdminItemRequest(this, context, value, callback).execute();
    }

    /**
     * Passing an email makes InstitutionsRequest add to the cached institutions rather than
     * clearing them first.
     */
    public void fetchInstitutionsForEmail(Context context, String email, ApiRequestCallback callback) {
        ApiRequest req = new InstitutionsRequest(context, callback);
        req.addParam("email", email);
        req.setSilent(true);
        req.execute();
    }

    /**
     * Each recipient adds its own key and value, as in sendMessageRequest.
     */
    public void updateThreadUsers(Context context, HCThread thread, List<HCRecipient> recipients, ApiRequestCallback callback) {
        ThreadUpdateUsersRequest req = new ThreadUpdateUsersRequest(this, context, thread, recipients, callback);
        for (HCRecipient recipient : recipients) {
            req.addField(recipient.getServerPostKey(), recipient.getServerPostValue());
        }
        req.execute();
    }

    public void searchAdmin(Context context, String query, ApiCallback callback) {
        needsXdRefresh = true;
        new AdminSearchRequest(this, context, callback).addField("q", query).execute();
    }

    /**
     * Email plus institution id; the email parameter keeps the cached institution list from being
     * cleared.
     */
    public void fetchInstitutionForEmail(Context context, String email, String institutionId, ApiRequestCallback callback) {
        ApiRequest req = new InstitutionsRequest(context, callback);
        req.addParam("email", email);
        req.addParam("iid", institutionId);
        req.setSilent(true);
        req.execute();
    }

    public void acceptAgreement(Context context, JSONObject agreement, ApiCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("agreement", agreement);
        } catch (JSONException e) {
            LogHelper.logError("ServerAPI", "Error accepting agreement", e);
        }
        new AgreementAcceptRequest(this, context, data, callback).execute();
    }

    /**
     * An empty query becomes "*"; results are limited to 30 with i=off.
     */
    public void searchUsersLimited(Context context, String query, ApiCallback callback) {
        needsXdRefresh = true;
        String searchQuery = query.equalsIgnoreCase("") ? "*" : query;
        new UserSearchRequest(this, context, callback).addField("q", searchQuery).addField("i", "off").addField("limit", "30").execute();
    }

    /**
     * No email parameter, so a successful response fully replaces the cached institutions.
     */
    public void fetchInstitutions(Context context, boolean silent, ApiRequestCallback callback) {
        ApiRequest req = new InstitutionsRequest(context, callback);
        req.setSilent(silent);
        req.execute();
    }

    public void updateCellphone(Context context, String cellphone, ApiRequestCallback callback) {
        new CellphoneUpdateRequest(this, context, callback).addField("cellphone", cellphone).execute();
    }

    public void fetchInstitutionData(Context context, String institutionId, ApiCallback callback) {
        needsXdRefresh = true;
        new InstitutionDataRequest(this, context, callback).addField("iid", institutionId).execute();
    }

    /**
     * archived=false is sent unless this user's store exists and shows archived threads, so a
     * missing store hides archived threads. interactive=false is added only when interactive is
     * false.
     */
    public void loadMessagesPage(Context context, int page, boolean interactive, ApiRequestCallback callback) {
        ApiRequest req = new MessagesPageRequest(this, context, page, callback);
        SessionManager dataStore = req.getDataStore();
        if (dataStore == null || !dataStore.isShowArchivedThreads()) {
            req.addParam("archived", "false");
        }
        if (!interactive) {
            req.addParam("interactive", "false");
        }
        req.execute();
    }

    public void fetchUserInfo(Context context, ApiRequestCallback callback) {
        new UserInfoRequest(this, context, callback).addField("user_id", userId).execute();
    }

    public void fetchInstitutionDetails(Context context, String institutionId, ApiCallback callback) {
        needsXdRefresh = true;
        new InstitutionDetailsRequest(this, context, callback).addField("iid", institutionId).execute();
    }

    /**
     * Always a full load; seq comes from the thread's first message, so the thread must hold at
     * least one message or get(0) throws.
     */
    public void loadThread(Context context, HCThread thread, ApiRequestCallback callback) {
        ApiRequest req = new ThreadLoadRequest(context, thread.get_id(), true, callback);
        req.addParam("seq", String.valueOf(thread.getMessages().get(0).getSeq()));
        req.execute();
    }

    public void fetchUserStatus(Context context, ApiRequestCallback callback) {
        new UserStatusRequest(this, context, callback).addField("user_id", userId).execute();
    }

    /**
     * time_updated is sent only when the thread has one.
     */
    public void archiveAllThreads(Context context, HCThread thread, ApiRequestCallback callback) {
        ArchiveAllRequest req = new ArchiveAllRequest(this, context, callback);
        String timeUpdatedString = thread.getTimeUpdatedString();
        if (timeUpdatedString != null) {
            req.addField("time_updated", timeUpdatedString);
        }
        req.execute();
    }

    /**
     * since is sent as milliseconds since the epoch and must be non-null; the archived rule
     * matches loadMessagesPage.
     */
    public void loadInboxSince(Context context, Date since, ApiRequestCallback callback) {
        ApiRequest req = new InboxSinceRequest(this, context, since.getTime(), callback);
        SessionManager dataStore = req.getDataStore();
        if (dataStore == null || !dataStore.isShowArchivedThreads()) {
            req.addParam("archived", "false");
        }
        req.execute();
    }

    /**
     * Example: roles [A active, B removed] send scheduler_type=manual, role=A,
     * removed_manual_role=B. With no active role, each removed one is followed by an empty "role",
     * so [B, C] both removed send removed_manual_role=B, role=, removed_manual_role=C, role=. A
     * null or empty list sends one empty "role"; user_remove=yes is added when removeUser is set.
     */
    public void updateRoles(Context context, ArrayList<HCRole> roles, boolean removeUser, ApiRequestCallback callback) {
        UpdateStatusRequest req = new UpdateStatusRequest(context, callback);
        if (roles != null && roles.size() > 0) {
            req.addField("scheduler_type", "manual");
            boolean hasActiveRole = false;
            for (HCRole role : roles) {
                if (!role.isRoleRemoved()) {
                    req.addField("role", role.getName());
                    hasActiveRole = true;
                }
            }
            for (HCRole role : roles) {
                if (role.isRoleRemoved()) {
                    req.addField("removed_manual_role", role.getName());
                    if (!hasActiveRole) {
                        req.addField("role", "");
                    }
                }
            }
        } else {
            req.addField("role", "");
        }
        if (removeUser) {
            req.addField("user_remove", "yes");
        }
        req.execute();
    }

    /**
     * Starts with version, platform and device fields, adds the previous token only when
     * non-empty, and sets the user override last, which also drops the store, so the response's
     * user header is not compared. A null userId sends no user header.
     */
    public void refreshSession(Context context, boolean silent, String userId, String previousAuthToken, ApiCallback callback) {
        FormRequest req = new SessionRequest(this, context, callback).addField("app_version", AppInfo.getAppVersion(context)).addField("app_platform", "android")
                .addField("device_name", AppInfo.getDeviceName());
        if (!TextUtils.isEmpty(previousAuthToken)) {
            req.addField("previous_auth_token", previousAuthToken);
        }
        req.setSilent(silent);
        req.setUserOverride(userId);
        req.execute();
    }

    public void fetchPatientFields(Context context, HCPatient patient, String value, ApiRequestCallback callback) {
        new PatientFieldsRequest(this, context, patient, value, callback).execute();
    }

    /**
     * Pairs are added in list order after the auth field.
     */
    public void updateUserInfo(Context context, List<Pair<String, String>> pairs, ApiRequestCallback callback) {
        new UpdateUserInfoRequest(this, context, callback).addFields(pairs).execute();
    }

    public void getShifts(Context context, ApiRequestCallback callback) {
        new ShiftsRequest(this, context, callback).execute();
    }

    public void fetchRecipientGroup(Context context, String groupId, ApiRequestCallback callback) {
        new GroupGetRequest(this, context, groupId, callback).execute();
    }

    public void deleteRecipientGroup(Context context, String groupId, ApiRequestCallback callback) {
        new GroupDeleteRequest(this, context, groupId, callback).execute();
    }

    public void lookupProfileByEmail(Context context, String email, ApiRequestCallback callback) {
        new ProfileByEmailRequest(this, context, email, callback).execute();
    }

    public void lookupUserByEmail(Context context, String email, ApiRequestCallback callback) {
        ApiRequest req = new UserLookupRequest(this, context, callback);
        req.addParam("email", email);
        req.execute();
    }

    public void sendPasswordReset(Context context, String userId, ApiRequestCallback callback) {
        new ForgotPasswordRequest(this, context, callback).addField("user_id", userId).execute();
    }

    public void requestDndOverride(Context context, ApiRequestCallback callback) {
        new DndOverridePopupRequest(this, context, callback).execute();
    }

    public void sendCellphoneRequest(Context context, ApiRequestCallback callback) {
        new UpdateCellphonePopupRequest(this, context, callback).execute();
    }

    public void markMessageRead(Context context, String messageId, ApiRequestCallback callback) {
        new MessageReadRequest(this, context, messageId, callback).execute();
    }

    public void resetAppPin(Context context, ApiRequestCallback callback) {
        new PinResetRequest(this, context, callback).execute();
    }

    /**
     * Encodes the bitmap to PNG on AsyncTask's background thread, then executes or finishes the
     * request on the main thread.
     */
    private static class ImageUploadTask extends AsyncTask<Bitmap, Void, Boolean> {
        private final MultipartRequest request;

        ImageUploadTask(MultipartRequest request) {
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument of 0.
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            if (success) {
                this.request.addFilePart("image", stream.toByteArray(), "image/png", "profile");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                this.request.execute();
            } else {
                // With no image to send, finishEmpty reports a generic failure to the callback.
                this.request.finishEmpty();
            }
        }
    }

    /**
     * Posts a multipart/form-data body whose first part is the auth value. ApiRequest's
     * constructor has already read the cookie, and the multipart field initialiser runs before
     * this constructor body, so both are set here.
     */
    abstract class MultipartRequest extends FormBodyRequest {
        private final MultipartBody.Builder multipart = new MultipartBody.Builder();

        MultipartRequest(Context context, String path, ApiRequestCallback callback) {
            super(context, path, callback);
            this.multipart.setType(MultipartBody.FORM);
            if (this.authCookie != null) {
                this.multipart.addFormDataPart("a", this.authCookie.getValue());
            }
        }

        @Override
        protected RequestBody buildBody() {
            return this.multipart.build();
        }

        MultipartRequest addFilePart(String key, byte[] data, String mediaTypeString, String filename) {
            this.multipart.addFormDataPart(key, filename, RequestBody.create(MediaType.parse(mediaTypeString), data));
            return this;
        }

        /**
         * Each top-level key becomes a text part; a key whose value getString rejects is skipped
         * after printing the error.
         */
        MultipartRequest addJsonFields(JSONObject formData) {
            Iterator<String> it = formData.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    this.multipart.addFormDataPart(key, formData.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }
    }

    /**
     * Posts a url-encoded form built from fields in insertion order; duplicate keys stay separate
     * fields.
     */
    abstract class FormRequest extends FormBodyRequest {
        private List<Pair<String, String>> formFields;

        FormRequest(Context context, String path, ApiRequestCallback callback) {
            super(context, path, callback);
        }

        /**
         * The list is created on the first field with the auth field "a" put first, so a request
         * with no fields has an empty body and no auth field. Example: LoginRequest's constructor
         * calls addField first, so its body starts a, app_version, app_platform, device_name.
         */
        FormRequest addField(String key, String value) {
            if (this.formFields == null) {
                this.formFields = new ArrayList();
                if (this.authCookie != null) {
                    this.formFields.add(new Pair("a", this.authCookie.getValue()));
                }
            }
            this.formFields.add(new Pair(key, value));
            return this;
        }

        FormRequest addFields(List<Pair<String, String>> formFields) {
            for (Pair<String, String> pair : formFields) {
                addField(pair.first, pair.second);
            }
            return this;
        }

        @Override
        protected RequestBody buildBody() {
            FormBody.Builder builder = new FormBody.Builder();
            if (this.formFields != null) {
                for (Pair<String, String> field : this.formFields) {
                    builder.add(field.first, field.second);
                }
            }
            return builder.build();
        }
    }

    /**
     * Makes the request a POST; buildBody runs during execute, so fields added after construction
     * but before execute are included.
     */
    private abstract class FormBodyRequest extends ApiRequest {
        protected abstract RequestBody buildBody();

        FormBodyRequest(Context context, String path, ApiRequestCallback callback) {
            super(context, path, callback);
        }

        @Override
        protected void applyHeaders(Request.Builder builder) {
            super.applyHeaders(builder);
            builder.post(buildBody());
        }
    }

    /**
     * POSTs a JSON body fixed at construction. The auth value is written into the caller's own
     * JSONObject under "a" before serialising, so the passed object is changed and later edits to
     * it are not sent.
     */
    abstract class JsonFormRequest extends FormBodyRequest {
        private final RequestBody body;

        JsonFormRequest(Context context, String path, JSONObject data, ApiRequestCallback callback) {
            super(context, path, callback);
            try {
                if (this.authCookie != null) {
                    data.put("a", this.authCookie.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.body = RequestBody.create(ServerApi.jsonMediaType, data.toString());
        }

        @Override
        protected RequestBody buildBody() {
            return this.body;
        }
    }

    /**
     * Form POST to the graphql path.
     */
    private abstract class GraphqlRequest extends FormRequest {
        GraphqlRequest(Context context, ApiRequestCallback callback) {
            super(context, "graphql", callback);
        }
    }

    /**
     * query_comment carries the concrete subclass's simple name, read at runtime through getClass.
     */
    abstract class GraphqlQueryRequest extends GraphqlRequest {
        GraphqlQueryRequest(Context context, String queryBody, JSONObject queryVars, ApiRequestCallback callback) {
            super(context, callback);
            addField("query", queryBody);
            addField("query_comment", getClass().getSimpleName());
            if (queryVars != null) {
                addField("variables", queryVars.toString());
            }
        }
    }

    /**
     * Same body hook as FormBodyRequest but sent with PUT.
     */
    private abstract class BodyRequest extends ApiRequest {
        protected abstract RequestBody buildBody();

        BodyRequest(Context context, String path, ApiRequestCallback callback) {
            super(context, path, callback);
        }

        @Override
        protected void applyHeaders(Request.Builder builder) {
            super.applyHeaders(builder);
            builder.put(buildBody());
        }
    }

    /**
     * Same JSON body handling as JsonFormRequest, sent with PUT.
     */
    abstract class JsonBodyRequest extends BodyRequest {
        private final RequestBody body;

        JsonBodyRequest(Context context, String path, JSONObject data, ApiRequestCallback callback) {
            super(context, path, callback);
            try {
                if (this.authCookie != null) {
                    data.put("a", this.authCookie.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.body = RequestBody.create(ServerApi.jsonMediaType, data.toString());
        }

        @Override
        protected RequestBody buildBody() {
            return this.body;
        }
    }

    /**
     * Adds no body or method, so Request.Builder's default GET is used and all input goes in the
     * query string.
     */
    abstract class RawRequest extends ApiRequest {
        RawRequest(Context context, String apiPath, ApiRequestCallback handler) {
            super(context, apiPath, handler);
        }
    }

    /**
     * Sent as DELETE without a body.
     */
    abstract class BodilessRequest extends ApiRequest {
        BodilessRequest(Context context, String apiPath, ApiRequestCallback handler) {
            super(context, apiPath, handler);
        }

        @Override
        protected void applyHeaders(Request.Builder builder) {
            super.applyHeaders(builder);
            builder.delete();
        }
    }

    /**
     * Base of every request: holds the callback, path, query parameters and an auth snapshot,
     * builds the OkHttp request in execute, and routes the outcome to handleResponse or
     * onNetworkError on the handler's thread. Subclasses attach a body in applyHeaders and turn
     * the JSON into their result in parseResponse.
     */
    abstract class ApiRequest {
        private final WeakReference<Context> contextRef;
        private final ApiRequestCallback callback;
        private final String apiPath;
        /**
         * Snapshot taken at construction; body builders copy its value into field "a", and
         * handleResponse uses its presence to decide whether a sign-out shows a message.
         */
        final HttpCookie authCookie;
        private final List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
        /**
         * When false, an "auth" error goes down the failure path instead of signing the user out;
         * login and institution requests turn it off.
         */
        boolean handleAuthErrors;
        /**
         * Store of the instance's user; setUserOverride clears it, and while null the response
         * user check and the store-based steps of parsing and sign-out are skipped.
         */
        protected SessionManager dataStore;
        protected String userOverride;
        /**
         * Set in execute; the completion log measures request time from it.
         */
        private long startTime;
        /**
         * Suppresses error toasts for both network errors and failed responses.
         */
        private boolean silent;

        ApiRequest(Context context, String apiPath, ApiRequestCallback handler) {
            this.handleAuthErrors = true;
            this.userOverride = ServerApi.this.userId;
            this.dataStore = SessionManager.get(ServerApi.this.userId);
            this.silent = false;
            // Only the application context is kept, through a weak reference, so a request never
            // holds an Activity.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.callback = handler;
            this.apiPath = apiPath;
            this.authCookie = ServerApi.getAuthCookie();
        }

        SessionManager getDataStore() {
            return this.dataStore;
        }

        Context getContext() {
            return this.contextRef.get();
        }

        /**
         * Parameters keep insertion order and allow repeated keys; buildUrl appends them to the
         * URL.
         */
        ApiRequest addParam(String key, String value) {
            this.queryParams.add(new Pair(key, value));
            return this;
        }

        /**
         * InstitutionsRequest uses this to tell an email lookup from a full refresh.
         */
        boolean hasParam(String key) {
            for (Pair<String, String> queryParam : this.queryParams) {
                if (queryParam.first.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        boolean hasCallback() {
            return this.callback != null;
        }

        /**
         * Dropped without error when the context is gone.
         */
        void broadcast(Intent intent) {
            Context context = getContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        /**
         * Completes without a network call: handleResponse with no response and no JSON always
         * takes the failure path with the generic message.
         */
        void finishEmpty() {
            logStart();
            handleResponse(null, null, null);
        }

        /**
         * Subclasses call this first and then attach their body. X-cureatr-user is the override
         * user when set; a pending xd flag is cleared here, so exactly one request gets the
         * referer and, if a csrf cookie exists, x-csrf-token; User-Agent is always added.
         */
        protected void applyHeaders(Request.Builder builder) {
            // The URL is built first, which is also where the alternate-host flag is consumed.
            builder.url(buildUrl());
            if (this.userOverride != null) {
                builder.addHeader("X-cureatr-user", this.userOverride);
                LogHelper.logDebug("ServerAPI", "adding user id header: " + this.userOverride);
            } else {
                LogHelper.logDebug("ServerAPI", "skipping user id header: no user id defined");
            }
            if (ServerApi.this.needsXdRefresh) {
                ServerApi.this.needsXdRefresh = false;
                builder.addHeader("referer", AppStartup.getInstance().getServerUrl() + "users/xd");
                if (ServerApi.getCsrfToken() != null) {
                    builder.addHeader("x-csrf-token", ServerApi.getCsrfToken());
                }
            }
            builder.addHeader("User-Agent", ServerApi.getUserAgent(getContext()));
        }

        protected URL buildUrl() {
            Assertions.assertNotNull(this.apiPath, "api path not set");
            StringBuilder urlString = new StringBuilder();
            // The flag is cleared before use, so only this one URL goes to the alternate server.
            if (ServerApi.this.useAlternateHost) {
                ServerApi.this.useAlternateHost = false;
                urlString.append(AppStartup.getInstance().getAlternateServerUrl());
            } else {
                urlString.append(AppStartup.getInstance().getServerUrl());
            }
            urlString.append(this.apiPath);
            HttpUrl parsed = HttpUrl.parse(urlString.toString());
            if (parsed == null) {
                LogHelper.logWarn("ServerAPI", "malformed url for %s", null, urlString.toString());
                return null;
            } else if (this.queryParams.size() > 0) {
                HttpUrl.Builder builder = parsed.newBuilder();
                for (Pair<String, String> queryParam : this.queryParams) {
                    builder.addQueryParameter(queryParam.first, queryParam.second);
                }
                return builder.build().url();
            } else {
                return parsed.url();
            }
        }

        /**
         * Analytics event named after the request class, e.g. API_Class_LoginRequest.
         */
        void logStart() {
            Analytics.logEvent(String.format("API_Class_%s", getClass().getSimpleName()));
        }

        /**
         * Handles connection-level failures: toast unless silent, cleanup, failure callback with
         * the IOException, then a REQUEST_FAILED broadcast carrying the exception. lastRequestTime
         * is not updated on this path.
         */
        void onNetworkError(IOException e) {
            Context context = getContext();
            if (!(context == null || this.silent)) {
                ToastHelper.makeText(context, context.getString(R.string.api_internet_error_message), Toast.LENGTH_LONG).show();
            }
            LogHelper.logError("ServerAPI", "Request failed: %s", e, getClass().getSimpleName());
            cleanup();
            notifyFailure(e);
            Intent intent = new Intent("com.seldeno.messenger.intent.action.HEALTH_CHAT_REQUEST_FAILED");
            intent.putExtra("error", e);
            broadcast(intent);
        }

        /**
         * First, when the request has a store and the response echoes X-cureatr-user, a different
         * id throws a RuntimeException, so a response is never applied to another user's store.
         * Then the JSON status picks success, sign-out or failure; on every path lastRequestTime
         * is updated, REQUEST_SUCCEEDED is broadcast and, with a live context, the connectivity
         * service is restarted.
         */
        void handleResponse(Response response, JSONObject json, String errorMessage) {
            boolean isOk = false;
            if (!(this.dataStore == null || response == null)) {
                Headers headers = response.headers();
                if (headers.get("X-cureatr-user") != null) {
                    List<String> userIds = headers.values("X-cureatr-user");
                    if (userIds.size() > 0) {
                        String userId = userIds.get(0);
                        if (!userId.equals(this.dataStore.getProfileId())) {
                            throw new RuntimeException("Request " + response.request().url() + " user id (" + userId + ") does not match data store (" + this.dataStore.getProfileId() + ")");
                        }
                    }
                }
            }
            boolean showErrorToast = true;
            Context context = getContext();
            if (json != null) {
                try {
                    // Status "exception" falls straight to the failure path. Every other status
                    // not caught as an auth or csrf error, including other "error" responses, is
                    // passed to parseResponse and notifySuccess, which is why parseResponse
                    // overrides test isSuccessful themselves.
                    if (!json.getString("status").equals("exception")) {
                        // Example: {status: error, error: auth} with handleAuthErrors on and the
                        // store's inbox flag unset signs the user out, with a message only if the
                        // request carried an auth cookie; the request then fails without a toast.
                        // A set inbox flag skips the sign-out but still fails quietly.
                        if (json.getString("status").equals("error") && json.optString("error").equals("auth") && this.handleAuthErrors) {
                            boolean inboxFlag = false;
                            if (!(this.dataStore == null || !this.dataStore.getInboxFlag())) {
                                inboxFlag = true;
                            }
                            showErrorToast = false;
                            if (!(context == null || inboxFlag)) {
                                ServerApi.handleSignOut(context, this.dataStore, this.userOverride, this.authCookie != null, json.optString("message"));
                            }
                        } else if (json.getString("status").equals("error") && json.optString("error").equals("csrf")) {
                            LogHelper.logDebug("ServerAPI", "CSRF failure, should not happen");
                        } else {
                            notifySuccess(parseResponse(json));
                            isOk = true;
                            showErrorToast = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogHelper.logDebug("ServerAPI", "Completely unexpected JSON parsing error");
                }
            }
            // A JSONException thrown by the success callback also lands here, since isOk is set
            // only after notifySuccess returns. A null errorMessage means JSON arrived but was
            // rejected, so the generic text is used.
            if (!isOk) {
                if (errorMessage == null) {
                    errorMessage = "Unexpected error encountered";
                }
                // A toast needs a live context, a failure not already handled by sign-out, a
                // non-silent request and the app in its resumed state.
                if (!(context == null || !showErrorToast || this.silent || !((SeldeNoApplication) context.getApplicationContext()).getResumed())) {
                    ToastHelper.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
                LogHelper.logWarn("ServerAPI", "Request failed: %s / %s", null, getClass().getSimpleName(), errorMessage);
                cleanup();
                notifyFailure(new ApiException(errorMessage));
            }
            ServerApi.lastRequestTime = new Date();
            broadcast(new Intent("com.seldeno.messenger.intent.action.HEALTH_CHAT_REQUEST_SUCCEEDED"));
            if (context != null) {
                ConnectivityMonitor.restartService(context);
            }
        }

        /**
         * Default passes the JSON through unchanged; subclasses return their own result objects.
         */
        protected Object parseResponse(JSONObject json) {
            return json;
        }

        void setSilent(boolean silent) {
            this.silent = silent;
        }

        /**
         * Sending as another user means this instance's store no longer matches, so it is dropped;
         * a null id removes the user header.
         */
        ApiRequest setUserOverride(String userId) {
            this.userOverride = userId;
            this.dataStore = null;
            return this;
        }

        /**
         * Builds the request synchronously on the calling thread, so one-shot flags are consumed
         * before this returns, then enqueues it. OkHttp calls back on its own thread, where only
         * the body is read and parsed; the rest is posted to mainHandler.
         */
        void execute() {
            logStart();
            this.startTime = System.currentTimeMillis();
            Request.Builder builder = new Request.Builder();
            applyHeaders(builder);
            final Request request = builder.build();
            ServerApi.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int statusCode = response.code();
                    JSONObject json = null;
                    String errorMessage;
                    // Outcomes: 503 gives the retry message; any other non-200 a generic server
                    // error; 200 with a missing or zero-length body an unexpected response; a
                    // non-JSON content type the wrong-type message; unparseable JSON the bad-data
                    // message; otherwise json is set and errorMessage is null. A contentLength of
                    // -1 (unknown) still counts as a body.
                    if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        errorMessage = "Server unavailable, please try again shortly";
                    } else if (statusCode != HttpURLConnection.HTTP_OK) {
                        LogHelper.logDebug("ServerAPI", "Server error: statusCode = %d", statusCode);
                        errorMessage = "Unexpected server error encountered";
                    } else {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null && responseBody.contentLength() != 0L) {
                            if (!response.header("Content-Type", "").contains("application/json")) {
                                errorMessage = "Unexpected response type encountered";
                            } else {
                                try {
                                    long jsonParseStart = System.currentTimeMillis();
                                    // The body is read exactly once here, and its top-level value
                                    // is expected to be a JSON object.
                                    json = (JSONObject) new JSONTokener(responseBody.string()).nextValue();
                                    long jsonParseEnd = System.currentTimeMillis();
                                    LogHelper.logDebug("ServerAPI", "Request complete: %s %s (request: %s ms | parse: %s ms)", response.request().method(),
                                            response.request().url(), jsonParseStart - ApiRequest.this.startTime,
                                            jsonParseEnd - jsonParseStart);
                                    errorMessage = null;
                                } catch (JSONException e) {
                                    errorMessage = "Unexpected response data encountered";
                                }
                            }
                        } else {
                            errorMessage = "Unexpected server response encountered";
                        }
                    }
                    final JSONObject finalJson = json;
                    final String finalErrorMessage = errorMessage;
                    // The parsed results are copied into finals so the posted runnable can carry
                    // them to the handler's thread.
                    ServerApi.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApiRequest.this.handleResponse(response, finalJson, finalErrorMessage);
                        }
                    });
                }

                @Override
                public void onFailure(Call call, final IOException e) {
                    ServerApi.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApiRequest.this.onNetworkError(e);
                        }
                    });
                }
            });
        }

        /**
         * The callback is skipped, with a log line, when the weakly held context is gone.
         */
        void notifySuccess(Object response) throws JSONException {
            if (this.callback != null) {
                Context context = getContext();
                if (context != null) {
                    this.callback.apiRequestSucceeded(response);
                } else {
                    LogHelper.logDebug("ServerAPI", "task context is not available");
                }
            }
        }

        void notifyFailure(Exception errorCause) {
            if (this.callback != null) {
                Context context = getContext();
                if (context != null) {
                    this.callback.apiRequestFailed(errorCause);
                } else {
                    LogHelper.logDebug("ServerAPI", "task context is not available");
                }
            }
        }

        /**
         * Hook run before every failure callback; empty by default.
         */
        protected void cleanup() {
        }

        /**
         * True only for status "ok"; a missing status gives "" and so false.
         */
        boolean isSuccessful(JSONObject json) {
            return json.optString("status").equals("ok");
        }
    }

    /**
     * Wraps the JSON in ApiResponse so callers can read status and message.
     */
    private class PassCheckRequest extends FormRequest {
        PassCheckRequest(Context context, ApiRequestCallback callback) {
            super(context, "users/passcheck", callback);
        }

        @Override
        protected Object parseResponse(JSONObject json) {
            return new ApiResponse(json);
        }
    }

    /**
     * Fields added here come right after the auth field and before the caller's credentials or
     * keys.
     */
    private class LoginRequest extends FormRequest {
        LoginRequest(Context context, String path, boolean additional, ApiRequestCallback callback) {
            super(context, path, callback);
            this.handleAuthErrors = false;
            addField("app_version", AppInfo.getAppVersion(context));
            addField("app_platform", "android");
            addField("device_name", AppInfo.getDeviceName());
            if (additional) {
                addField("additional", "true");
            }
        }

        @Override
        protected Object parseResponse(JSONObject json) {
            return new ApiResponse(json);
        }
    }

    /**
     * Mutable result holder; its collections start empty and are filled in place.
     */
    public static class BaseSearchResult {
        public boolean limited;
        public final List<HCBase> results = new ArrayList();
        public final Map<String, HCSearchMatch> matches = new HashMap();
    }

    /**
     * ApiResponse plus three lists that start empty and are filled in place.
     */
    public class ShiftsResponse extends ApiResponse {
        public final List<HCShift> shifts = new ArrayList();
        public final List<HCRole> roles = new ArrayList();
        public final List<HCIntegratedShift> integratedShifts = new ArrayList();

        ShiftsResponse(JSONObject json) {
            super(json);
        }
    }

    public static class RoleHolder {
        public HCRole role;
    }

    public static class PatientSearchResult {
        public boolean limited;
        public final List<HCPatient> patients = new ArrayList();
        public final Map<String, HCSearchMatch> matches = new HashMap();
    }

    public static class PatientListResult {
        public final List<HCPatient> watchedPatients = new ArrayList();
        public final List<HCPatient> recentPatients = new ArrayList();
    }

    public static class FlagCountResult {
        public boolean flag;
        public int count;
    }

    public static class ResultMeta {
        public boolean isAsync;
        public int archivedCount;
    }

    abstract static class ResponseBase {
    }

    /**
     * Thin wrapper over the raw response JSON: getStatus gives "" when the key is missing, so isOk
     * is then false, while getMessage gives null instead.
     */
    public class ApiResponse extends ResponseBase {
        private final JSONObject json;

        ApiResponse(JSONObject json) {
            this.json = json;
        }

        public JSONObject getJson() {
            return this.json;
        }

        public String getStatus() {
            return this.json.optString("status");
        }

        public String getMessage() {
            return JsonUtils.optStringWithDefault(this.json, "message", null);
        }

        public boolean isOk() {
            return getStatus().equals("ok");
        }
    }

    public static class ThreadListResult {
        public final List<HCThread> threads;
        public final boolean more;

        ThreadListResult(List<HCThread> threads, boolean more) {
            this.threads = threads;
            this.more = more;
        }
    }

    /**
     * GET of the institution list with auth error handling off. Without an email parameter the
     * response is a full refresh: cached institutions are cleared and specialties and titles
     * reloaded before the new ones are added. With an email the returned institutions are added to
     * the existing cache. A JSON error while adding keeps the entries added so far in the
     * response.
     */
    private class InstitutionsRequest extends RawRequest {
        private InstitutionsRequest(Context context, ApiRequestCallback callback) {
            super(context, "profile/institutions", callback);
            this.handleAuthErrors = false;
        }

        @Override
        protected Object parseResponse(JSONObject responseJson) {
            InstitutionsResponse response = new InstitutionsResponse(responseJson);
            if (response.isOk()) {
                if (!hasParam("email")) {
                    HCInstitution.removeInstitutions();
                    HCInstitution.institutionsRefreshed();
                    SessionManager.loadSpecialtiesAndTitles(responseJson);
                }
                try {
                    JSONArray jsonInstitutions = responseJson.getJSONArray("institutions");
                    for (int i = 0; i < jsonInstitutions.length(); i++) {
                        HCInstitution institution = HCInstitution.addInstitution(jsonInstitutions.getJSONObject(i));
                        response.institutions.add(institution);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }
    }

    public class InstitutionsResponse extends ApiResponse {
        public final List<HCInstitution> institutions = new ArrayList();

        InstitutionsResponse(JSONObject json) {
            super(json);
        }
    }

    /**
     * On an ok response with a store, the returned "user" object replaces the stored profile; the
     * raw JSON is passed on either way.
     */
    private class UpdateStatusRequest extends FormRequest {
        UpdateStatusRequest(Context context, ApiRequestCallback callback) {
            super(context, "users/update_status", callback);
        }

        @Override
        protected Object parseResponse(JSONObject json) {
            try {
                SessionManager dataStore = getDataStore();
                if (isSuccessful(json) && dataStore != null) {
                    dataStore.storeProfile(new HCProfile(json.getJSONObject("user")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    public static class RolesHolder {
        public final ArrayList<HCRole> roles = new ArrayList();
    }

    public static class RolesResult {
        public boolean resultsLimited;
        public final ArrayList<HCRole> roles = new ArrayList();
    }

    /**
     * On a non-ok status or a JSON error the callback's success method receives null rather than a
     * failure. results_limited is false when the key is absent.
     */
    private class RolesSearchRequest extends RawRequest {
        RolesSearchRequest(Context context, ApiRequestCallback callback) {
            super(context, "2021-05-20/roles", callback);
        }

        @Override
        protected Object parseResponse(JSONObject json) {
            RolesResult result = new RolesResult();
            try {
                if (!isSuccessful(json)) {
                    return null;
                }
                if (json.has("roles")) {
                    JSONArray roles = json.getJSONArray("roles");
                    for (int i = 0; i < roles.length(); i++) {
                        HCRole role = new HCRole(roles.getJSONObject(i));
                        result.roles.add(role);
                    }
                }
                result.resultsLimited = json.optBoolean("results_limited");

                return result;
            } catch (JSONException e) {
                LogHelper.logError("ServerAPI", "error processing service search results", e);
                return null;
            }
        }
    }

    /**
     * Merges the loaded thread into the user's store. A full load hands the whole "thread" array
     * to importThreads; otherwise only the first thread is stored and its messages added. Nothing
     * is stored without a store or an ok status, and the raw JSON is always returned.
     */
    private class ThreadLoadRequest extends RawRequest {

        private final boolean fullLoad;

        ThreadLoadRequest(Context context, String threadId, boolean full, ApiRequestCallback callback) {
            super(context, "thread/load/" + threadId, callback);
            this.fullLoad = full;
        }

        @Override
        protected Object parseResponse(JSONObject json) {
            try {
                SessionManager dataStore = getDataStore();
                if (isSuccessful(json) && dataStore != null) {
                    if (json.has("profiles")) {
                        dataStore.addProfiles(json.getJSONArray("profiles"));
                    }
                    if (json.has("thread")) {
                        if (this.fullLoad) {
                            dataStore.importThreads(json.getJSONArray("thread"), false, true);
                        } else {
                            JSONArray threads = json.getJSONArray("thread");
                            if (threads.length() > 0) {
                                JSONObject threadJson = threads.getJSONObject(0);
                                HCThread thread = dataStore.storeThread(new HCThread(threadJson), false, false);
                                if (threadJson.has("messages")) {
                                    thread.addMessages(dataStore, threadJson.getJSONArray("messages"), false);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Immutable page of patients with the cursor and label map given by its creator.
     */
    public static class PatientsPage {
        public final List<HCPatient> patients;
        public final String cursor;
        public final Map<String, String> labels;

        PatientsPage(List<HCPatient> patients, String cursor, Map<String, String> labels) {
            this.patients = patients;
            this.cursor = cursor;
            this.labels = labels;
        }
    }

}
