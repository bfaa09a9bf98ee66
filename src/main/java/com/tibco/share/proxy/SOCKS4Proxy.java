package com.tibco.share.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
   SOCKS (version 4) proxy implementation.

   The proxy is made known through the system properties 'socksProxyHost' and 'socksProxyPort'.
*/
public class SOCKS4Proxy extends Proxy {
	//***********************************************************************
	//  Well known constants
	//***********************************************************************
	/**
	   Property identifying SOCKS-proxy host name.
	*/
	public static final String socksServerProp = "socksProxyHost";

	/**
	   Property identifying SOCKS-proxy port.
	*/
	public static final String socksPortProp = "socksProxyPort";

	//***********************************************************************
	//  Constructor
	//***********************************************************************
	/**
	   Creates a SOCKS proxy instance and sets it as the system SOCKS proxy.

	   @param host Host name of the SOCKS proxy.
	   @param port Port number the proxy is listening to.

	   @throws UnknownHostException Host name couldn't be resolved into an IP address.
	*/
	public SOCKS4Proxy(String host, int port) throws UnknownHostException {
		// The public constructor writes socksProxyHost and socksProxyPort into the system
		// properties. Java's default sockets read these properties, so this affects the whole JVM.
		super(host, port);

		// set the base properties to be used by certain HTTP functions
		java.util.Properties props= System.getProperties();
		props.setProperty(socksServerProp, host);
		props.setProperty(socksPortProp, Integer.toString(port));
	}

	/**
	   Creates a new instance (used internally).

	   Doesn't set the default SOCKS proxy
	*/
	SOCKS4Proxy(String host, int port, int dummyVar) throws UnknownHostException {
		// dummyVar only selects this overload, which leaves the system properties untouched.
		super(host, port);
	}

	//***********************************************************************
	//  Non-modifying functionality
	//***********************************************************************
	/**
	   New default SOCKS Proxy (if new setting) is initialized.
	 */
	protected static Proxy gatherDefaultProxyInfo() {
		String host = System.getProperty(socksServerProp);
		if (host == null) {
	        return null;// no secific SOCKS proxy used
	    }
		try {
	        // Uses the non-publishing constructor, so reading existing settings doesn't rewrite
	        // them. The connect methods of this class do nothing.
	        return new SOCKS4Proxy(host, Proxy.parsePortNumber(System.getProperty(socksPortProp)), 0);
		}
		catch (Exception e) {// caller falls back to other proxy settings
			System.out.println("? Gathering SOCKS4 info failed. Ignore all SOCKS4 setting.");
			String msg = e.getMessage();
			System.out.println("? " + e.getClass().getName() + ((msg == null) ? "" : (" - " + msg)));
			
	        return null;
		}
	}

	/**
	   Does nothing for a SOCKS version 4 proxy.

	   @param s Socket to connect.

	   @param address IP address of remote server.

	   @param port Port number on remote server.
	*/
	@Override
	protected void connect(Socket s, InetAddress address, int port) throws IOException {
	}

	/**
	   Does nothing for a SOCKS version 4 proxy.

	   @param s Socket to connect.

	   @param host host-name of remote server.

	   @param port Port number on remote server.
	*/
	@Override
	protected void connect(Socket s, String host, int port) throws IOException {
	}
}
