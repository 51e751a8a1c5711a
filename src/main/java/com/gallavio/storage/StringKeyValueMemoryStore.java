package com.gallavio.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Purely in-memory store: save and load do nothing, and data lives only as long as the process.
 * Instances built with the same name share one table.
 */
public class StringKeyValueMemoryStore implements StringKeyValueStore{

    // a static instance of the hash map. It is used to ensure that
    // different instances of this class instantiated with the same
    // name will see the same data independently from the interal
    // implementation.
    private static final HashMap<String,Hashtable> stores = new HashMap<String,Hashtable>();

    // the store used in this instance. It may be shared among different
    // instances
    private Hashtable store;

    // The name given to this instance
    private String name;

    /**
     * Creates or open an instance of the store
     */
    public StringKeyValueMemoryStore(String name){
        this.name = name;
        // The first instance with a given name creates its table, and later instances attach to
        // that same table.
        boolean exist = stores.containsKey(name);
        if (!exist) {
            stores.put(name, new Hashtable());
        }
        store = stores.get(name);
    }

    /**
     * @see StringKeyValueStore#add(String, String)
     */
    public void add(String key, String value){
        // add and update both map to put, so add overwrites an existing key and update creates a
        // missing one.
        put(key, value);
    }

    /**
     * @see StringKeyValueStore#update(String, String)
     */
    public void update(String key, String value){
        put(key, value);
    }

    /**
     * @see StringKeyValueStore#put(String, String)
     */
    public String put(String key, String value){
        // Hashtable rejects a null key or value with NullPointerException. The previous value is
        // returned, or null if there was none.
        return (String)store.put(key, value);
    }

    /**
     * @see StringKeyValueStore#get(String)
     */
    public String get(String key){
        return (String)store.get(key);
    }

    /**
     * @see StringKeyValueStore#keys()
     */
    public Enumeration keys() {
        return store.keys();
    }

    /**
     * @see StringKeyValueStore#keyValuePairs()
     */
    public Enumeration keyValuePairs() {
        // create two enumerations, one for keys and one for values, both
        // held in a further enumeration.

        final Enumeration keys = store.keys();
        // Keys and values are paired by position, so both enumerations must come from the same
        // table with no change to it in between.
        final Enumeration values = store.elements();

        return new Enumeration() {

            boolean last = false;

            public Object nextElement() {
                String key = (String)keys.nextElement();
                String value = (String)values.nextElement();

                return new StringKeyValuePair(key, value);
            }

            // Iteration stops as soon as either enumeration runs out.
            public boolean hasMoreElements() {
                if(keys.hasMoreElements() && values.hasMoreElements())
                    return true;
                else
                    return false;
            }
        };
    }

    /**
     * @see StringKeyValueStore#contains(String)
     */
    public boolean contains(String key){
        // Hashtable cannot hold null values, so this gives the same result as a key lookup.
        return store.get(key) != null;
    }

    /**
     * @see StringKeyValueStore#remove(String)
     */
    public String remove(String key){
        return (String)store.remove(key);
    }

    /**
     * @see StringKeyValueStore#save()
     */
    public void save() throws IOException {
    }

    /**
     * @see StringKeyValueStore#load()
     */
    public void load() throws IOException {
    }

    /**
     * @see StringKeyValueStore#reset()
     */
    public void reset() throws IOException {
        // Only this instance and the shared registry get the new empty table. Other live instances
        // with the same name keep the old table and its data.
        store = new Hashtable();
        stores.put(name, store);
    }
}
