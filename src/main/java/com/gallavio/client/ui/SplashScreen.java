package com.gallavio.client.ui;

public interface SplashScreen extends Screen{
    
    /**
     * Notify the splash screen that the intro navigation failed.
     */
    void introNavigationFailed();
    
    /**
     * Receives the url to load in the first-run and login view.
     */
    void showFirstRunAndLoginView(String url);
}
