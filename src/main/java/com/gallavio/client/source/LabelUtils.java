/*
 * Copies a label's JSON representation into a storage tuple, mapping JSON keys to column names and
 * supplying defaults for keys that are absent.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class LabelUtils {

    private static final String TAG_LOG = LabelUtils.class.getSimpleName();

    /**
     * Mutates and returns the same tuple; columns with no JSON counterpart are left as they were.
     */
    public static Tuple fillLabelTuple(Tuple tuple, JSONObject label) {

        tuple.setField(tuple.getColIndexOrThrow("name"), label.optString("name"));
        tuple.setField(tuple.getColIndexOrThrow("guid"), label.optString("labelid"));
        // A missing setid becomes -1, which Label reads as "not shared".
        tuple.setField(tuple.getColIndexOrThrow("set_id"), label.optLong("setid", -1));
        tuple.setField(tuple.getColIndexOrThrow("cover_id"), label.optLong("coverid"));
        tuple.setField(tuple.getColIndexOrThrow("last_updated"), label.optLong("date"));
        // A missing origin is stored as DEFAULT, and the tagged-origin check below uses this
        // defaulted value.
        String origin = label.optString("origin", Labels.Origin.DEFAULT.toString());
        tuple.setField(tuple.getColIndexOrThrow("origin"), origin);

        // Initialize the dirty and sync flags in case we are inserting previously unknown labels.
        tuple.setField(tuple.getColIndexOrThrow("dirty"), 0L);
        tuple.setField(tuple.getColIndexOrThrow("synchronized"), 0L);
        tuple.setField(tuple.getColIndexOrThrow("deleted"), 0L);

        // Only TAGGED labels take the suggested flag from JSON; every other origin stores 0
        // whatever the JSON says.
        long suggestedValue = 0;

        if (origin.equals(Labels.Origin.TAGGED.toString())){
            boolean suggested = label.optBoolean("suggested", false);
            suggestedValue = suggested?1:0;
        }

        tuple.setField(tuple.getColIndexOrThrow("suggested"), suggestedValue);
        // The count is the length of items plus the length of shareditems; 3 items and 2 shared
        // items store 5.
        int count = 0;
        JSONArray array = label.optJSONArray("items");
        if (array != null) {
            count = array.length();
        }

        // add shared items count
        if (label.has("shareditems")) {
            count += label.optJSONArray("shareditems").length();
        }

        Log.debug(TAG_LOG, "total item count: " + count);
        tuple.setField(tuple.getColIndexOrThrow("item_count"), count);

        JSONArray types = label.optJSONArray("types");
        // The type column is written only for a non-empty types array; otherwise the tuple keeps
        // its previous type.
        if(types != null && types.length() > 0) {
            Vector<String> mediaTypes = new Vector<String>();
            for(int i = 0; i < types.length(); ++i) {
                mediaTypes.add(types.optString(i));
            }
            tuple.setField(tuple.getColIndexOrThrow("type"),
                           Labels.getLabelTypeFromMediaTypes(mediaTypes));
        }

        // Set if the label is collaborative or not
        tuple.setField(tuple.getColIndexOrThrow("collaborative"), label.optBoolean("collaborative", false)?1L:0L);

        return tuple;
    }
}
