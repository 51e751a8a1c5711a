package com.gallavio.client.ui;

/**
 * Both constants are keys in the arguments the montage screen reads when it starts.
 */
public interface MontageScreen extends Screen {

    //Label ID managed by the montage
    public static final String LABEL_ID = "LABEL_ID";
    //Montage screen should play sound right when starts montage
    public static final String PLAY_TOKEN = "PLAY_TOKEN";

}
