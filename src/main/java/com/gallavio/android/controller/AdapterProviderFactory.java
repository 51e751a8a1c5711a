/*
 * Maps a provider id string to a new AdapterProvider, so each call returns a fresh instance.
 */
package com.gallavio.android.controller;

public class AdapterProviderFactory {

    public static final String PROVIDER_LABELS_LIST         = "LABELS_LIST";
    /**
     * This constant's value is "LABELS_GRID", so callers must pass that value and not the
     * constant's name.
     */
    public static final String PROVIDER_LABELS_SQUARE       = "LABELS_GRID";
    public static final String PROVIDER_ALBUMS_DETAILED     = "ALBUMS_DETAILED";
    public static final String PROVIDER_LABELS_LIST_NO_MENU = "PROVIDER_LABELS_LIST_NO_MENU";

    public static AdapterProvider getAdapterProvider(String adapterProviderId) {
        AdapterProvider provider;
        // An unrecognised id falls back to the label list with the menu flag set to true, and a
        // null id throws NullPointerException from the string switch.
        switch (adapterProviderId) {
            case PROVIDER_ALBUMS_DETAILED:
                provider = new DetaileAlbumRVAdapterProvider();
                break;
            case PROVIDER_LABELS_SQUARE:
                provider = new SquareLabelRVAdapterProvider();
                break;
            case PROVIDER_LABELS_LIST_NO_MENU:
                // Same label list provider as the default case, but with the menu flag set to
                // false.
                provider = new LabelListRvAdapterProvider(false);
                break;
            case PROVIDER_LABELS_LIST:
            default:
                provider = new LabelListRvAdapterProvider(true);
                break;
        }

        return provider;
    }
}
