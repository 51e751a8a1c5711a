package com.gallavio.client.controller;

/**
 * Is told how many faces were found in a picture.
 */
public interface OnFaceDetectionListener {

    void onFacesDetected(Long itemId, int facesCount);
}
