package com.miremex.engine.internal.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Fetches a JSON document of type {@code T} (a JSONObject or JSONArray) from a URL.
 *
 * @param <T> the expected type of the document
 */
@MireMexInternalAPI
public class JsonFetcher<T> {

	private static final String USER_AGENT = "Java/" + Runtime.version();

	public JsonFetcher() {
	}

	/**
	 * Fetches and parses the document at the URL.
	 *
	 * @param url the address
	 * @param timeoutMillis connect and read timeout, in milliseconds
	 * @return the document; empty when the answer is not a JSON document (or is JSON null);
	 *         null when no answer was received (no connection, or a status other than 200)
	 */
	@SuppressWarnings("unchecked")
	public Optional<T> fetch(String url, int timeoutMillis) {
		final String body;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setRequestProperty("Accept", "application/json");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				try (InputStream in = connection.getInputStream()) {
					body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
		try (Reader reader = new StringReader(body)) {
			Object parsed = new JSONParser().parse(reader);
			// the kind is checked where the caller reads the document
			return Optional.ofNullable((T) parsed);
		} catch (ParseException | IOException e) {
			return Optional.empty();
		}
	}
}
