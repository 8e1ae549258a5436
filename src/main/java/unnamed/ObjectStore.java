/*
 * Keeps one shared instance per id for profiles, threads and patients. Each put returns the
 * instance callers should keep. If the id is already known, that is the stored object, after the
 * new object's JSON has been copied into it; otherwise it is the new object, which is then stored.
 * Every public method is synchronized on the store, so calls from several threads run one at a
 * time.
 */
package unnamed;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCThread;

import java.util.HashMap;
import java.util.Map;

/**
 * A data store's identity map: one object per profile, thread and patient id. Putting an object whose id is
 * already known merges the new data into the known object and returns that one.
 */
public class ObjectStore {

    private final Map<String, HCProfile> profiles = new HashMap<String, HCProfile>();
    private final Map<String, HCThread> threads = new HashMap<String, HCThread>();
    private final Map<String, HCPatient> patients = new HashMap<String, HCPatient>();

    public synchronized HCProfile putProfile(HCProfile profile) {
        return put(profiles, profile);
    }

    public synchronized HCProfile getProfile(String profileId) {
        // A null id returns null without touching the map.
        return profileId != null ? profiles.get(profileId) : null;
    }

    public synchronized HCThread putThread(HCThread thread) {
        return put(threads, thread);
    }

    public synchronized HCThread getThread(String threadId) {
        return threadId != null ? threads.get(threadId) : null;
    }

    public synchronized HCPatient putPatient(HCPatient patient) {
        return put(patients, patient);
    }

    public synchronized HCPatient getPatient(String patientId) {
        return patientId != null ? patients.get(patientId) : null;
    }

    /**
     * Empties all three maps. Objects handed out earlier keep their data, but later gets no longer
     * return them and later puts no longer merge into them.
     */
    public synchronized void clear() {
        profiles.clear();
        threads.clear();
        patients.clear();
    }

    /**
     * Callers must use the returned object, not the argument. For example, if p1 is stored and p2
     * has the same id, put(p2) copies p2's JSON into p1 and returns p1.
     */
    private static <T extends HCBase> T put(Map<String, T> map, T object) {
        String id = object.get_id();
        T existing = map.get(id);
        if (existing != null) {
            // Putting the stored instance again skips copying its data onto itself.
            if (existing != object) {
                existing.setJson_data(object.getJson_data());
            }
            return existing;
        }
        map.put(id, object);
        return object;
    }
}
