package com.zenleza.pandora.interfaces;

/**
 * Interface that fragment must implement in order to be updated
 */
public interface PandoraUpdatableFragment {

	/**
	 * Update the fragment to the latest status
	 */
	public void update();

}
