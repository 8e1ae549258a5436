package unnamed;

import android.content.Context;

import org.json.JSONObject;

class MessagesPageRequest extends ServerApi.RawRequest {

    private final int page;

    MessagesPageRequest(ServerApi serverApi, Context context, int page, ApiRequestCallback callback) {
        serverApi.super(context, "2015-09-01/journal/" + page, callback);
        this.page = page;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        if (isSuccessful(json) && dataStore != null) {
            // the first page is the whole inbox; later pages are the changes since then
            dataStore.importBundle(json, page > 0);
            dataStore.updateCounters(getContext(), json);
        }
        return json;
    }
}
