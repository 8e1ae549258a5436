/*
 * Requests the institute list from admin/institutes and turns each entry of the answer's
 * institutes array into an HCAdminInstitute holding its id and name.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCAdminInstitute;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdminSearchRequest extends ServerApi.FormRequest {

    AdminSearchRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "admin/institutes", callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        ArrayList<HCAdminInstitute> institutes = new ArrayList<>();
        try {
            // An unsuccessful answer yields an empty list rather than null, so the caller always
            // receives a list.
            if (isSuccessful(json)) {
                JSONArray array = json.getJSONArray("institutes");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject institute = array.getJSONObject(i);
                    HCAdminInstitute item = new HCAdminInstitute();
                    // optString does not throw when id or name is missing from an entry.
                    item.setId(institute.optString("id"));
                    item.setName(institute.optString("name"));
                    institutes.add(item);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return institutes;
    }
}
