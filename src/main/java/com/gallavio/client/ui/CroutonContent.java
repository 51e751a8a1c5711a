package com.gallavio.client.ui;

/**
 * Contains the information needed to create a {@link Crouton}.
 */
public class CroutonContent {

    /**
     * Special value used to specify that there is no image to display on the
     * {@link Crouton}.
     */
    public static final Box NO_IMAGE = null;

    /**
     * Special value used to specify that the default image should be used on
     * the {@link Crouton}.
     */
    public static final Box DEFAULT_IMAGE = new Box(null);

    /**
     * Special value used to specify the default crouton background color
     */
    public static final int DEFAULT_COLOR = 0xffffffff;

    /**
     * Special value used to specify the default crouton opacity level. This value should be in the
     * range 0-255
     */
    public static final int DEFAULT_ALPHA = 255;

    /**
     * DisplayManager.hideAllCroutons(category) selects croutons by this value.
     */
    public static enum CroutonCategory {
        CONNECTIVITY_WARNING,
        ERROR_NOTIFICATION,
        HINT,
        CHROMECAST_CASTING
    }

    private String text;
    private CroutonCategory category;
    private boolean permanent;
    /**
     * Both colors start as 0xffffffff, which is opaque white in 32-bit ARGB.
     */
    private int backgroundColor = DEFAULT_COLOR;
    private int alphaOnBackground = DEFAULT_ALPHA;
    private int foregroundColor = DEFAULT_COLOR;

    private Box image;

    /**
     * Default value is false
     */
    private boolean showOnItems = false;

    /**
     * The shared counter behind ids. Each instance takes the next value, so ids start at 1 and are
     * unique within the process.
     */
    private static Long lastId = new Long(0);
    private Long id;

    private OnClickListener onClickListener;

    public interface OnClickListener {
        /**
         * Method invoked when the notification is clicked. Returns true if the notification
         * must be hidden.
         * @param src
         * @return
         */
        boolean onClick(Screen src);
    }

    /**
     * Class constructor.
     */
    public CroutonContent(String text, CroutonCategory category) {
        this.text = text;
        this.category = category;
        // The lock is taken on the class object, not on lastId, because ++ on a Long replaces the
        // boxed reference on every call.
        synchronized (CroutonContent.class) {
            id = ++CroutonContent.lastId;
        }
    }

    /**
     * Returns the text being displayed in this content.
     * @return the text being displayed in this content.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the crouton category.
     * @return the crouton category.
     */
    public CroutonCategory getCategory() {
        return category;
    }

    /**
     * Marks the crouton as permanent, which means the UI will not hide the
     * crouton unless specifically told to do so.
     *
     * @param permanent
     */
    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * Returns the permanent flag.
     * @return the permanent flag.
     */
    public boolean isPermanent() {
        return permanent;
    }

    /**
     * Sets the background color as an RGB value.
     * @param color the color in RGB format.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Sets the text color as an RGB value.
     * @param color the color in RGB format.
     */
    public void setForegroundColor(int color) {
        foregroundColor = color;
    }

    /**
     * Sets the image data.
     * @param image the image data.
     */
    public void setImage(Box image) {
        this.image = image;
    }

    /**
     * Returns the crouton id.
     * @return the crouton id.
     */
    public Long getId() {
        return id;
    }

    /**
     * Returns the background color (32 bit ARGB format)
     * @return the background color (32 bit ARGB format)
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns the foreground color (32 bit ARGB format)
     * @return the foreground color (32 bit ARGB format)
     */
    public int getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Returns the image information.
     * @return the image information.
     */
    public Box getImage() {
        return image;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public boolean isShowOnItems() {
        return showOnItems;
    }

    public void setShowOnItems(boolean showOnItems) {
        this.showOnItems = showOnItems;
    }

    public int getAlphaOnBackground() {
        return alphaOnBackground;
    }
    /**
     * No range check is made here. The value is meant to stay within 0-255, like DEFAULT_ALPHA.
     */
    public void setAlphaOnBackground(int opacity) {
        this.alphaOnBackground = opacity;
    }

    /**
     * Without a listener a click returns false, so the click does not hide the crouton.
     */
    public boolean onClick(Screen src) {
        return onClickListener != null ? onClickListener.onClick(src) : false;
    }

    @Override
    public String toString() {
        return "Crouton = "+getText();
    }
}
