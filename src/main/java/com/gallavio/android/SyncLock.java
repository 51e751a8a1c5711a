package com.gallavio.android;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The application wide lock that keeps two synchronizations from running at the same time. The
 * AppInitializer creates the single instance.
 */
public class SyncLock extends ReentrantLock {
}
