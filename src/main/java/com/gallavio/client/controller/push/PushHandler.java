package com.gallavio.client.controller.push;

/**
 * Carries out what a push notification of one kind asks.
 */
public interface PushHandler extends Runnable {
}
