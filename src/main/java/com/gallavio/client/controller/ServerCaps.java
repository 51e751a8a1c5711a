package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Version;

import io.reactivex.functions.Predicate;

/**
 * Maps features to actual application functions that are in use for this version
 * of the application.
 *
 * This class is able to test if a functionality is available checking the
 * system information returned by the server.
 *
 * NOTE: This class does not check the version of the app against any parameter
 * sent by the server.
 */
public class ServerCaps {

    private final SystemInformationModel model;

    /**
     * Each feature is enabled when the server SAPI version is at least the version listed next to
     * it.
     */
    public static enum Feature {

        FOLDER_SYNC(atLeast(new Version("13.0.0"))),
        TRASH(atLeast(new Version("13.1.0"))),
        FAMILY_WALL(atLeast(new Version("14.5.0"))),
        XCLOUD(atLeast(new Version("15.0.0"))),
        COLLABORATIVE_LABEL(atLeast(new Version("19.0.0"))),
        WEB_INVITATION_TO_RATE(atLeast(new Version("19.0.0"))),
        PIC_OF_THE_DAY(atLeast(new Version("19.5.0"))),
        PASSWORD_VALIDATION_IN_EDIT_PROFILE(atLeast(new Version("20.0.0")));

        private final Predicate<SystemInformationModel> predicate;

        private Feature(Predicate<SystemInformationModel> predicate) {
            this.predicate = predicate;
        }
    }

    /**
     * Equal versions pass. The placeholder "SAPI_VERSION_UNKNOWN" throws instead of returning
     * false.
     */
    public static Predicate<SystemInformationModel> atLeast(Version v) {
        return (SystemInformationModel systemInformationModel) -> {
            String version = systemInformationModel.getSapiVersion();
            if (version.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
            }
            return new Version(version).compareTo(v) >= 0;
        };
    }

    /**
     * This is a strict comparison, so an equal version returns false. It also throws on the
     * unknown placeholder.
     */
    public static Predicate<SystemInformationModel> lessThan(Version v) {
        return (SystemInformationModel systemInformationModel) -> {
            String version = systemInformationModel.getSapiVersion();
            if (version.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
            }
            return new Version(version).compareTo(v) < 0;
        };
    }

    /**
     * Checks only whether the key is in the server's feature list; the version is not consulted.
     */
    public static Predicate<SystemInformationModel> featureFromServer(String featurekey) {
        return (SystemInformationModel systemInformationModel) -> {
            return systemInformationModel.getFeatures().contains(featurekey);
        };
    }

    private ServerCaps(SystemInformationModel model) {
        this.model = model;
    }

    /**
     * Missing or malformed JSON falls back to an empty object instead of failing.
     */
    public static ServerCaps from(Configuration c) {
        JSONObject j = new JSONObject();
        try {
            j = new JSONObject(c.getSystemInformationJson());
        } catch (Exception e) {}
        return new ServerCaps(SystemInformationModel.fromJSON(j));
    }

    public static ServerCaps from(SystemInformationModel model) {
        return new ServerCaps(model);
    }

    /**
     * Only UnknownSapiVersionException propagates. Any other failure, such as an unparseable
     * version, reports the feature as unsupported.
     */
    public boolean isSupported(Feature f) throws UnknownSapiVersionException {
        boolean support = false;
        try {
            support = f.predicate.test(model);
        } catch (UnknownSapiVersionException e) {

            // This error is critical, a wrong system_info configuration will result
            // in incoherent behaviour, the exception is forced to bubble to point it out
            // in some way
            throw e;
        } catch (Exception e) {

            // we are filtering out all other exceptions: a fail will result in a disabled feature
            support = false;
        }
        return support;
    }

    /**
     * Applies the same unknown-version check as the predicates before parsing.
     */
    public Version getSapiVersion() throws UnknownSapiVersionException {
        String sapiVersionString = model.getSapiVersion();
        if (sapiVersionString.equals("SAPI_VERSION_UNKNOWN")) {
            throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }
        return new Version(sapiVersionString);
    }
}
