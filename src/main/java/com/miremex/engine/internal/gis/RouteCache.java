package com.miremex.engine.internal.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Fetches JSON answers of a routing server and keeps the recent ones in memory by URL, so the same
 * request is sent once.
 *
 * @param <T> the expected type of the answers
 */
@MireMexInternalAPI
public class RouteCache<T> {

	private static final int MAX_ENTRIES = 500;

	private final JsonFetcher<T> fetcher = new JsonFetcher<>();

	private final Map<String, Optional<T>> answers = Collections.synchronizedMap(new LinkedHashMap<String, Optional<T>>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Optional<T>> eldest) {
			return size() > MAX_ENTRIES;
		}
	});

	public RouteCache() {
	}

	/**
	 * Returns the answer to the URL, fetched or remembered.
	 *
	 * @param url the request
	 * @param timeoutMillis connect and read timeout, in milliseconds
	 * @return the answer, empty when it is not JSON, null when no answer was received (a missing
	 *         answer is not remembered, so it is asked for again next time)
	 */
	public Optional<T> request(String url, int timeoutMillis) {
		Optional<T> answer = answers.get(url);
		if (answer == null) {
			answer = fetcher.fetch(url, timeoutMillis);
			if (answer != null) {
				answers.put(url, answer);
			}
		}
		return answer;
	}
}
