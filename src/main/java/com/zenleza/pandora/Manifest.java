/*
 * Holds the app's custom permission names as constants; MainActivity uses C2D_MESSAGE to limit who
 * may send its logout broadcast.
 */
package com.zenleza.pandora;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.zenleza.pandora.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.zenleza.pandora.permission.MAPS_RECEIVE";
	}
}
