/*
 * Declares the label operations a labels screen offers: removing, leaving, renaming, sharing,
 * linking, covers, naming, montage playback and adding items, each acting on one label.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.Vector;

public interface CommonLabelActions {
    void removeLabel(Label label);
    void leaveLabel(Label label);
    void renameLabel(Label label);
    void addToLabel(Vector<Long> ids, Label label);
    void shareLabel(Label label);
    void removeShareLabel(Label label);
    void getLink(Label label);
    void shareLink(Label label);
    void setCover(Long id, Label label);
    void setCoverLaunchPicker(Label label);
    void promptLabelName(Label label);
    void playLabelMontage(Label label);
    void addToLaunchPicker(Label label);
}
