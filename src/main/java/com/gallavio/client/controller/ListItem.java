package com.gallavio.client.controller;

public class ListItem {

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return icon Id
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * @return action triggered by the item selection
     */
    public Runnable getAction() {
        return action;
    }

    private final String title;
    private final int iconId;
    /**
     * Not final, unlike the other fields, so setAction can replace the action after construction.
     * It is null when the two-argument constructor is used.
     */
    private Runnable action;

    /**
     * Builds an item with no action; one can be attached later with setAction.
     */
    public ListItem(String title, int iconId) {
        this(title, iconId, null);
    }

    public ListItem(String title, int iconId, Runnable action) {
        this.title = title;
        this.iconId = iconId;
        this.action = action;
    }

    /**
     * Update the action run upon list item selection
     * @param action
     */
    public void setAction(Runnable action) {
        this.action = action;
    }
}
