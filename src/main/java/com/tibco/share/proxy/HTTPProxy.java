package com.tibco.share.proxy;

import com.tibco.net.mime.Base64Codec;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
   A class that represents an HTTP proxy that supports HTTP CONNECT method.

   Only Basic authentication is supported; the credentials, if any, are sent in a 'Proxy-Authorization'
    header with every CONNECT request.

   <p>The Java properties 'httpProxyHost', 'httpProxyPort', 'httpProxyUser', 'httpProxyPassword',
    'httpProxyIsPwdEncrypted' and 'httpProxyAuthMethod', if present, describe the HTTP proxy returned by
    'Proxy.getDefaultProxy()', unless a SOCKS version 4 proxy has been configured through 'socksProxyHost'.
*/
public class HTTPProxy extends Proxy {
	//***********************************************************************
	//  Well known constants
	//***********************************************************************
	/**
	   new line character(s) returned by a server.
	 */
	public static final byte[] NLCR_BYTES = "\r\n".getBytes();

	/**
	   HTTP method CONNECT in byte-array
	 */
	public static final byte[] CONNECT_BYTES = "CONNECT ".getBytes();

	/**
	   Protocol-identifier for HTTP commands
	 */
	public static final byte[] HTTP10_BYTES = " HTTP/1.0\r\n".getBytes();

	//***********************************************************************
	//  Instance variables
	//***********************************************************************
	private byte[] authHeaderBytes;

	//***********************************************************************
	//  Constructor
	//***********************************************************************
	/**
	   Creates a HTTP proxy instance, which connects through an HTTP proxy using a listener at
		  the specified host name and port number.

	   @param host Host name of the proxy component.
	   @param port Port number the proxy is listening to.

	   @param username Logon identification for credential-based authentication. Maybe NULL.
	   @param password Password identification for credential-based authentication. Maybe NULL.
	   @param encrypted Whether password is cipher.
	   @param authenticationMethod Name of method to use for connection authentication purposes (not evaluated,
	    Basic authentication is always used).

	   @throws UnknownHostException Host name couldn't be resolved into an IP address.
	   @throws Exception Encrypted password couldn't be decrypted.
	*/
	public HTTPProxy(String host, int port, String username, String password, boolean encrypted, String authenticationMethod)
		throws Exception {
		// The superclass resolves the proxy host, so UnknownHostException is thrown before any
		// credentials are handled.
		super(host, port);
		// Built once and sent unchanged with every CONNECT. It is null when no username is given.
		this.authHeaderBytes = buildAuthHeader(username, password, encrypted);
	}

	//***********************************************************************
	//  Non-modifying functionality
	//***********************************************************************
	/**
	   Return the proxy authorization header (sent to the proxy) as byte array.
	 */
	private byte[] getAuthHeaderBytes() {
		return this.authHeaderBytes;
	}

	/**
	   Getting the default proxy of your system.
	 */
	protected static Proxy gatherDefaultProxyInfo() {
		// Returning null here lets Proxy's static initializer go on to the SOCKS5 settings.
		String httpHost = System.getProperty("httpProxyHost");
		if (httpHost == null) {
			return null;// no secific HTTP proxy used
		}

		// specific HTTP proxy setting
		try {
			// Basic is the default. Any other method throws, and the catch below then disables the
			// HTTP proxy entirely.
			String authMethod = System.getProperty("httpProxyAuthMethod", AUTH_BASIC);
			if (!authMethod.equalsIgnoreCase(AUTH_BASIC)) {
				if (authMethod.equalsIgnoreCase(AUTH_DIGEST))
					throw new RuntimeException("Http-Proxy authentication method Digest - not implemented");
				else
					throw new RuntimeException("Unknown Http-Proxy authentication method " + authMethod);
			}

			// get pwd-encrypted
			boolean isEnc = Boolean.parseBoolean(System.getProperty("httpProxyIsPwdEncrypted", "false"));

			return new HTTPProxy(
				httpHost,
				parsePortNumber(System.getProperty("httpProxyPort")),
				System.getProperty("httpProxyUser"),
				System.getProperty("httpProxyPassword"),
				isEnc,
				authMethod);
		}
		catch (Exception e) {// caller falls back to SOCKS5 proxy settings
			System.out.println("? Gathering Http-Proxy info failed. Ignore all Http-Proxy setting.");
			String msg = e.getMessage();
			System.out.println("? " + e.getClass().getName() + ((msg == null) ? "" : (" - " + msg)));

			return null;
		}
	}
	
	/**
	   Sends a HTTP CONNECT request to the proxy so that it will connect to the destination specified through
	    <code>host</code> and <code>port</code>.
	   Only if the proxy responds with a HTTP 200 code will the connection be established.
	   
	   @param s Socket connected to the proxy server.
	   @param host Name or address of the host to connect to.
	   @param port Port on the host to connect to.
	   @throw IOException IF connection could not be established for any reason - or if info sent by proxy can't be
		   read from the input stream.
	*/
	private void sendConnectRequest(Socket s, byte[] host, int port) throws IOException {
		// The buffer is flushed but never closed, because closing it would close the socket's
		// stream.
		OutputStream os = new BufferedOutputStream(s.getOutputStream());
		byte[] header = null;
		
		os.write(CONNECT_BYTES);
		os.write(host);
		os.write((":"+port).getBytes());
		os.write(HTTP10_BYTES);
		// add authentication info, if available
		header = getAuthHeaderBytes();
		if (header != null) {
			os.write(header);
		}
		os.write(NLCR_BYTES);
		os.flush();

		InputStream in = s.getInputStream();
		
		// Consumes the response up to its blank line, so tunnelled data begins right after it on
		// the stream.
		String responseHeader = new String(HttpUtilities.readUntilBlankLine(in));
		
		// Any response starting with "HTTP/" or "http/" and containing " 200 " anywhere counts as
		// success.
		if ((responseHeader.startsWith("HTTP/") || responseHeader.startsWith("http/")) && (responseHeader.indexOf(" 200 ") > 0)) {
			return;// connection successful
		}
		// had some problems
		int line1 = responseHeader.indexOf(HttpUtilities.CR);
		int line2 = responseHeader.indexOf(HttpUtilities.LF);
		// get the first line
		int end = ((line1 < line2) ? (line1 > -1 ? line1 : line2) : (line2 > -1 ? line2 : line1));
		if (end > -1) {
			responseHeader = responseHeader.substring(0, end);
		}

		throw new IOException(
			"Unable to connect to remote server "+new String(host)+":"+port+" through HTTP proxy server "+ getHost()
				+":"+getPort()+" - " + responseHeader);
	}

	/**
	   Connect socket to remote server at address and port.

	   @param s Socket to connect.

	   @param address IP address of remote server.

	   @param port Port number on remote server.

	   @throw IOException Error connecting to server or server not running.

	*/
	@Override
	protected void connect(Socket s, InetAddress address, int port) throws IOException {
		// Sends the numeric address text, so the proxy needs no name lookup.
		sendConnectRequest(s, address.getHostAddress().getBytes() , port);
	}

	/**
	   Connect socket to remote server at host and port.

	   @param s Socket to connect.

	   @param host host-name of remote server.

	   @param port Port number on remote server.

	   @throw IOException Error connecting to server or server not running.

	*/
	@Override
	protected void connect(Socket s, String host, int port) throws IOException {
		// The host name is passed as given, and the proxy resolves it.
		sendConnectRequest(s, host.getBytes(), port);
	}

	static String proxyAuthHeaderName = "Proxy-Authorization";

	/**
	 * These constants are not final; changing AUTH_BASIC changes both the accepted method name and
	 * the header text.
	 */
	public static String AUTH_BASIC = "Basic";
	public static String AUTH_DIGEST = "Digest";

	/**
	   Builds a HTTP protocol header to be used for 'Proxy-Authorization'.
	   <br>Please see documentation of authentication method above.
	*/
	private static byte[] buildAuthHeader(String username, String password, boolean isEncrypted) throws Exception {
		// no user specified
		if (username == null) {
			// no authentication data
			return null;// can't build auth header
		}

		// get clear usernamd:password
		StringBuffer idPswd = new StringBuffer();
		// The credential string is "user:password". A null password gives "user:".
		idPswd.append(username);
		idPswd.append(":");
		if (password != null) {
			if (isEncrypted) {
				// The decrypted chars are overwritten with zeros after being appended.
				char[] clearPwd = ProxyPasswordCipher.decrypt(password);
				idPswd.append(clearPwd);
				for (int i = 0; i < clearPwd.length; ++i)
					clearPwd[i] = 0;
			}
			else {
				idPswd.append(password);
			}
		}

		// create auth header
		StringBuffer authHeader = new StringBuffer();
		authHeader.append(proxyAuthHeaderName);
		authHeader.append(": ");
		authHeader.append(AUTH_BASIC);// use Basic-method
		authHeader.append(" ");
		// For example, user "user" and password "pass" give "Proxy-Authorization: Basic
		// dXNlcjpwYXNz\r\n". The bytes use the platform default charset.
		authHeader.append(Base64Codec.encodeBase64(idPswd.toString().getBytes()));
		// Only this header line ends here; sendConnectRequest adds the closing blank line.
		authHeader.append("\r\n");

		return authHeader.toString().getBytes();
	}
}
