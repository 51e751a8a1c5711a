package com.gallavio.client.controller;

/**
 * Receives the single sign-on id asked by a GetSSOIDTask, with the result (0 success, 1 failure)
 * and the expiration time set before.
 */
public abstract class SSOIDListener {

    public abstract void getSSOID(String ssoid);

    public abstract int getResult();

    public abstract void setResult(int result);

    public abstract long getTimestamp();

    public abstract void setTimestamp(long timestamp);
}
