/*
 * Keeps named timestamps in two parallel lists, with one lock on all methods so their lengths
 * always match.
 */
package com.misarel.poseidon;

import java.util.ArrayList;
import java.util.List;

/**
 * Named time points, dumped with the milliseconds between each point and the one before.
 */
public class PerformanceLogger {
	private static final List<String> tags = new ArrayList<String>();
	private static final List<Long> times = new ArrayList<Long>();

	public static synchronized void log(String tag) {
		tags.add(tag);
		times.add(System.currentTimeMillis());
	}

	public static synchronized String dumpEntries() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			// The first entry shows +0ms; points at 1000 and 1250 ms give "a: +0ms" then "b:
			// +250ms".
			long delta = i == 0 ? 0 : times.get(i) - times.get(i - 1);
			sb.append(tags.get(i)).append(": +").append(delta).append("ms\n");
		}
		return sb.toString();
	}

	public static synchronized void clear() {
		tags.clear();
		times.clear();
	}
}
