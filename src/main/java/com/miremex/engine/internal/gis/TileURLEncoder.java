package com.miremex.engine.internal.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The engine's encoding of a request's query for its online servers: the query's UTF-8 bytes in
 * URL-safe Base64 without padding, so the whole query fits one URL parameter unchanged.
 */
@MireMexInternalAPI
public final class TileURLEncoder {

	private TileURLEncoder() {
	}

	/**
	 * Encodes the query for a URL parameter
	 * @param query the query text
	 * @return the encoded query
	 */
	public static String encode(String query) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(query.getBytes(StandardCharsets.UTF_8));
	}
}
