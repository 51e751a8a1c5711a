package com.gallavio.functional;

import java.io.Serializable;

/**
 * A function that can be kept in a Bundle or an Intent, being Serializable.
 */
public interface SerializableFunction<T, R> extends Serializable {
    R apply(T value);
}
