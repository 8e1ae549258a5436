/*
 * Keeps downloaded files and a JSON data store in the app cache directory, encrypted with AES/GCM
 * under the current profile's file key, in short-named subdirectories. A download starts with
 * requestFile or fetchAttachment. enqueueRequest builds the URL from a lazily filled prefix map
 * and groups requests by cache key, so each key has one DownloadTask running. That task either
 * refreshes an existing file or downloads it, encrypts it through writeEncrypted, and then calls
 * deliverPending, which gives every waiting listener its own decrypted stream. On failure,
 * dropPending discards the listeners without calling them, and CacheCleanupTask prunes each
 * subdirectory by age and by a keep list.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import unnamed.SessionManager;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import unnamed.ServerApi;

public class CachedFileManager {
    private static final String TAG = "CachedFileManager";

    /**
     * Root under which every subdirectory code ("a", "ap", "p", "ph", "ds") becomes a folder.
     */
    private File cacheDir;
    private final HCProfile profile;

    /**
     * Maps a subdirectory code to the base URL that the file name is appended to. It is created
     * only by the three-argument constructor, so downloads need an instance built that way.
     */
    private HashMap<String, String> urlPrefixes;
    /**
     * Listeners waiting for each cache key. Every read and write synchronizes on the inner map,
     * because enqueueing happens on the caller's thread and delivery happens on download threads.
     */
    private PendingRequests requests;

    /**
     * Called with the caller's own data object, the encrypted cache file and a freshly opened
     * decrypted stream. The stream is null when openDecryptedStream fails.
     */
    public interface DataReadyListener {
        void onDataReady(Object data, File encryptedSource, InputStream stream);
    }

    /**
     * Maximum age in days per subdirectory, used by CacheCleanupTask. A value of 0 for "ph" sets
     * the threshold to the moment cleanup runs, so any "ph" file last modified before that moment
     * is deleted.
     */
    private static final ArrayList<Pair<String, Integer>> subdirMaxAges = new ArrayList<>();

    static {
        subdirMaxAges.add(new Pair<>("ph", 0));
        subdirMaxAges.add(new Pair<>("p", 30));
        subdirMaxAges.add(new Pair<>("a", 15));
        subdirMaxAges.add(new Pair<>("ap", 15));
        subdirMaxAges.add(new Pair<>("ds", 30));
    }

    public CachedFileManager(Context context, final HCProfile profile) {
        cacheDir = context.getCacheDir();
        this.profile = profile;
    }

    /**
     * Only this constructor creates the prefix map and the pending-request table that
     * enqueueRequest and the download path rely on.
     */
    public CachedFileManager(Context context, final HCProfile profile, final SessionManager dataStore) {
        this(context, profile);

        this.urlPrefixes = new HashMap<>();
        this.requests = new PendingRequests();
    }

    /**
     * Deletes the encrypted JSON store of the current profile. A profile is needed, because
     * dataStoreFile returns null without one.
     */
    void deleteDataStore() {
        File file = dataStoreFile();
        file.delete();
    }

    /**
     * Builds the path from buildKey, so files of different profiles get different names. Example:
     * subdir "a", filename "123", profile id "u1" gives cacheDir/a/a_123_u1. Returns null when
     * there is no profile.
     */
    File getCacheFile(String subdir, String filename) {
        String key = buildKey(subdir, filename);
        if (key == null) return null;

        File dir = new File(cacheDir, subdir);
        return new File(dir, key);
    }

    /**
     * Same path as getCacheFile, but null is returned both for a missing profile and for a file
     * not yet on disk.
     */
    File getExistingFile(String subdir, String filename) {
        File file = getCacheFile(subdir, filename);
        if (file == null || !file.exists()) return null;
        return file;
    }

    boolean isCached(String subdir, String filename) {
        File file = getCacheFile(subdir, filename);
        return file.exists();
    }

    /**
     * Attachments live in subdir "a", named by attachment id. The attachment itself comes back to
     * the listener as its data argument.
     */
    public void fetchAttachment(final HCAttachment att, final DataReadyListener dataReady) {
        requestFile("a", att.get_id(), att, dataReady);
    }

    void requestFile(String subdir, String filename, Object data, final DataReadyListener dataReady) {
        enqueueRequest(subdir, filename, data, dataReady);
    }

    /**
     * Decrypts and parses the store file. A missing file gives null without logging. Read,
     * decryption or parse errors are logged and also give null.
     */
    JSONObject readDataStore() {
        try {
            File file = dataStoreFile();
            JSONObject dict = null;

            if (file.exists()) {
                try (InputStream input = openDecryptedStream(file)) {
                    String content = new String(AppInfo.readAllBytes(input));

                    dict = new JSONObject(content);
                }
            }

            return dict;
        } catch(Exception e) {
            LogHelper.logError(TAG, "error reading data store", e);
            return null;
        }
    }

    /**
     * Expects the layout written by writeEncrypted: a plain 16-byte IV, then the ciphertext. The
     * caller owns and must close the returned stream. If setup throws, the source file is deleted,
     * so the next request for it downloads it again rather than failing on the same file.
     */
    InputStream openDecryptedStream(File source) {
        try {
            byte[] keyBytes = getKeyBytes();
            if (keyBytes == null) {
                LogHelper.logDebug(TAG, "Asked to decrypt a file, but key not found: " + source.getAbsolutePath());
                return null;
            }

            FileInputStream fileStream = new FileInputStream(source);

            // The IV is stored in the first 16 bytes of the file
            byte iv[] = new byte[16];
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(iv);
            fileStream.read(iv);

            // The same key and transformation as writeEncrypted. Bytes written under another
            // profile's key cannot be read back here.
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            return new CipherInputStream(fileStream, c);
        } catch(Exception e) {
            e.printStackTrace();
            LogHelper.logDebug(TAG, "Blowing away encrypted source file: " + source.getAbsolutePath());
            source.delete();
            return null;
        }
    }

    /**
     * Runs on a background thread. onDone runs afterwards on the main thread. Each entry of
     * namesToSave is matched against the end of a file's path.
     */
    void cleanOldFiles(final List<String> namesToSave, final Runnable onDone) {
        CacheCleanupTask task = new CacheCleanupTask(cacheDir, namesToSave, onDone);
        task.execute();
    }

    /**
     * Serialized with the platform default charset, which is the same charset readDataStore's new
     * String(...) decodes with.
     */
    void writeDataStore(JSONObject dataStore) {
        String content = dataStore.toString();

        writeEncrypted(new ByteArrayInputStream(content.getBytes()), dataStoreFile());
    }

    /**
     * Copies in 8 KB chunks and does not close the input stream. Any exception returns false and
     * may leave a partially written dstFile.
     */
    public boolean copyStream(InputStream stream, File dstFile) {
        byte[] buf = new byte[8192];
        int len;

        try (FileOutputStream fileStream = new FileOutputStream(dstFile)) {

            while ((len = stream.read(buf)) != -1) {
                fileStream.write(buf, 0, len);
            }

            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Output layout: the 16 random IV bytes in the clear, then the GCM ciphertext. It is first
     * written to a temp file in cacheDir and then renamed to destination. Errors are only printed,
     * so callers cannot tell whether destination was written. destination's parent directory must
     * already exist; CacheCleanupTask creates the subdirectories.
     */
    void writeEncrypted(InputStream input, File destination) {

        byte[] buf = new byte[8192];
        int len;

        FileOutputStream fileStream = null;
        CipherOutputStream os = null;

        try {
            File tempFile = File.createTempFile("temp_", ".enc", cacheDir);
            tempFile.deleteOnExit();

            fileStream = new FileOutputStream(tempFile);

            SecureRandom rand = new SecureRandom();
            byte iv[] = new byte[16];
            rand.nextBytes(iv);
            fileStream.write(iv);
            fileStream.flush();

            // With no profile, getKeyBytes gives null, SecretKeySpec throws, and the catch below
            // ends the write with nothing renamed into place.
            SecretKeySpec keySpec = new SecretKeySpec(getKeyBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            os = new CipherOutputStream(fileStream, c);

            while ((len = input.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

            tempFile.renameTo(destination);

        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) try { os.close(); } catch(Exception e) { }
            if (fileStream != null) try { fileStream.close(); } catch(Exception e) { }
        }
    }

    /**
     * Resolves to cacheDir/ds/ds_ds.cache_<profile id>.
     */
    private File dataStoreFile() {
        return getCacheFile("ds", "ds.cache");
    }

    private byte[] getKeyBytes() {
        if (profile == null) return null;
        return profile.getFileKeyBytes();
    }

    /**
     * Filled only once. If no SessionManager is current, the map stays empty and the next call
     * tries again. Only "p", "a" and "ap" get prefixes.
     */
    private void ensureUrlPrefixes() {
        if (urlPrefixes.size() > 0) return;

        SessionManager dataStore = SessionManager.getCurrent();
        if (dataStore == null) return;

        urlPrefixes.put("p", dataStore.getProfileImageUrl());
        urlPrefixes.put("a", dataStore.getAttachmentsUrl() + "attachment/");
        urlPrefixes.put("ap", dataStore.getAttachmentsUrl() + "attachment_preview/");
    }

    /**
     * Also serves as the pending-request key, so two requests with the same subdir and filename
     * under one profile share a single download.
     */
    private String buildKey(String subdir, String filename) {
        if (profile == null) return null;

        return subdir + "_" + filename + "_" + profile.get_id();
    }

    /**
     * The first request for a key starts a DownloadTask. Later requests for that key only join the
     * list and are delivered when the same download finishes.
     */
    private void enqueueRequest(String subdir, String filename, Object data, final DataReadyListener dataReady) {
        ensureUrlPrefixes();

        final PendingRequest entry = new PendingRequest(data, subdir, filename, dataReady);

        URI uri;
        try {
            // An unbuildable URI returns before the request is registered, so the listener is
            // never called.
            uri = new URI(urlPrefixes.get(subdir) + filename);
        } catch(URISyntaxException e) {
            LogHelper.logError(TAG, "Error building file url", e);
            return;
        }

        synchronized(requests.requests) {
            ArrayList<PendingRequest> list = requests.requests.get(entry.getKey());

            if (list != null) {
                list.add(entry);

            } else {
                list = new ArrayList<>();
                list.add(entry);

                requests.requests.put(entry.getKey(), list);

                // Started inside the lock so that a second request for the same key cannot start a
                // parallel download.
                new DownloadTask(this, entry).execute(uri);
            }
        }
    }

    /**
     * Removing the whole list under the lock means a request arriving afterwards starts a new
     * download instead of waiting forever. Listeners run on the download thread while the lock is
     * held, and each gets its own stream.
     */
    private void deliverPending(final PendingRequest entry) {
        synchronized(requests.requests) {
            ArrayList<PendingRequest> list = requests.requests.remove(entry.getKey());

            if (list != null) {
                for(final PendingRequest item : list) {
                    item.listener.onDataReady(item.data, item.getFile(), openDecryptedStream(item.getFile()));
                }
            }
        }
    }

    /**
     * Failure path: the waiting listeners are discarded without being called.
     */
    private void dropPending(final PendingRequest entry) {
        synchronized(requests.requests) {
            requests.requests.remove(entry.getKey());
        }
    }

    /**
     * Holds the manager weakly so a queued download does not keep it alive. If the manager is
     * gone, the task returns without delivering or dropping anything.
     */
    private static class DownloadTask extends AsyncTask<URI, Void, PendingRequest> {
        private final WeakReference<CachedFileManager> managerRef;
        private final PendingRequest entry;

        DownloadTask(CachedFileManager manager, PendingRequest entry) {
            this.managerRef = new WeakReference<>(manager);
            this.entry = entry;
        }

        @Override
        protected PendingRequest doInBackground(URI... uris) {
            CachedFileManager manager = managerRef.get();
            if (manager == null) {
                LogHelper.logDebug(TAG, "manager has been released");
                return entry;
            }

            try {
                manager.ensureUrlPrefixes();

                File destination = entry.getFile();
                // Cache hit: the modification time is refreshed so that age-based cleanup keeps
                // recently used files, and no request is made.
                if (destination.exists()) {
                    manager.touchFile(destination);
                    manager.deliverPending(entry);

                    return entry;
                }

                long start = System.currentTimeMillis();

                Request.Builder builder = new Request.Builder();
                builder.url(uris[0].toURL());

                // profile may be null
                if (manager.profile != null) {
                    builder.addHeader("X-cureatr-user", manager.profile.get_id());
                }

                Request request = builder.build();

                Response response = ServerApi.getHttpClient().newCall(request).execute();
                int code = response.code();
                // Any status other than 200, including other 2xx codes, drops the waiting
                // listeners.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    LogHelper.logEncoded(TAG, "request not successful! code = %s", code);
                    manager.dropPending(entry);
                    return entry;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    LogHelper.logEncoded(TAG, "request body was empty");
                    manager.dropPending(entry);
                    return entry;
                }

                BufferedInputStream input = new BufferedInputStream(body.byteStream());
                // The response is encrypted straight into the cache file, so plaintext never
                // reaches disk here.
                manager.writeEncrypted(input, entry.getFile());
                input.close();

                // Called only after writeEncrypted returns, so listeners open the finished file.
                manager.deliverPending(entry);

                long end = System.currentTimeMillis();
                LogHelper.logDebug(TAG, "fetched %s in %dms", uris[0], end - start);
            } catch(Exception e) {
                e.printStackTrace();
                // manager is non-null here, because the released-manager case returned before the
                // try.
                manager.dropPending(entry);
            }
            return entry;
        }
    }

    private static class CacheCleanupTask extends AsyncTask<Void, Void, Void> {
        private final File dir;
        private final List<String> keepSuffixes;
        private final Runnable onDone;

        CacheCleanupTask(File dir, final List<String> keepSuffixes, final Runnable onDone) {
            this.dir = dir;
            this.keepSuffixes = keepSuffixes;
            this.onDone = onDone;
        }

        /**
         * A file is kept if its path ends with any entry of keepSuffixes. An empty list deletes
         * every file. Example: the entry "_u1" keeps "a_123_u1".
         */
        private boolean shouldDeleteByName(final File file) {
            for(String save : keepSuffixes) {
                if (file.getPath().endsWith(save))
                    return false;
            }
            return true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long now = new Date().getTime();

            for (Pair<String, Integer> pair : subdirMaxAges) {
                String subdirName = pair.first;
                Integer maxDays = pair.second;

                File subdir = new File(dir, subdirName);
                // A plain file where a subdirectory should be is removed and the folder created.
                // This also guarantees the destination directories that writeEncrypted needs.
                if (subdir.exists() && subdir.isFile()) {
                    LogHelper.logDebug(TAG, "Should not happen! Deleting: %s", subdir.getAbsolutePath());
                    subdir.delete();
                }
                if (!subdir.exists()) {
                    LogHelper.logDebug(TAG, "Creating cache subdir: %s", subdir.getAbsolutePath());
                    subdir.mkdir();
                }

                // Example: maxDays 30 gives 30 * 86400 * 1000 = 2,592,000,000 ms. This exceeds the
                // int range, hence the long literals.
                long threshold = now - (maxDays * 86400L * 1000L);

                File[] files = subdir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isFile()) {
                            LogHelper.logDebug(TAG, "Should not happen! Found directory: %s", file.getAbsolutePath());
                            continue;
                        }

                        // Either condition is enough. An old file is deleted even if it is on the
                        // keep list, and a fresh file is deleted if it is not on the list.
                        if (file.lastModified() < threshold || shouldDeleteByName(file)) {
                            LogHelper.logDebug(TAG, "Deleting - too old! %b %b %s", file.lastModified() < threshold, shouldDeleteByName(file), file.getAbsolutePath());
                            file.delete();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onDone.run();
        }
    }

    /**
     * Wrapper whose inner map is both the pending table and the lock object.
     */
    private class PendingRequests {
        private final HashMap<String, ArrayList<PendingRequest>> requests = new HashMap<>();
    }

    /**
     * A non-static inner class, because getFile and getKey use the outer instance's cacheDir and
     * profile.
     */
    private class PendingRequest {
        final Object data;
        final String subdir;
        final String fileName;

        private final DataReadyListener listener;

        PendingRequest(Object data, String subdir, String fileName, final DataReadyListener listener) {
            this.data = data;
            this.subdir = subdir;
            this.fileName = fileName;
            this.listener = listener;
        }

        File getFile() {
            return getCacheFile(subdir, fileName);
        }

        String getKey() {
            return buildKey(subdir, fileName);
        }
    }

    /**
     * Tries setLastModified first. If that fails, it grows the file by one byte and shrinks it
     * back, which changes the modification time without changing the content.
     */
    private void touchFile(File file) {
        if (file.setLastModified(new Date().getTime())) return;

        // Fall back to changing the file length to update the modification time
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long length = raf.length();
            raf.setLength(length + 1);
            raf.setLength(length);
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
