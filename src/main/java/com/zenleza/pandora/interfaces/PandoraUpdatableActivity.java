/*
 * Declares update(), which TrackingActivity implements to reload its track list.
 */
package com.zenleza.pandora.interfaces;

public interface PandoraUpdatableActivity {

	public void update();
}
