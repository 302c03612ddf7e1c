/*
 * Callbacks for RegisterLib: a finished registration, or an error as text.
 */
package com.dorrovio.register;

/**
 * Receives the results of RegisterLib.
 */
public interface RegisterLibListener {

	void registerFinish();

	void onError(String error);
}
