package com.gallavio.org.json.me;

import com.gallavio.sapisync.source.MediaJSONObject;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The JSON behaviour the server replies and requests rely on: values read in the type asked
 * whatever type the server wrote them in, defaults for missing keys, and requests built from
 * nested objects and collections.
 */
public class JSONObjectTest {

    @Test public void aServerItemIsReadWhateverTypesItsValuesHave() throws Exception {
        String reply = "{\"id\":1234567890123,\"size\":\"2048\",\"date\":1500000000000,"
                + "\"favorite\":\"true\",\"metadata\":{\"width\":640,\"title\":\"Sea\"},"
                + "\"exported\":{\"facebook\":{\"exporttime\":\"1500000000001\"}},"
                + "\"thumbnails\":[{\"url\":\"http://h/t\",\"size\":\"176x176\"}]}";
        MediaJSONObject item = new MediaJSONObject(reply, "http://h");
        assertEquals("1234567890123", item.getId());
        assertEquals(Long.valueOf(2048), item.getSize());
        assertTrue(item.isFavorite());
        assertEquals("640", item.getMetadata().get("width"));
        assertEquals(Long.valueOf(1500000000001L), item.getExports().get("facebook"));
        assertEquals(1, item.getThumbnails().size());
        // Missing keys: "" for strings, null where the code asks for it, the date as posting date
        assertEquals("", item.getName());
        assertNull(item.getPlaybackUrl());
        assertEquals(Long.valueOf(1500000000000L), item.getPostingDate());
        assertEquals(Long.valueOf(0), item.getCreationDate());

        try {
            new MediaJSONObject("{\"name\":\"no id\"}", null);
            fail("an item without id is refused");
        } catch (JSONException expected) {
        }
        try {
            new JSONObject("<html>");
            fail("a reply that is not JSON is refused");
        } catch (JSONException expected) {
        }
    }

    @Test public void aRequestIsBuiltFromNestedObjectsAndCollections() throws Exception {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        request.put("data", data);
        // filled after being put: the request holds the same object
        data.put("ids", Arrays.asList("1", "2"));
        data.put("name", "album");
        data.put("name", null);
        JSONArray labels = new JSONArray();
        data.put("labels", labels);
        labels.put(new JSONObject().put("id", 7L));

        JSONObject parsed = new JSONObject(request.toString());
        JSONObject d = parsed.getJSONObject("data");
        assertEquals(2, d.getJSONArray("ids").length());
        assertEquals("2", d.getJSONArray("ids").getString(1));
        assertFalse("a null value removes the key", d.has("name"));
        assertEquals(7L, d.getJSONArray("labels").getJSONObject(0).getLong("id"));
        assertNull(d.optString("missing", null));
        assertEquals("", d.optString("missing"));
        assertNull(d.optJSONObject("ids"));
    }
}
