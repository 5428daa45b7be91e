package com.evlalor.cashew.tool;

import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the app's internal links, "tt://&lt;type&gt;/&lt;id&gt;[/&lt;more&gt;...]", e.g.
 * "tt://details/42", "tt://pdf/&lt;encoded url&gt;" or "tt://tabBar/#&lt;parent&gt;-&lt;track&gt;".
 * A list link may carry more segments after its id: "search" turns the search field on, and any
 * other segment is the URL-encoded list of filter tags, one per line.
 */
public class UrlUtils {

	private static final String TT_SCHEME = "tt://";
	private static final String SEARCH_SEGMENT = "search";

	public static boolean isTtLink(String url) {
		return url != null && url.startsWith(TT_SCHEME);
	}

	public static boolean isTelLink(String url) {
		return url != null && url.startsWith("tel://");
	}

	public static boolean isSmsLink(String url) {
		return url != null && url.startsWith("sms://");
	}

	public static boolean isMailtoLink(String url) {
		return url != null && url.startsWith("mailto:");
	}

	/**
	 * Links the app opens itself (through ItemOpener) rather than a web view.
	 */
	public static boolean isAppLink(String url) {
		return isTtLink(url) || isTelLink(url) || isSmsLink(url) || isMailtoLink(url);
	}

	/**
	 * The type of a tt:// link, e.g. "details" for "tt://details/42"; "" for any other url.
	 */
	public static String getLinkType(String url) {
		if (!isTtLink(url)) {
			return "";
		}
		String rest = url.substring(TT_SCHEME.length());
		int end = rest.length();
		int slash = rest.indexOf('/');
		int hash = rest.indexOf('#');
		if (slash != -1) end = slash;
		if (hash != -1 && hash < end) end = hash;
		return rest.substring(0, end);
	}

	/**
	 * The id of a tt:// link, e.g. "42" for "tt://details/42/search"; "" when there is none.
	 */
	public static String getLinkId(String url) {
		String[] segments = getSegments(url);
		return segments.length > 1 ? segments[1] : "";
	}

	/**
	 * The text after the last "/".
	 */
	public static String getLastSegment(String url) {
		if (url == null) {
			return "";
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Everything after "tt://&lt;type&gt;/", URL-decoded, e.g. the address of a "tt://pdf/..." link.
	 * Any other url is returned as it is.
	 */
	public static String getDecodedSegment(String url) {
		if (!isTtLink(url)) {
			return url;
		}
		String rest = url.substring(TT_SCHEME.length());
		int slash = rest.indexOf('/');
		return decode(slash == -1 ? "" : rest.substring(slash + 1));
	}

	/**
	 * The filter tags a list link carries, or null when it carries none.
	 */
	public static String[] getDecodedLines(String url) {
		String[] segments = getSegments(url);
		for (int i = 2; i < segments.length; i++) {
			if (!segments[i].equals(SEARCH_SEGMENT) && segments[i].length() > 0) {
				List<String> lines = new ArrayList<>();
				for (String line : decode(segments[i]).split("\n")) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
				return lines.isEmpty() ? null : lines.toArray(new String[lines.size()]);
			}
		}
		return null;
	}

	/**
	 * Whether a list link turns the search field on.
	 */
	public static boolean isSearchLink(String url) {
		String[] segments = getSegments(url);
		for (int i = 2; i < segments.length; i++) {
			if (segments[i].equals(SEARCH_SEGMENT)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The "user:password" part of a url, or null.
	 */
	public static String extractUserInfo(String url) {
		try {
			return url == null ? null : new URL(url).getUserInfo();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The web-service address of the content a tt:// link names, for the given app; null when no
	 * web service is known.
	 */
	public static String buildContentUrl(String appKey, String ttUrl) {
		if (ttUrl == null || AppGlobals.packageSettings == null) {
			return null;
		}
		return AppGlobals.packageSettings.getWebserviceUrl() + DataManager.PATH_CONTENT
				+ "?app_id=" + encode(appKey == null ? "" : appKey) + "&link=" + encode(ttUrl);
	}

	/**
	 * The "/"-separated segments after "tt://" (type first), without any "?" part; empty for any
	 * other url.
	 */
	private static String[] getSegments(String url) {
		if (!isTtLink(url)) {
			return new String[0];
		}
		String rest = url.substring(TT_SCHEME.length());
		int query = rest.indexOf('?');
		if (query != -1) rest = rest.substring(0, query);
		return rest.split("/");
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
