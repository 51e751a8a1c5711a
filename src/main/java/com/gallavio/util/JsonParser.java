package com.gallavio.util;

import java.lang.reflect.Type;

/**
 * Reading and in-memory writing report failure by returning null instead of throwing. Only
 * toJsonFile throws, so callers must null-check every other result.
 */
public interface JsonParser {

    /**
     * Deserialize json to object
     * @param json
     * @param type
     * @param <T>
     * @return null if json params are incorrect or an error is thrown
     */
    <T> T fromJson(String json, Type type);

    /**
     * Deserialize json to object
     * @param json
     * @param classType
     * @param <T>
     * @return null if json params are incorrect or an error is thrown
     */
    <T> T fromJson(String json, Class<T> classType);

    /**
     * Serialize object to json
     * @param srcObject
     * @param <T>
     * @return null if object is null or an error is thrown
     */
    <T> String toJson(T srcObject);

    /**
     * Deserialize json file to object
     * @param fileUrl
     * @param classOfT the type of object to convert the json into
     * @param <T>
     * @return null if object is null or an error is thrown
     */
    <T> T fromJsonFile(String fileUrl, Class<T> classOfT);

    /**
     * Serialize object to json file
     * @param src the object to convert in json
     * @param fileUrl
     * @param <T>
     * @throws Exception if an error occurs writing the object into the file *
     */
    <T> void toJsonFile(T src, String fileUrl) throws Exception;
}
