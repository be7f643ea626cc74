/*
 * Appends encoded key=value pairs to a base URL in call order, tracking whether a query has begun.
 */
package com.misarel.poseidon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A base URL plus query parameters, each value URL-encoded in UTF-8.
 */
public class URLBuilder {
	private final StringBuilder url;
	private boolean hasQuery;

	public URLBuilder(String baseUrl) {
		url = new StringBuilder(baseUrl);
		// A base that already has a '?' continues its query with '&'.
		hasQuery = baseUrl.indexOf('?') >= 0;
	}

	public URLBuilder put(String key, String value) {
		url.append(hasQuery ? '&' : '?').append(encode(key)).append('=').append(encode(value));
		hasQuery = true;
		return this;
	}

	private static String encode(String s) {
		try {
			// Null becomes an empty value, so put("k", null) gives "k="; a space becomes '+'.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset of every Java runtime, so this is not expected.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
