/*
 * Callbacks for RegisterRequest; its code posts every one of them to the main thread.
 */
package com.dorrovio.register;

/**
 * Receives the results of RegisterRequest.
 */
public interface RegisterListener {

	void registerFinish();

	void updatePreferencesFinish();

	void onError(String error);
}
