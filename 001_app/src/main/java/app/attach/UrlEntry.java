package app.attach;

import java.net.URL;

/**
 * A remote entry known by its URL.
 */
public class UrlEntry {
	private final URL url;

	protected UrlEntry(URL url) {
		this.url = url;
	}

	public final URL getUrl() {
		return url;
	}
}
