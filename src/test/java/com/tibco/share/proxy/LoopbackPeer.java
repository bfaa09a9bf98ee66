package com.tibco.share.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
   A loopback peer playing the proxy for the tests: for each step it reads the given number of bytes, then
    writes that step's reply; it closes the connection after the last step.
*/
class LoopbackPeer extends Thread {
	/**
	 * Port 0 picks a free port. Binding here, before the thread starts, lets a client connect even
	 * before accept runs, since the backlog queues it.
	 */
	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final int[] reads;
	private final byte[][] replies;

	/**
	   Starts the peer.

	   @param reads Number of bytes to read in each step.
	   @param replies Reply of each step.
	*/
	LoopbackPeer(int[] reads, byte[]... replies) throws IOException {
		this.reads = reads;
		this.replies = replies;
		// The thread is started last, so it sees both arrays set.
		start();
	}

	@Override
	public void run() {
		try (ServerSocket ss = server; Socket s = ss.accept()) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			for (int i = 0; i < reads.length; ++i) {
				// readNBytes blocks until it has the count or the stream ends. The 5-second
				// timeout ends a stalled step, and the exception only stops the peer.
				received.write(in.readNBytes(reads[i]));
				s.getOutputStream().write(replies[i]);
			}
		}
		catch (IOException e) {
			// the test sees what was received
		}
	}

	/**
	   Opens a client socket connected to this peer.
	*/
	Socket connect() throws IOException {
		Socket s = new Socket(server.getInetAddress(), server.getLocalPort());
		s.setSoTimeout(5000);
		return s;
	}

	/**
	   Returns all bytes received, once the peer has ended.
	*/
	String received() throws InterruptedException {
		// This waits at most 5 seconds. ISO-8859-1 maps each byte to one char, as
		// SOCKS5ProxyTest.bytes does.
		join(5000);
		return received.toString(StandardCharsets.ISO_8859_1);
	}
}
