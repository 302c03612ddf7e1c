/*
 * Callbacks from LocationGPS: whether location can be used, a new location, or an error text.
 */
package com.dorrovio.utils;

/**
 * Receives the location events of LocationGPS.
 */
public interface LocationGPSListener {

    /**
     * @param status true when location permission is granted and a provider is on
     */
    void locationEnabled(Boolean status);

    void newLocationAcquired();

    void onError(String error);
}
