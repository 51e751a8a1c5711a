/*
 * Callbacks for showing the montage feature and playing a montage.
 */
package com.gallavio.client.controller;

public interface MontagePlayer {
    void showMontageFeature(boolean status);
    void playMontage();
}
