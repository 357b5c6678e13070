package com.torravik.ly.email;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Offers the platform's TLS SSLContext and its default KeyManagerFactory and TrustManagerFactory
 * under one provider, so the mail sockets find them.
 */
public final class JSSEProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public JSSEProvider() {
		super("JSSEProvider", 1.0, "Platform TLS context and key and trust manager factories");
		register("SSLContext", "TLS");
		register("KeyManagerFactory", KeyManagerFactory.getDefaultAlgorithm());
		register("TrustManagerFactory", TrustManagerFactory.getDefaultAlgorithm());
	}

	/**
	 * Adds the first installed implementation of type/algorithm; new instances come from that
	 * implementation's own provider.
	 */
	private void register(String type, String algorithm) {
		for (Provider provider : Security.getProviders()) {
			final Service platform = provider.getService(type, algorithm);
			if (platform != null) {
				putService(new Service(this, type, algorithm, platform.getClassName(), null, null) {
					@Override
					public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
						return platform.newInstance(parameter);
					}
				});
				return;
			}
		}
	}
}
