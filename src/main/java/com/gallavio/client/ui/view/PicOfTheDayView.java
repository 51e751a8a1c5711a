package com.gallavio.client.ui.view;

/**
 * A view with the picture-of-the-day card.
 */
public interface PicOfTheDayView {

    boolean isPicOfTheDayLoading();

    boolean isPicOfTheDayVisible();
}
