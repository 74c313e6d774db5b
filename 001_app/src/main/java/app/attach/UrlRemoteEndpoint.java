package app.attach;

import java.net.URL;

/**
 * Specialization of {@link UrlEntry} for a given URL.
 *
 */
public final class UrlRemoteEndpoint extends UrlEntry {
	public UrlRemoteEndpoint(URL url) {
		super(url);
	}
}
