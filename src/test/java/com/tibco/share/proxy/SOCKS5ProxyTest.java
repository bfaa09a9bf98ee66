/*
 * Drives the SOCKS5 handshake against a loopback peer scripted step by step. Each test gives the
 * byte counts the peer reads and the replies it sends, then checks every byte the client wrote and
 * the data left after the reply. Covered are connecting by name with encrypted credentials,
 * connecting by IPv4 address without a user, and refusals at three stages.
 */
package com.tibco.share.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class SOCKS5ProxyTest {
	/**
	 * A greeting offering methods 0 and 2, and the RFC 1929 request: version 1, then the
	 * length-prefixed user and password.
	 */
	static final byte[] GREETING_WITH_USER = {5, 2, 0, 2}, USER_PASS = {1, 4, 'u', 's', 'e', 'r', 4, 'p', 'a', 's', 's'};

	/**
	   Joins byte arrays.
	*/
	static String bytes(byte[]... parts) {
		StringBuilder all = new StringBuilder();
		for (byte[] part : parts)
			for (byte b : part)
				all.append((char)(b & 0xFF));
		return all.toString();
	}

	@Test
	void connectByNameWithEncryptedPassword() throws Exception {
		// Version 5, CONNECT, reserved, type 3 (domain), length 11, the name, then port 443
		// big-endian as 0x01 0xBB.
		byte[] request = {5, 1, 0, 3, 11, 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'o', 'r', 'g', 1, (byte)0xBB};
		// The greeting gets method 2 and the credentials get status 0. The IPv4 reply then has 4
		// address and 2 port bytes skipped, leaving "hi".
		LoopbackPeer peer = new LoopbackPeer(new int[] {4, USER_PASS.length, request.length},
			new byte[] {5, 2}, new byte[] {1, 0}, new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 4, 0, 'h', 'i'});
		try (Socket s = peer.connect()) {
			new SOCKS5Proxy("localhost", 1080, "user", "kXtopEsWVqmmyYLHVzWf2g==", true).connect(s, "example.org", 443);
			assertEquals("hi", new String(HttpUtilities.readUntilEnd(s.getInputStream())));
		}
		assertEquals(bytes(GREETING_WITH_USER, USER_PASS, request), peer.received());
	}

	@Test
	void connectByAddressWithoutUser() throws Exception {
		byte[] request = {5, 1, 0, 1, 127, 0, 0, 1, 0, 80};
		// Without a user the greeting is 3 bytes offering only method 0. The reply's bound address
		// is domain-typed, so length byte 2, "px" and the two port bytes are skipped before "hi".
		LoopbackPeer peer = new LoopbackPeer(new int[] {3, request.length},
			new byte[] {5, 0}, new byte[] {5, 0, 0, 3, 2, 'p', 'x', 0, 80, 'h', 'i'});
		try (Socket s = peer.connect()) {
			new SOCKS5Proxy("localhost", 1080, null, null, false).connect(s, InetAddress.getByName("127.0.0.1"), 80);
			assertEquals("hi", new String(HttpUtilities.readUntilEnd(s.getInputStream())));
		}
		assertEquals(bytes(new byte[] {5, 1, 0}, request), peer.received());
	}

	/**
	   Asserts that connecting against a peer with these steps throws, naming the remote server and the proxy.
	*/
	static void assertRefused(int[] reads, byte[]... replies) throws Exception {
		LoopbackPeer peer = new LoopbackPeer(reads, replies);
		try (Socket s = peer.connect()) {
			IOException e = assertThrows(IOException.class,
				() -> new SOCKS5Proxy("localhost", 1080, "user", "pass", false).connect(s, "example.org", 443));
			// Only the prefix is checked, so the reason after the dash can differ per case.
			assertTrue(e.getMessage().startsWith("Unable to connect to remote server example.org:443"
				+ " through SOCKS5 proxy server localhost:1080 - "), e.getMessage());
		}
	}

	@Test
	void refusalsThrow() throws Exception {
		// Failures at each stage: the greeting, credential status 1, and reply code 2 after the
		// peer has read the whole 18-byte CONNECT request.
		assertRefused(new int[] {4}, new byte[] {5, (byte)0xFF});// no acceptable method
		assertRefused(new int[] {4, USER_PASS.length}, new byte[] {5, 2}, new byte[] {1, 1});// credentials rejected
		assertRefused(new int[] {4, 18}, new byte[] {5, 0}, new byte[] {5, 2, 0, 1, 0, 0, 0, 0, 0, 0});// not allowed
	}
}
