/*
 * Static helpers that look up Service objects by name through the Controller's ExternalServices
 * and answer combined questions about them. getCloudServices keeps only the services whose name
 * appears among the supported origins of at least one enabled, working source plugin, and
 * checkServiceWithImportedSource builds on that filtered list. The other checks combine a
 * service's flags with its imported sources, or read an item's origin column.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class ServicesUtils {

    /**
     * True only for a non-null service that reports a connection error and has at least one
     * imported source; a service with an error but nothing imported gives false.
     */
    public static boolean getServiceHasConnectionErrorAndImportEnabled(Service service) {
        boolean result = false;
        if (service != null && service.getHasConnectionError()) {
            Vector<String> importSources = service.getImportedSources();
            if (importSources != null && !importSources.isEmpty())
                result = true;
        }
        return result;
    }

    public static boolean isGmailItem(Tuple item) {
        boolean result = false;
        // Any failure, such as the item having no origin column, is caught and reported as false.
        // A null origin also gives false, because the string literal is the receiver of equals.
        try {
            String colName = "origin";
            int originColIndex = item.getColIndexOrThrow(colName);
            String origin = item.getStringFieldOrNullIfUndefined(originColIndex);
            result = "gmail".equals(origin);
        } catch (Exception e) {}
        return result;
    }

    public static Service getFacebookService(Controller controller) {
        return getService("facebook", controller);
    }

    public static Service getDropboxService(Controller controller) {
        return getService("dropbox", controller);
    }

    public static Service getGmailService(Controller controller) {
        return getService("gmail", controller);
    }

    public static Service getService(String name, Controller controller) {
        ExternalServices externalServices = controller.getExternalServices();
        // Returns null when the controller has no ExternalServices; otherwise returns whatever
        // ExternalServices.getService gives for the name.
        return externalServices != null ? externalServices.getService(name) : null;
    }

    /**
     *
     * @param controller
     * @return Vector<Service> The services supported by at least one enabled source plugin
     */
    public static Vector<Service> getCloudServices(Controller controller) {
        // Unlike getService, this uses ExternalServices without a null check, so the controller is
        // expected to have one.
        ExternalServices externalServices = controller.getExternalServices();
        Vector<Service> services = externalServices.getAllServices();

        Vector<Service> cloudServices = new Vector<Service>();
        // A null service list gives an empty result, not null.
        if (services != null) {
            Iterator<Service> its = services.iterator();
            while (its.hasNext()) {
                Service service = its.next();

                if (isServiceSupportedBySources(service, controller)) {
                    cloudServices.add(service);
                }
            }
        }

        return cloudServices;
        
    }

    private static boolean isServiceSupportedBySources(Service service, Controller controller) {

        boolean result = false;
        // The plugin enumeration is fetched again for each service checked, and the first plugin
        // that lists the service's name among its origins ends the search.
        Enumeration<SourcePlugin> sourcePlugins = controller.getRefreshablePluginManager().getEnabledAndWorkingSources();
        while (sourcePlugins.hasMoreElements()) {
            SourcePlugin sourcePlugin = sourcePlugins.nextElement();
            Vector<String> supportedOrigins = sourcePlugin.getSupportedOrigins();

            if (supportedOrigins.contains(service.getServiceName())) {
                return true;
            }
        }
        return result;
    }

    /**
     *
     * @param controller
     * @return true if every cloud service has an imported source
     */
    public static boolean checkServiceWithImportedSource(Controller controller) {
        // Starts true so that an empty cloud-service list passes; the loop returns false at the
        // first cloud service that has no imported sources.
        boolean result = true;
        Vector<Service> cloudServices = ServicesUtils.getCloudServices(controller);
        Iterator<Service> itc = cloudServices.iterator();
        while (itc.hasNext()) {
            Service service = itc.next();
            Vector<String> sources = service.getImportedSources();
            result = sources != null && !sources.isEmpty();
            if (!result) {
                return result;
            }
        }
        return result;
    }

    public static boolean checkAllxCloudServicesConnected(Controller controller) {
        // The null checks come first and && short-circuits, so getIsAuthorized is called only on
        // services that exist; each service is looked up a second time for its authorization
        // check.
        return getDropboxService(controller) != null && getFacebookService(controller) != null && getGmailService(controller) != null &&
                getDropboxService(controller).getIsAuthorized() && getFacebookService(controller).getIsAuthorized() &&
                getGmailService(controller).getIsAuthorized();
    }
}
