package com.gallavio.client.ui.view;

/**
 * A view that can hint that faces were found in the shown picture.
 */
public interface FaceDetectionView {

    void showFaceDetectedTooltip();

    void hideFaceDetectedTooltip();
}
