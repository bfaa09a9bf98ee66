package com.tibco.share.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
   SOCKS (version 5) proxy implementation (RFC 1928), with username/password authentication (RFC 1929).

   <p>The Java properties 'socks5ProxyHost', 'socks5ProxyPort', 'socks5ProxyUser', 'socks5ProxyPassword' and
    'socks5ProxyIsPwdEncrypted', if present, describe the SOCKS5 proxy returned by 'Proxy.getDefaultProxy()',
    unless a SOCKS version 4 proxy or an HTTP proxy has been configured.
*/
public class SOCKS5Proxy extends Proxy {
	//***********************************************************************
	//  Well known constants
	//***********************************************************************
	/**
	   Property identifying SOCKS5-proxy host name.
	*/
	public static final String socks5ServerProp = "socks5ProxyHost";

	/**
	   Property identifying SOCKS5-proxy port.
	*/
	public static final String socks5PortProp = "socks5ProxyPort";

	/**
	   Property identifying SOCKS5-proxy user name.
	*/
	public static final String socks5UserProp = "socks5ProxyUser";

	/**
	   Property identifying SOCKS5-proxy password.
	*/
	public static final String socks5PasswordProp = "socks5ProxyPassword";

	/**
	   Property telling whether the SOCKS5-proxy password is encrypted.
	*/
	public static final String socks5IsPwdEncryptedProp = "socks5ProxyIsPwdEncrypted";

	/**
	   SOCKS protocol version.
	*/
	static final byte VERSION = 5;

	/**
	   Authentication methods: none, username/password.
	*/
	static final byte METHOD_NONE = 0, METHOD_USER_PASSWORD = 2;

	/**
	   Address types: IPv4 address, domain name, IPv6 address.
	*/
	static final byte ATYP_IPV4 = 1, ATYP_DOMAIN = 3, ATYP_IPV6 = 4;

	//***********************************************************************
	//  Instance variables
	//***********************************************************************
	/**
	   The username/password request sent to the proxy, or NULL if no user is set.
	*/
	private byte[] authRequestBytes;

	//***********************************************************************
	//  Constructor
	//***********************************************************************
	/**
	   Creates a SOCKS5 proxy instance, which connects through a SOCKS5 proxy using a listener at
		  the specified host name and port number.

	   @param host Host name of the proxy.
	   @param port Port number the proxy is listening to.
	   @param username Logon identification for username/password authentication. Maybe NULL.
	   @param password Password for username/password authentication. Maybe NULL.
	   @param encrypted Whether password is cipher.

	   @throws UnknownHostException Host name couldn't be resolved into an IP address.
	   @throws Exception Encrypted password couldn't be decrypted.
	*/
	public SOCKS5Proxy(String host, int port, String username, String password, boolean encrypted) throws Exception {
		super(host, port);
		// The password is decrypted here, once, so a value that can't be decrypted fails
		// construction rather than a later connect.
		this.authRequestBytes = buildAuthRequest(username, password, encrypted);
	}

	//***********************************************************************
	//  Non-modifying functionality
	//***********************************************************************
	/**
	   Getting the default proxy of your system.
	 */
	protected static Proxy gatherDefaultProxyInfo() {
		// Only the host property decides whether a SOCKS5 proxy is set; the other properties may
		// be absent.
		String host = System.getProperty(socks5ServerProp);
		if (host == null) {
			return null;// no specific SOCKS5 proxy used
		}
		try {
			// Boolean.parseBoolean gives false for a missing value or anything but "true" (in any
			// case), so the password is then taken as clear text.
			return new SOCKS5Proxy(
				host,
				parsePortNumber(System.getProperty(socks5PortProp)),
				System.getProperty(socks5UserProp),
				System.getProperty(socks5PasswordProp),
				Boolean.parseBoolean(System.getProperty(socks5IsPwdEncryptedProp)));
		}
		catch (Exception e) {// no further proxy settings to fall back to
			// Any failure, such as a password that can't be decrypted, drops the whole SOCKS5
			// setting: null is returned instead of an exception.
			System.out.println("? Gathering SOCKS5 info failed. Ignore all SOCKS5 setting.");
			String msg = e.getMessage();
			System.out.println("? " + e.getClass().getName() + ((msg == null) ? "" : (" - " + msg)));

			return null;
		}
	}

	/**
	   Builds the username/password request (RFC 1929) sent to the proxy.

	   @param username Logon identification. Maybe NULL.
	   @param password Password. Maybe NULL.
	   @param isEncrypted Whether password is cipher.
	   @return The request, or NULL if no user is specified.
	*/
	private static byte[] buildAuthRequest(String username, String password, boolean isEncrypted) throws Exception {
		// Without a user, any given password is ignored and only "no authentication" is offered.
		if (username == null) {
			return null;// no authentication data
		}
		// The length bytes below keep only the low 8 bits, so user and password must each stay
		// within 255 bytes. A missing password is sent with length 0.
		byte[] user = username.getBytes();
		byte[] pwd = (password == null) ? new byte[0]
			: (isEncrypted ? new String(ProxyPasswordCipher.decrypt(password)) : password).getBytes();

		ByteBuffer request = new ByteBuffer();
		// Example: "user" and "pass" give {1, 4, 'u', 's', 'e', 'r', 4, 'p', 'a', 's', 's'}.
		request.append((byte)1);// version of the subnegotiation
		request.append((byte)user.length);
		request.append(user, user.length);
		request.append((byte)pwd.length);
		request.append(pwd, pwd.length);
		return request.getBytes();
	}

	/**
	   Negotiates the authentication with the proxy, then asks it to connect to the destination.
	   Only if the proxy grants the request will the connection be established; the whole reply is read,
	    so that the stream then carries the bytes of the remote server.

	   @param s Socket connected to the proxy server.
	   @param addressType Type of the destination address (ATYP_IPV4, ATYP_DOMAIN or ATYP_IPV6).
	   @param address Address or name of the host to connect to.
	   @param remote Printable name of the host to connect to.
	   @param port Port on the host to connect to.
	   @throw IOException IF connection could not be established for any reason - or if info sent by proxy can't be
		   read from the input stream.
	*/
	private void sendConnectRequest(Socket s, byte addressType, byte[] address, String remote, int port)
		throws IOException {
		OutputStream os = s.getOutputStream();
		InputStream in = s.getInputStream();

		// greeting: offer no authentication and, with a user, username/password
		if (authRequestBytes == null)
			os.write(new byte[] {VERSION, 1, METHOD_NONE});
		else
			os.write(new byte[] {VERSION, 2, METHOD_NONE, METHOD_USER_PASSWORD});

		// The reply is VER, METHOD, and the version byte is not checked. Both 0xFF (no acceptable
		// method) and method 2 without a user fall through to the failure below.
		int method = HttpUtilities.readUntilLength(in, 2)[1] & 0xFF;
		if ((method == METHOD_USER_PASSWORD) && (authRequestBytes != null)) {
			os.write(authRequestBytes);
			// The subnegotiation reply is VER, STATUS; any status but 0 means the credentials were
			// rejected.
			if (HttpUtilities.readUntilLength(in, 2)[1] != 0)
				throw connectFailure(remote, port, "username/password rejected");
		}
		else if (method != METHOD_NONE) {
			throw connectFailure(remote, port, "no acceptable authentication method");
		}

		// CONNECT request
		ByteBuffer request = new ByteBuffer();
		request.append(VERSION);
		request.append((byte)1);// command CONNECT
		request.append((byte)0);// reserved
		request.append(addressType);
		// Only a domain name carries a length byte; IPv4 and IPv6 addresses are fixed at 4 and 16
		// bytes.
		if (addressType == ATYP_DOMAIN)
			request.append((byte)address.length);
		request.append(address, address.length);
		// The port goes in network order: 443 gives 0x01, 0xBB.
		request.append((byte)(port >> 8));
		request.append((byte)port);
		os.write(request.getBytes());

		// The reply starts with VER, REP, RSV, ATYP. The length of the bound address that follows
		// depends on ATYP.
		byte[] reply = HttpUtilities.readUntilLength(in, 4);
		if (reply[1] != 0)
			throw connectFailure(remote, port, "request refused with reply code " + reply[1]);
		// skip the bound address and port
		int length = (reply[3] == ATYP_IPV4) ? 4 : ((reply[3] == ATYP_IPV6) ? 16
			: (HttpUtilities.readUntilLength(in, 1)[0] & 0xFF));
		// The 2 extra bytes are the bound port. For example, a domain "px" reads its length 2,
		// then 4 bytes. Afterwards the stream holds only the remote server's data.
		HttpUtilities.readUntilLength(in, length + 2);
	}

	/**
	   Creates the exception telling that the remote server couldn't be reached through this proxy.

	   @param remote Printable name of the remote server.
	   @param port Port on the remote server.
	   @param reason What went wrong.
	   @return The exception to throw.
	*/
	private IOException connectFailure(String remote, int port, String reason) {
		// The tests match this message's wording up to the reason.
		return new IOException("Unable to connect to remote server " + remote + ":" + port
			+ " through SOCKS5 proxy server " + getHost() + ":" + getPort() + " - " + reason);
	}

	/**
	   Connect socket to remote server at address and port.

	   @param s Socket connected to the proxy server.

	   @param address IP address of remote server.

	   @param port Port number on remote server.

	   @throw IOException Error connecting to server or server not running.
	*/
	@Override
	protected void connect(Socket s, InetAddress address, int port) throws IOException {
		// getAddress gives 4 bytes for an IPv4 address and 16 for an IPv6 address, which picks the
		// address type.
		byte[] ip = address.getAddress();
		sendConnectRequest(s, (ip.length == 4) ? ATYP_IPV4 : ATYP_IPV6, ip, address.getHostAddress(), port);
	}

	/**
	   Connect socket to remote server at host and port.

	   @param s Socket connected to the proxy server.

	   @param host host-name of remote server.

	   @param port Port number on remote server.

	   @throw IOException Error connecting to server or server not running.
	*/
	@Override
	protected void connect(Socket s, String host, int port) throws IOException {
		// The name is sent unresolved for the proxy to resolve. It is encoded in the platform
		// charset and must fit in 255 bytes.
		sendConnectRequest(s, ATYP_DOMAIN, host.getBytes(), host, port);
	}
}
