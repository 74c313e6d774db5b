/*
 * Supplies proxy credentials from the https.proxyUser and https.proxyPassword system properties,
 * each defaulting to empty, and answers null to any request not made by a proxy.
 */
package app.attach;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class ProxyCredentialsAuthenticator extends
		Authenticator {

	@Override
	public final PasswordAuthentication getPasswordAuthentication() {

		if (getRequestorType() != Authenticator.RequestorType.PROXY) {
			return null;
		}

		String proxyUser = System.getProperty(
				"https.proxyUser", "");

		String proxyPass = System.getProperty(
				"https.proxyPassword", "");

		return new PasswordAuthentication(proxyUser,
				proxyPass.toCharArray());
	}

}
