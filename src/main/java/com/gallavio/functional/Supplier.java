package com.gallavio.functional;

/**
 * Supplies a value when asked.
 */
public interface Supplier<T> {
    T get();
}
