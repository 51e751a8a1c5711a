package com.gallavio.client.controller;

import java.util.Map;

/**
 * A controller that keeps its state across the re-creation of its view.
 */
public interface ControllerSavedState {

    void saveState(Map<String, Object> bundle);

    void restoreState(Map<String, Object> bundle);
}
