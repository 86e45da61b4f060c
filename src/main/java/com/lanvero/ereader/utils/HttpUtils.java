package com.lanvero.ereader.utils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Helpers for the store server's answers: a JSON status or a file stream.
 */
public class HttpUtils {

	/**
	 * "json" when the answer is a JSON status (Content-Type with "json" or "text", and no
	 * Content-Disposition), else "stream". Only headers are read; the entity is left unread.
	 */
	public static String jsonOrstream(HttpResponse response) {
		if (response.getFirstHeader("Content-Disposition") != null) {
			return "stream";
		}
		Header type = response.getEntity() == null ? null : response.getEntity().getContentType();
		if (type == null) {
			type = response.getFirstHeader("Content-Type");
		}
		if (type != null) {
			String value = type.getValue().toLowerCase();
			if (value.contains("json") || value.contains("text")) {
				return "json";
			}
		}
		return "stream";
	}

	/** The body as text for a JSONObject: without a leading byte order mark or outer blanks. */
	public static String formater(String raw) {
		if (raw == null) {
			return "";
		}
		if (raw.startsWith("\uFEFF")) {
			raw = raw.substring(1);
		}
		return raw.trim();
	}

	/** The file name of Content-Disposition (filename=...), or null when there is none. */
	public static String getFileName(HttpResponse response) {
		Header header = response.getFirstHeader("Content-Disposition");
		if (header == null) {
			return null;
		}
		for (String part : header.getValue().split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("filename=")) {
				String name = part.substring("filename=".length()).trim();
				if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
					name = name.substring(1, name.length() - 1);
				}
				return name;
			}
		}
		return null;
	}
}
