package unnamed;

import org.json.JSONException;

/**
 * Completion of a ServerApi request: the parsed answer on success, the cause on failure.
 */
public interface ApiRequestCallback {

    void apiRequestSucceeded(Object result) throws JSONException;

    void apiRequestFailed(Exception error);
}
