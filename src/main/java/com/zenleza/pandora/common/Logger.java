/*
 * Logging calls with empty bodies, so calling them has no effect, plus a private helper that cuts
 * text into fixed-width pieces.
 */
package com.zenleza.pandora.common;

import java.util.ArrayList;

/**
 * Logger class; logging is disabled, the log methods do nothing.
 */

public final class Logger {

	public static void errorLog(Object sender, String log) {
	}
	
	public static void infoLog(Object sender, String log) {
	}

	/**
	 * Slides a window of KILO characters along the text; length 170 with KILO 80 gives pieces
	 * 0-80, 80-160 and 160-170, and empty text gives an empty list.
	 */
	private static ArrayList<String> splitString(String string, final int KILO) {
		ArrayList<String> lArray = new ArrayList<String>();
		int leftHalf = 0;
		int rightHalf = 0;
		int numChars = string.length();
		String aux;

		while (numChars != 0) {

			leftHalf = rightHalf;

			if (numChars >= KILO) {
				rightHalf = rightHalf + KILO;
				numChars = numChars - KILO;
			} else {
				rightHalf = string.length();
				numChars = 0;
			}

			aux = string.substring(leftHalf, rightHalf);
			lArray.add(aux);
		}

		return lArray;
	}

	private static ArrayList<String> splitString(String string) {
		return splitString(string, 80);
	}
}
