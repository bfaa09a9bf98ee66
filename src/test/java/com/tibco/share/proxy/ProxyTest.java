/*
 * Checks how proxy settings come from Java system properties: which proxy type wins when several
 * are set, what each gather method returns for missing, bad or unusable values, and that building
 * a SOCKS4 proxy writes the JVM-wide SOCKS properties. Tests set properties freely, since all
 * thirteen names are cleared after each one.
 */
package com.tibco.share.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxyTest {
	static final String[] PROPERTIES = {"socksProxyHost", "socksProxyPort", "httpProxyHost", "httpProxyPort",
		"httpProxyUser", "httpProxyPassword", "httpProxyIsPwdEncrypted", "httpProxyAuthMethod", "socks5ProxyHost",
		"socks5ProxyPort", "socks5ProxyUser", "socks5ProxyPassword", "socks5ProxyIsPwdEncrypted"};

	/**
	   Clears the settings: 'socksProxyHost' is JVM-wide, later loopback sockets would go through SOCKS.
	*/
	@AfterEach
	void clearProperties() {
		for (String name : PROPERTIES)
			System.clearProperty(name);
	}

	@Test
	void defaultProxyChosenInOrder() throws Exception {
		System.setProperty("socks5ProxyHost", "localhost");
		System.setProperty("httpProxyHost", "localhost");
		// a class loader of its own, so that Proxy's static block reads these properties
		URL classes = Proxy.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent stops delegation to the test's loader, so Proxy is loaded and initialized
		// anew; names are compared because that class is not the test's HTTPProxy.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
			Object proxy = loader.loadClass(Proxy.class.getName()).getMethod("getDefaultProxy").invoke(null);
			// With both a SOCKS5 and an HTTP host set, the HTTP proxy is expected to win.
			assertEquals(HTTPProxy.class.getName(), proxy.getClass().getName());
		}
	}

	@Test
	void gatherFromProperties() {
		// With no properties set, each gather method gives null.
		assertNull(SOCKS4Proxy.gatherDefaultProxyInfo());
		assertNull(HTTPProxy.gatherDefaultProxyInfo());
		assertNull(SOCKS5Proxy.gatherDefaultProxyInfo());

		System.setProperty("httpProxyHost", "localhost");
		System.setProperty("httpProxyPort", "3128");
		System.setProperty("socks5ProxyHost", "localhost");
		System.setProperty("socks5ProxyPort", "1080");
		System.setProperty("socks5ProxyUser", "user");
		// Gathering succeeds only if this password decrypts; a failure gives null, and the cast
		// then fails on getPort with a NullPointerException.
		System.setProperty("socks5ProxyPassword", "kXeaqGpVYejraAGSVmFu9n==");
		System.setProperty("socks5ProxyIsPwdEncrypted", "true");
		assertEquals(3128, ((HTTPProxy)HTTPProxy.gatherDefaultProxyInfo()).getPort());
		assertEquals(1080, ((SOCKS5Proxy)SOCKS5Proxy.gatherDefaultProxyInfo()).getPort());

		// socksProxyHost is set last because, until cleared, it reroutes every later socket the
		// JVM opens.
		System.setProperty("socksProxyHost", "localhost");
		System.setProperty("socksProxyPort", "x");// bad value: default port
		assertEquals(Proxy.HTTP_PROXY_PORT, ((SOCKS4Proxy)SOCKS4Proxy.gatherDefaultProxyInfo()).getPort());
	}

	@Test
	void unusableSettingsGiveNoProxy() {
		System.setProperty("httpProxyHost", "localhost");
		System.setProperty("httpProxyAuthMethod", "Digest");
		// An auth method other than Basic is expected to give null rather than throw.
		assertNull(HTTPProxy.gatherDefaultProxyInfo());

		System.setProperty("httpProxyAuthMethod", "Basic");
		System.setProperty("httpProxyUser", "user");
		System.setProperty("httpProxyPassword", "not encrypted");
		System.setProperty("httpProxyIsPwdEncrypted", "true");
		// A password marked encrypted that can't be decrypted also gives null: the failure is
		// reported, not thrown.
		assertNull(HTTPProxy.gatherDefaultProxyInfo());
	}

	@Test
	void socks4ConstructorSetsJvmProperties() throws Exception {
		// The constructor is expected to copy host and port into socksProxyHost and
		// socksProxyPort, which the cleanup removes again.
		new SOCKS4Proxy("localhost", 1081);
		assertEquals("localhost", System.getProperty("socksProxyHost"));
		assertEquals("1081", System.getProperty("socksProxyPort"));
	}
}
