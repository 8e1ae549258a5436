/*
 * Model carrying only an ID, stored as {"$oid": id} because its data starts empty.
 */
package com.seldeno.messenger.data.models;

public class HCItemPlaceholder extends HCBase {

    public HCItemPlaceholder(String id) {
        set_id(id);
    }
}
