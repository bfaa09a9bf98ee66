/*
 * Checks the HTTP proxy's CONNECT exchange against a loopback peer. The helper has the peer read
 * exactly the expected request and send a canned reply, compares what the peer got with that
 * request, and returns what follows the proxy's reply on the stream. One test covers a clear
 * password, an encrypted one and no user; the other checks that the refusal's status line ends the
 * exception message.
 */
package com.tibco.share.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class HTTPProxyTest {
	static final String OK = "HTTP/1.0 200 Connection established\r\n\r\n";

	/**
	   Connects through the proxy to example.org:443 against a peer that expects the request and replies.
	*/
	static String connect(HTTPProxy proxy, String request, String reply) throws Exception {
		// The peer reads exactly request.length() bytes, so a request of another length fails
		// either the comparison or a read that times out.
		LoopbackPeer peer = new LoopbackPeer(new int[] {request.length()}, reply.getBytes());
		try (Socket s = peer.connect()) {
			proxy.connect(s, "example.org", 443);
			assertEquals(request, peer.received());
			// The peer closes after its single reply, so reading to end of stream returns only
			// what follows the status header, e.g. "hello" for OK + "hello".
			return new String(HttpUtilities.readUntilEnd(s.getInputStream()));
		}
	}

	@Test
	void connectRequestAsSentAndDataCarried() throws Exception {
		String line = "CONNECT example.org:443 HTTP/1.0\r\n";
		String auth = "Proxy-Authorization: Basic dXNlcjpwYXNz\r\n";// user:pass
		// The encrypted password must yield the same auth header as the clear one, so decryption
		// has to happen before the Basic value is built.
		assertEquals("hello", connect(new HTTPProxy("localhost", 3128, "user", "pass", false, "Basic"),
			line + auth + "\r\n", OK + "hello"));
		// encrypted with: printf '%s' pass | openssl enc -aes-128-ecb -K KEYHEX -base64
		assertEquals("", connect(new HTTPProxy("localhost", 3128, "user", "kXtopEsWVqmmyYLHVzWf2g==", true, "Basic"),
			line + auth + "\r\n", OK));
		// Without a user, no Proxy-Authorization line is expected: only the CONNECT line and the
		// blank line.
		assertEquals("", connect(new HTTPProxy("localhost", 3128, null, null, false, "Basic"), line + "\r\n", OK));
	}

	@Test
	void refusalThrowsWithStatusLine() throws Exception {
		HTTPProxy proxy = new HTTPProxy("localhost", 3128, "user", "wrong", false, "Basic");
		IOException e = assertThrows(IOException.class, () -> connect(proxy,
			"CONNECT example.org:443 HTTP/1.0\r\nProxy-Authorization: Basic dXNlcjp3cm9uZw==\r\n\r\n",
			"HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\n\r\n"));
		// Only the end of the message is checked: the target, the proxy and the 407 status line,
		// without the header lines that follow it.
		assertTrue(e.getMessage().endsWith("example.org:443 through HTTP proxy server localhost:3128"
			+ " - HTTP/1.0 407 Proxy Authentication Required"), e.getMessage());
	}
}
