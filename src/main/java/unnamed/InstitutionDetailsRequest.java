/*
 * Form request for the institution's specialties and titles; a successful answer fills an
 * HCSpecialtiesTitles with both lists as string arrays.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCSpecialtiesTitles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InstitutionDetailsRequest extends ServerApi.FormRequest {

    InstitutionDetailsRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "admin/institution_specialties", callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        HCSpecialtiesTitles result = new HCSpecialtiesTitles();
        try {
            if (isSuccessful(json)) {
                result.setArrSpecialties(toStrings(json.getJSONArray("specialties")));
                result.setArrTitles(toStrings(json.getJSONArray("titles")));
                return result;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // A failed answer or a JSON error gives empty arrays for both lists, never null. That
        // includes a missing titles list after the specialties were already set.
        result.setArrSpecialties(new String[0]);
        result.setArrTitles(new String[0]);
        return result;
    }

    /**
     * Copies a JSON array into a String array of the same length and order; one bad item aborts
     * the whole parse through the JSONException.
     */
    private static String[] toStrings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }
}
