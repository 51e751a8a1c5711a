package com.gallavio.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use the app's locale (the default locale that AppInitializer sets
 * from the app's resources), for screens of other components that would otherwise follow the
 * system language.
 */
public class LocalizedContextWrapper extends ContextWrapper {

    private LocalizedContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a copy of the context configured with the current default locale.
     */
    public static Context wrap(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return new LocalizedContextWrapper(context.createConfigurationContext(configuration));
    }
}
