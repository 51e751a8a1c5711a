package com.gallavio.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;

import java.lang.reflect.Type;

/**
 * Gson adapters for the types Gson cannot handle by itself.
 */
public class GSONTypeConverter {

    /**
     * Writes a Joda DateTime as ISO 8601 text and reads it back (also from milliseconds).
     */
    public static class DateTimeTypeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

        public JsonElement serialize(DateTime src, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

        public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            try {
                JsonPrimitive p = json.getAsJsonPrimitive();
                return p.isNumber() ? new DateTime(p.getAsLong()) : new DateTime(p.getAsString());
            } catch (IllegalArgumentException | IllegalStateException e) {
                throw new JsonParseException("Invalid date: " + json, e);
            }
        }
    }
}
