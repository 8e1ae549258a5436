package unnamed;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCThread;

import java.util.ArrayList;

/**
 * The conversations about a patient, in the order of the patient's thread ids (newest first, as the
 * patient's thread loads keep them), read from the current store.
 */
public class ThreadsAdapter extends ThreadListAdapter {

    private final HCPatient patient;

    public ThreadsAdapter(HCPatient patient) {
        super(new ArrayList<HCThread>());
        this.patient = patient;
        readThreads();
    }

    @Override
    public void reloadData() {
        readThreads();
        super.reloadData();
    }

    private void readThreads() {
        threads.clear();
        SessionManager store = SessionManager.getCurrent();
        if (store == null || patient == null) {
            return;
        }
        for (String threadId : patient.getThreadIds()) {
            HCThread thread = store.getThread(threadId);
            if (thread != null) {
                threads.add(thread);
            }
        }
    }
}
