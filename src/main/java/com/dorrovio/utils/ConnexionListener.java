/*
 * Result callbacks for a Connexion request; the reply or the failure text arrives as a plain
 * string.
 */
package com.dorrovio.utils;

/**
 * Receives the result of a Connexion request.
 */
public interface ConnexionListener {

    /**
     * @param function the request name given to sendConnexion
     * @param response the decrypted reply, or the error text of a failed request
     */
    void descargaTerminada(String function, String response);

    void onError(String error);
}
