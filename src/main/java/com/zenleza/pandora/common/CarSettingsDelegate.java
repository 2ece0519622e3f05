/*
 * Callback through which CarSettings reports whether a settings load or push succeeded.
 */
package com.zenleza.pandora.common;

public interface CarSettingsDelegate {

	void updateFinished(boolean success);
}
