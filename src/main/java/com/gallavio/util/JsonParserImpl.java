/*
 * Converts objects to and from JSON strings and JSON files with Gson, which is set up to handle
 * Joda DateTime through a registered converter. Each call builds a fresh Gson, so calls share no
 * parser state. The only shared state is a static lock that serializes file reads and writes
 * across all instances. Failures are handled differently by kind: string conversions and file
 * reads log the error and return null, while file writes log it and throw.
 */
package com.gallavio.util;

import com.gallavio.util.GSONTypeConverter.DateTimeTypeConverter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class JsonParserImpl implements JsonParser {

    private static final String TAG_LOG = JsonParserImpl.class.getSimpleName();

    /**
     * The lock is static, so file operations on different instances cannot interleave. String
     * conversions never take it.
     */
    private static final Object lock = new Object();

    public static JsonParser getNewInstance() {
        return new JsonParserImpl();
    }

    @Override
    public <T> T fromJson(String json, Type typeOfT) {
        T obj = null;
        try {
            Gson gson = buildGson();
            obj =  gson.fromJson(json, typeOfT);
        } catch (JsonSyntaxException ex) {
            Log.error(TAG_LOG, () -> "Error parsing this json: " + json, ex);
        }
        return obj;
    }

    @Override
    public <T> T fromJson(String json, Class<T> classType) {
        return fromJson(json, (Type) classType);
    }

    @Override
    public <T> String toJson(T srcObject) {
        String json = null;
        // A null source returns null without building Gson.
        if(srcObject != null) {
            try {
                Gson gson = buildGson();
                json = gson.toJson(srcObject);
            } catch (JsonIOException ex) {
                Log.error(TAG_LOG, () -> "Error converting an object to json", ex);
            }
        }
        return json;
    }

    @Override
    public <T> T fromJsonFile(String filePath, Class<T> classOfT) {
        T obj = null;
        synchronized (lock) {
            Gson gson = buildGson();
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new FileReader(filePath));
                obj = gson.fromJson(jsonReader, classOfT);
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error parsing json file into object. File path: " + filePath, ex);
            } finally {
                // jsonReader stays null when opening the FileReader failed. Closing the JsonReader
                // also closes the FileReader it wraps.
                if (jsonReader != null) {
                    try {
                        jsonReader.close();
                    } catch (IOException ex) {
                        Log.error(TAG_LOG, () -> "Error parsing json file into object. File path: " + filePath, ex);
                    }
                }
            }
        }
        return obj;
    }

    @Override
    public <T> void toJsonFile(T src, String fileUrl) throws Exception {
        synchronized (lock) {
            FileWriter fw = null;
            try {
                // The false flag means overwrite rather than append, so the existing file content
                // is replaced.
                fw = new FileWriter(fileUrl, false);

                Gson gson = buildGson();
                gson.toJson(src, fw);
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error saving object into json file. File path: " + fileUrl, ex);
                // The original exception is kept as the cause of the one thrown.
                throw new Exception("Cannot write the object into a file", ex);
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        Log.error(TAG_LOG, () -> "Error saving object into json file. File path: " + fileUrl, e);
                        throw new Exception("Cannot write the object into a file", e);
                    }
                }
            }
        }
    }

    /**
     * Registers the DateTime converter on every build, so every method parses and writes DateTime
     * fields the same way.
     */
    private Gson buildGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeTypeConverter());
        return gsonBuilder.create();
    }
}
