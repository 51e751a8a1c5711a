package com.gallavio.client.controller;

import com.gallavio.util.JsonParser;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.StringUtil;

import io.reactivex.Maybe;

import java.lang.reflect.Type;

/**
 * Abstract definition of a store, that extends the capabilities of the respective Platform, 
 * adding the possibility to store generic values directly through a json object serialization. 
 *
 */
public abstract class Store {
    
    /**
     * One parser per store instance, shared by all put and get calls.
     */
    private JsonParser parser = JsonParserImpl.getNewInstance();

    /**
     * Stores the value of a generic type T (not parametrized - i.e. if T is a collection,
     * all the items will be serialized considering T type) by serializing to a json compatible form.
     * If an existing value by the same key is already present, it will be overwritten.
     * @param key the key of the value to store as json in a string form
     * @param value the generic value to store 
     */
    public <T> void put(String key, T value) {
        // Overwrites any existing value for the key. A later get needs a Type matching what was
        // serialized here.
        storeStringValue(key, parser.toJson(value));
    }

    /**
     * Returns the value queried by key, casting to the generic type
     * @param key the string key of the value to be queried
     * @param type the generic type that is realized in order to correctly cast the object obtained
     * @param defaultValue the default value to be returned in case of no match with given key
     * @return the value of type T corresponding to given key, if no value matches, returns defaultValue. 
     */
    public <T> T get(String key, Type type, T defaultValue) {
        Maybe<T> result = this.get(key, type);
        // Blocks until the Maybe resolves and returns defaultValue when it is empty.
        return result.blockingGet(defaultValue);
    }

    /**
     * see {@link #get(String, Type, Object)}
     */
    public <T> Maybe<T> get(String key, Class<T> clazz) {
        // The cast to Type selects the Type overload; without it this call would resolve to
        // itself.
        return this.get(key, (Type) clazz);
    }

    /**
     * see {@link #get(String, Type, Object)}
     */
    public <T> Maybe<T> get(String key, Type type) {
        String valueString = retrieveStringValue(key);
        // A null or empty stored string gives an empty Maybe. The cast is unchecked, so a wrong
        // type only fails where the caller uses the value. A null from fromJson makes Maybe.just
        // throw NullPointerException.
        return StringUtil.isNotNullNorEmpty(valueString) ? Maybe.just((T) parser.fromJson(valueString, type)) : Maybe.<T>empty();
    }

    /**
     * Stores the string value associated with the given key
     * @param key the key associated with the value
     * @param valueString the json string containing the serialized object
     */
    protected abstract void storeStringValue(String key, String valueString);

    /**
     * Retrieves the string value associated with the given key
     * @param key the key associated with the value
     * @return the json string containing the serialized object
     */
    protected abstract String retrieveStringValue(String key);

    /**
     * This methods resets all the stored informations
     */
    public abstract void reset();
}
