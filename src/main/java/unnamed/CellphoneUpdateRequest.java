/*
 * A UserRequest sent to users/update_cellphone; its fields and answer handling come from
 * UserRequest.
 */
package unnamed;

import android.content.Context;

class CellphoneUpdateRequest extends UserRequest {

    CellphoneUpdateRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        super(serverApi, context, "users/update_cellphone", callback);
    }
}
