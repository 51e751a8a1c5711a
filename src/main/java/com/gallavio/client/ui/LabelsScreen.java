package com.gallavio.client.ui;

/**
 * The screen of the albums and labels.
 */
public interface LabelsScreen extends Screen {
}
