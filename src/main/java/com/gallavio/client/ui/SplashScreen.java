package com.gallavio.client.ui;

public interface SplashScreen extends Screen{
    
    /**
     * Notify the splash screen that the intro navigation failed.
     */
    void introNavigationFailed();
    
    /**
     * Receives the ssoTokenId to use in the first-run and login view.
     */
    void showFirstRunAndLoginView(String ssoTokenId);
}
