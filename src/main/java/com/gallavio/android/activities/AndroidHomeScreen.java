package com.gallavio.android.activities;

/**
 * The entry the display manager opens for the splash screen id, and push notifications open: it
 * starts the app the same way as the launcher, from the splash screen and its flow.
 */
public class AndroidHomeScreen extends AndroidSplashScreen {
}
