package com.tibco.share.proxy;

/**
<p>
Interface used for authorization on HTTP and SOCKS proxy servers.
*/
public interface ProxyAuthorization {
    /**
     * The value equals this interface's fully qualified name.
     */
    public static final String PROXY_AUTHORIZATION = "com.tibco.share.proxy.ProxyAuthorization";

	
	/**
	Returns the host this ProxyAuthorization instance points to.
	@return The host for this ProxyAuthorization instance.
	*/
	public String getHost();
	
	/**
	Returns the port this ProxyAuthorization instance points to.
	@return The port number for this ProxyAuthorization instance.
	*/
	public int getPort();
	
	/**
	Returns the username for this ProxyAuthorization instance.
	@return The username for this ProxyAuthorization instance.
	*/
	public String getUsername();
	
	/**
	Returns the password for this ProxyAuthorization instance.
	@return The password for this ProxyAuthorization instance.
	*/
	public String getPassword();
	
	/**
	Returns whether or not the password is encrypted.
	@return True if the password is encrypted; otherwise returns false.
	*/
	public boolean isEncrypted();
}
