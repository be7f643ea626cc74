package com.beetalk.sdk;

/**
 * Stand-in for the Garena payment SDK's constants: only the environments the game picks from.
 */
public class SDKConstants {
	public enum GGEnvironment {
		TEST, PRODUCTION
	}
}
