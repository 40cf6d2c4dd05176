package com.talvetix.klove.tablet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
