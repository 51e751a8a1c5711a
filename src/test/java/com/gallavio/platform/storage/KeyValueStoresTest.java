/*
 * Writes through one store instance and saves, then opens a second instance on the same database
 * file and table and checks that it reads the same pairs. A reset through one instance is seen by
 * the other. The int-keyed store is checked the same way, and SapiStore's validation key is read
 * back through a plain StringKeyValueTable on its table.
 */
package com.gallavio.platform.storage;

import android.content.Context;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.storage.StringKeyValuePair;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.StringKeyValueTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The key/value stores keep what is put in them for the next instance (the next start of the
 * app): the configuration store, the int-keyed calendar store, and the SAPI store.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyValueStoresTest {

    @Test public void theStoresKeepTheirValuesForTheNextInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringKeyValueStore config = new StringKeyValueSQLiteStore(context, "kv.db", "config");
        config.load();
        // put returns the value it replaced: null for a new key, and "alice" on the second put
        // below.
        assertNull(config.put("USERNAME", "alice"));
        config.add("SYNC_URL", "http://localhost/sapi");
        assertEquals("alice", config.put("USERNAME", "bob"));
        config.update("PASSWORD", "secret");
        // remove returns the removed value; afterwards only USERNAME and PASSWORD are left for the
        // new instance to find.
        assertEquals("http://localhost/sapi", config.remove("SYNC_URL"));
        // The second instance is created only after save, so what it reads is what was saved.
        config.save();

        StringKeyValueStore again = new StringKeyValueSQLiteStore(context, "kv.db", "config");
        again.load();
        Map<String, String> pairs = new HashMap<String, String>();
        for (Enumeration e = again.keyValuePairs(); e.hasMoreElements(); ) {
            StringKeyValuePair pair = (StringKeyValuePair) e.nextElement();
            pairs.put(pair.getKey(), pair.getValue());
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("USERNAME", "bob");
        expected.put("PASSWORD", "secret");
        assertEquals(expected, pairs);
        assertTrue(again.contains("PASSWORD"));
        assertFalse(again.contains("SYNC_URL"));
        assertEquals(2, Collections.list(again.keys()).size());
        // A reset through the second instance also empties what the first instance reads.
        again.reset();
        assertNull(config.get("USERNAME"));

        IntKeyValueSQLiteStore calendar = new IntKeyValueSQLiteStore(context, "kv.db", "calendar");
        calendar.load();
        calendar.put(3, "v1");
        // The second put on key 3 replaces "v1", so only "v2" is kept for that key.
        calendar.put(3, "v2");
        calendar.put(5, "v1");
        assertEquals("v1", calendar.remove(5));
        // A fresh instance on the same table, used without load, reads key 3's last value and
        // finds no key 5.
        IntKeyValueSQLiteStore calendarAgain = new IntKeyValueSQLiteStore(context, "kv.db", "calendar");
        assertEquals("v2", calendarAgain.get(3));
        assertNull(calendarAgain.get(5));
        assertEquals(Collections.singletonList(3), Collections.list(calendarAgain.keys()));
    }

    @Test public void theValidationKeyOfTheLastLoginIsKept() throws Exception {
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).init(RuntimeEnvironment.getApplication(), "kv.db");
        SapiStore.getInstance().updateValidationKey("key-1");
        SapiStore.getInstance().updateValidationKey("key-2");
        assertEquals("key-2", SapiStore.getInstance().getValidationKey());
        // what another instance of the table (the next start) reads
        assertEquals("key-2", new StringKeyValueTable("sapistore", false).get("VALIDATION_KEY"));
        // reset clears the key both in SapiStore and in the stored table.
        SapiStore.getInstance().reset();
        assertNull(SapiStore.getInstance().getValidationKey());
        assertNull(new StringKeyValueTable("sapistore", true).get("VALIDATION_KEY"));
    }
}
