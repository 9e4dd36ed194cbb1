package com.obmedor.anbrowser;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web address split into scheme, user info, host, port and path. A missing scheme reads as
 * http, a missing port as the scheme's default and a missing path as "/"; toString puts the parts
 * back together, leaving out a default port. An address with no host throws.
 */
public class WebAddress {
	/**
	 * Groups: 1 scheme, 2 user info, 3 host, 4 port digits, 5 the rest, query and fragment
	 * included. DOTALL lets the rest span line breaks.
	 */
	private static final Pattern ADDRESS = Pattern.compile(
			"(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?([^/?#:]*)(?::(\\d*))?(.*)", Pattern.DOTALL);

	private String mScheme;
	private String mAuthInfo;
	public String mHost;
	private int mPort;
	public String mPath;

	public WebAddress(String address) {
		Matcher m = ADDRESS.matcher(address.trim());
		if (!m.matches() || m.group(3).length() == 0) {
			throw new IllegalArgumentException("bad address: " + address);
		}
		// Only the scheme is lowercased; the host is kept as typed.
		mScheme = m.group(1) == null ? "http" : m.group(1).toLowerCase(Locale.ROOT);
		mAuthInfo = m.group(2) == null ? "" : m.group(2);
		mHost = m.group(3);
		// Must come after mScheme is set, since the default port depends on it. Too many digits
		// overflow int and throw NumberFormatException.
		mPort = parsePort(m.group(4));
		// "example.org?q=1" gives the path "/?q=1".
		mPath = m.group(5);
		if (!mPath.startsWith("/")) {
			mPath = "/" + mPath;
		}
	}

	private int parsePort(String port) {
		if (port == null || port.length() == 0) {
			return defaultPort();
		}
		return Integer.parseInt(port);
	}

	private int defaultPort() {
		return "https".equals(mScheme) ? 443 : 80;
	}

	@Override
	public String toString() {
		String auth = mAuthInfo.length() > 0 ? mAuthInfo + "@" : "";
		String port = mPort != defaultPort() ? ":" + mPort : "";
		return mScheme + "://" + auth + mHost + port + mPath;
	}
}
