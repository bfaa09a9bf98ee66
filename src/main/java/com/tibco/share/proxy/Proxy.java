package com.tibco.share.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
   The Proxy class represents proxy settings for connecting outside
   firewalls using an intermediate (HTTP or SOCKS) proxy server.

   <h3>Using your system proxy settings</h3>
      If the system properties describe a SOCKS version 4, HTTP or SOCKS version 5 proxy
       (checked in this order), then 'Proxy.getDefaultProxy()' returns an adequate instance.
*/
public abstract class Proxy {
	//***********************************************************************
	//  Well known constants
	//***********************************************************************
	static final boolean debugEnabled = false;
	
	/** Default HTTP proxy port number */
	public static final int HTTP_PROXY_PORT = 8080;

	//***********************************************************************
	//  Class variables
	//***********************************************************************
	/**
	   Configured proxy to be used when defining connection to remote host.
	*/
	private static Proxy defaultProxy = null;

	//***********************************************************************
	//  Instance variables
	//***********************************************************************
	/**
	   The remote host name to use as a proxy.
	*/
	private String host;

	/**
	   The remote address to use as a proxy.
	*/
	private InetAddress address;

	/**
	   The port number that the proxy server is listening to.
	*/
	private int port;

	//***********************************************************************
	//  Constructor
	//***********************************************************************
	/**
	   Creates a Proxy instance.

	   @param host Host name of the proxy.
	   @param port Port number the proxy is listening to.

	   @throws UnknownHostException Host name couldn't be resolved into an IP address.
	*/
	protected Proxy(String host, int port) throws UnknownHostException {
		// The host name is resolved at construction time, so UnknownHostException surfaces here.
		this.host = host;
		this.address = InetAddress.getByName(host);
		this.port = port;
	}

	/**
	   Creates a Proxy instance.

	   @param address Address of the proxy.
	   @param port Port number the proxy is listening to.
	*/
	protected Proxy(InetAddress address, int port) throws UnknownHostException {
		// getHostName() may trigger a reverse name lookup.
		this.host = address.getHostName();
		this.address = address;
		this.port = port;
	}

	//***********************************************************************
	//  Non-modifying functionality
	//***********************************************************************
	/**
	   Returns the host name of the host this proxy points to.

	   @return The host name of this proxy, if specified.
	*/
	public String getHost() {
		return host;
	}

	/**
	   Returns the InetAddress of the host this proxy points to.

	   @return The address of the host to which the proxy is pointing.
	*/
	public InetAddress getAddress() {
		return address;
	}

	/**
	   Returns the port this proxy points to.

	   @return The port number this proxy designates.
	*/
	public int getPort() {
		return port;
	}

	/**
	   Returns the
	    standard system proxy (set as a Java property)
	    to be used every time an instance of 'Proxy' is required, if any is available.

	   If standard system proxies ("socksProxy" or "httpProxy") are defined, then the return value is the
		adequate instance of 'Proxy'. If no system proxy has been defined yet, 'null' will be returned.
		In this case, the return value of this method <b>won't</b> change.

	   @return The default proxy if assigned, or NULL if none available.
	*/
	public static Proxy getDefaultProxy() {
		// Set only once, in the static initializer; later changes to the system properties have no
		// effect.
		return defaultProxy;
	}
	
	/**
	   Retrieve default proxy parameter from the current system environment.
	 */
	static {
		// retrieve (new) default proxy from current system parameters
		if (defaultProxy == null)
			defaultProxy = SOCKS4Proxy.gatherDefaultProxyInfo();
		// Order is SOCKS4, then HTTP, then SOCKS5; each is tried only if the earlier ones returned
		// null. Each gatherer returns null on errors, so a bad setting falls through to the next.
		if (defaultProxy == null)
			defaultProxy = HTTPProxy.gatherDefaultProxyInfo();
		if (defaultProxy == null)
			defaultProxy = SOCKS5Proxy.gatherDefaultProxyInfo();
	}

	/**
	   Getting the default proxy of your system.
	 */
	protected static Proxy gatherDefaultProxyInfo() {
		// Static methods are hidden, not overridden. The static initializer therefore calls each
		// subclass version by class name.
		return null;
	}

	//***********************************************************************
	//  Functionality to be implemented by subclasses
	//***********************************************************************
	/**
	   Connect socket to remote server at address and port.
	   
	   @param s Socket to connect.
	   @param address IP address of remote server.
	   @param port Port number on remote server.
	   @throw IOException Error connecting to server or server not running.
	*/
	protected abstract void connect(Socket s, InetAddress address, int port) throws IOException;

	/**
	   Connect socket to remote server at host and port.
	   
	   @param s Socket to connect.
	   @param host host-name of remote server.
	   @param port Port number on remote server.
	   @throw IOException Error connecting to server or server not running.
	*/
	protected abstract void connect(Socket s, String host, int port) throws IOException;

	//***********************************************************************
	//  Convenience methods
	//***********************************************************************
	/**
	   Return integer port-number specified. Returns the default proxy port if the specified port can't be resolved.

	   @return Valid port-number.
	*/
	public static int parsePortNumber(String sPort) {
		// A null, non-numeric or negative value gives 8080, e.g. "abc" or "-5". "0" and values
		// above 65535 are returned unchanged.
		int port= -1;

		try {
			port= Integer.parseInt(sPort);
		}
		catch (Exception e) {
			// could not resolve port value
		}

		if (port < 0)
			return HTTP_PROXY_PORT;// set default for the current proxy

		return port;
	}
}
