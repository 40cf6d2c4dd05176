package com.talvetix.klove.tablet.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * All reads and writes go through one private preferences file named by PREF_KEY.
 */
public class PrefHelper {

	private static final String PREF_KEY = "com.talvetix.klove.SharedPreferences";

	private PrefHelper() { }

	/**
	 * Saves a value in the Shared Preferences
	 * @param context
	 * @param key
	 * @param value
	 * @return True if saved was successful, False if save has failed
	 */
	public static boolean savePref(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously and returns the result, so these savers block the calling
		// thread on disk I/O.
		return editor.commit();
	}//end method

	/**
	 * Saves a value in the Shared Preferences
	 * @param context
	 * @param key
	 * @param value
	 * @return True if saved was successful, False if save has failed
	 */
	public static boolean savePref(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		return editor.commit();
	}//end method
	
	/**
	 * Saves a value in the Shared Preferences
	 * @param context
	 * @param key
	 * @param value
	 * @return True if saved was successful, False if save has failed
	 */
	public static boolean savePref(Context context, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		return editor.commit();
	}//end method

	/**
	 * Saves a value in the Shared Preferences
	 * @param context
	 * @param key
	 * @param value
	 * @return True if saved was successful, False if save has failed
	 */
	public static boolean savePref(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}//end method

	/**
	 * Removes the specified key and it's associated pref value
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean removePref(Context context, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
		editor.remove(key);
		return editor.commit();
	}//end method

	/**
	 * Saves a list of string values as a single pref value string
	 * @param context
	 * @param key
	 * @param value
	 * @param delimiter
	 * @return
	 */
	public static boolean saveStringListPref(Context context, String key, List<String> value, String delimiter) {
		// Joins the items with the delimiter, so ["a","b"] with ";;" is stored as "a;;b". An empty
		// list is stored as "", which reads back as an empty list.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
		StringBuilder listStr = new StringBuilder();
		boolean first = true;
		for(String str : value) {
			if(!first) {
				listStr.append(delimiter);
			}//end if
			first = false;
			listStr.append(str);
		}//end for
		editor.putString(key, listStr.toString());
		return editor.commit();
	}//end method

	/**
	 * Retrieves a list of string values as a single pref value string
	 * @param context
	 * @param key
	 * @param delimiter
	 * @return
	 */
	public static List<String> getStringListPref(Context context, String key, String delimiter) {
		// Trimming means leading and trailing whitespace of the first and last items is lost on
		// read.
		String val = getSharedPreferences(context).getString(key, "").trim();
		ArrayList<String> list = new ArrayList<String>();
		if(val.length() > 0) {
			// split takes the delimiter as a regular expression, so delimiters with regex
			// metacharacters need escaping. Trailing empty items are dropped.
			String[] values = val.split(delimiter);
			for(int idx = 0; idx < values.length; idx++) {
				list.add(values[idx]);
			}//end for
		}//end if
		return list;
	}//end method

	/**
	 * Saves a list of integer values as a single pref value string
	 * @param context
	 * @param key
	 * @param value
	 * @param delimiter
	 * @return
	 */
	public static boolean saveIntegerListPref(Context context, String key, List<Integer> value, String delimiter) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
		StringBuilder listStr = new StringBuilder();
		boolean first = true;
		for(Integer i : value) {
			if(!first) {
				listStr.append(delimiter);
			}//end if
			first = false;
			listStr.append(i.toString());
		}//end for
		editor.putString(key, listStr.toString());
		return editor.commit();
	}//end method

	/**
	 * Retrieves a list of integer values from a single pref value string
	 * @param context
	 * @param key
	 * @param delimiter
	 * @return
	 */
	public static List<Integer> getIntegerListPref(Context context, String key, String delimiter) {
		// A missing key reads as "", which gives an empty list rather than null.
		String val = getSharedPreferences(context).getString(key, "").trim();
		ArrayList<Integer> list = new ArrayList<Integer>();
		if(val.length() > 0) {
			String[] values = val.split(delimiter);
			for(int idx = 0; idx < values.length; idx++) {
				// parseInt throws NumberFormatException on any item that is not an integer, and
				// this method does not catch it.
				list.add(Integer.parseInt(values[idx]));
			}//end for
		}//end if
		return list;
	}//end method

	/**
	 * Gets the shared preferences that are saved locally to the device
	 * @param context
	 * @return
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}//end method

}//end class
