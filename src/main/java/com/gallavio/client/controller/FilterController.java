package com.gallavio.client.controller;

/**
 * A controller whose items can be filtered by a text.
 */
public interface FilterController {

    void filter(String text);
}
