/*
 * Turns on a given feature, signalling success or failure through a Completable.
 */
package com.gallavio.dal;

import io.reactivex.Completable;

import sapi.models.features.Feature;

interface FeatureActivator {
   Completable activate(Feature f);
}
