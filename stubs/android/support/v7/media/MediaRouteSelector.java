// Stand-in for android.support.v7.media.MediaRouteSelector (support library mediarouter-v7, which
// is not served for the support library).
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes which media routes an app wants: those with one of its control categories.
 */
public final class MediaRouteSelector {

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    /** Returns the control categories. */
    public List<String> getControlCategories() {
        return controlCategories;
    }

    /** Returns whether a route with the given control categories matches this selector. */
    boolean matchesControlCategories(List<String> routeCategories) {
        for (String category : routeCategories) {
            if (controlCategories.contains(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a {@link MediaRouteSelector}.
     */
    public static final class Builder {

        private final List<String> controlCategories = new ArrayList<String>();

        public Builder() {
        }

        /** Adds a control category. */
        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(controlCategories));
        }
    }
}
