package de.galletix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web requests and text file helpers. Requests go through HttpURLConnection, so the JVM's proxy
 * settings (http.proxyHost, http.proxyPort) apply to them.
 */
public class CommonUtils {

	private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

	/**
	 * Returns the response body, or null when the request fails or the server answers an error
	 * status.
	 */
	public static String getWebContent(String url) {
		try {
			return request(url, 0);
		} catch (IOException | IllegalArgumentException e) {
			logger.debug("Failed to get " + url + ": " + e.toString());
			return null;
		}
	}

	/**
	 * Tries up to retries times; a timeout of 0 means none. Returns "" when every try fails, so
	 * that callers can count an empty body as a failed request.
	 */
	public static String getWebContent(String url, int retries, int timeoutMillis) {
		for (int i = 0; i < retries; i++) {
			try {
				return request(url, timeoutMillis);
			} catch (IOException | IllegalArgumentException e) {
				logger.debug("Try " + (i + 1) + " of " + retries + " failed for " + url + ": " + e.toString());
			}
		}
		logger.warn("Failed to get " + url);
		return "";
	}

	/**
	 * True when the server answers 200.
	 */
	public static boolean getUrlExists(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | IllegalArgumentException e) {
			logger.debug("Failed to check " + url + ": " + e.toString());
			return false;
		}
	}

	private static String request(String url, int timeoutMillis) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		try {
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("Server answered " + status);
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toString(StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Writes the text to the file, or appends it when append is true.
	 */
	public static void getFileFromString(String text, File file, boolean append) throws IOException {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
			writer.write(text);
		}
	}

	/**
	 * Returns the file's text, or null when it cannot be read.
	 */
	public static String readTextFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Unable to read " + file.getAbsolutePath() + ": " + e.toString());
			return null;
		}
	}

	/**
	 * One entry per line. The separator is a regular expression; null means any line break.
	 */
	public static ArrayList<String> splitIntoLines(String text, String separator) {
		if (text == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(text.split(separator == null ? "\\r?\\n" : separator)));
	}

}
