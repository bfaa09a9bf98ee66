package com.tibco.share.proxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
   Example caller of the library: fetches a page from a remote host through the proxy that the system
    properties describe.

   <p>Arguments: remote host, port and an optional path (default '/').
*/
public class ProxyExample {
	/**
	   Connects through 'Proxy.getDefaultProxy()', sends a GET request and prints the response.

	   @param args Remote host, port and an optional path.
	*/
	public static void main(String[] args) throws IOException {
		// Host and port are required. A missing argument or a non-numeric port throws before any
		// connection is made.
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		String path = (args.length > 2) ? args[2] : "/";

		Proxy proxy = Proxy.getDefaultProxy();
		if (proxy == null) {
			System.out.println("No proxy set: give socksProxyHost, httpProxyHost or socks5ProxyHost (with their"
				+ " ...Port and further properties) as Java system properties.");
			System.exit(1);
		}

		// the JVM routes a socket through 'socksProxyHost' by itself
		try (Socket s = (proxy instanceof SOCKS4Proxy) ? new Socket(host, port)
			: new Socket(proxy.getAddress(), proxy.getPort())) {
			// The handshake must finish before the GET is written. It consumes the proxy's reply
			// and leaves only the remote server's bytes on the stream.
			proxy.connect(s, host, port);

			OutputStream os = s.getOutputStream();
			os.write(("GET " + path + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\n\r\n").getBytes());
			os.flush();

			String header = new String(HttpUtilities.readUntilBlankLine(s.getInputStream()));
			System.out.println(header);
			System.out.println();
			int length = HttpUtilities.getContentLength(header);
			// Without a Content-Length (-1), the body runs to the end of the stream, which
			// HTTP/1.0 closes after the response.
			byte[] body = (length < 0) ? HttpUtilities.readUntilEnd(s.getInputStream())
				: HttpUtilities.readUntilLength(s.getInputStream(), length);
			System.out.println(new String(body));
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
