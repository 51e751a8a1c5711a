package com.gallavio.client.ui.view;

/**
 * A view made of tabs.
 */
public interface TabbedView {
}
