package com.tibco.share.proxy;

/**
<p>
Abstract base class for all ProxyAuthorization implementations.
*/
public abstract class ProxyAuthorizationBase implements ProxyAuthorization {
	/**
	 * A plain holder. The constructor and setters store values without validation, and null values
	 * come back unchanged from the getters.
	 */
	private String host;
	private int port;
	private String username;
	private String password;
	private boolean encrypted;

	/**
	Constructs a ProxyAuthorizationBase instance.
	@param pHost The host name or IP address of the proxy server
	@param pPort The port number of the proxy server
	@param pUserId The identification string required when dealing with credential based authentication
	@param pPassword The personal information or secret associated with the user identification 
	@param pPwdIsEncrypted True if the password is crypted. False if the password is in clear text.
	*/
	public ProxyAuthorizationBase(String pHost, int pPort, String pUserId, String pPassword, boolean pPwdIsEncrypted) {
		this.host = pHost;
		this.port = pPort;
		this.username = pUserId;
		this.password = pPassword;
		this.encrypted = pPwdIsEncrypted;
	}

	/**
	{@inheritDoc}
	*/
	@Override
	public String getHost() {
		return host;
	}
	
	/**
	Sets the host the ProxyAuthorization instance points to.
	@param host The new host for this ProxyAuthorization instance.
	*/
	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	{@inheritDoc}
	*/
	@Override
	public int getPort() {
		return port;
	}
	
	/**
	Sets the port this ProxyAuthorization instance points to.
	@param port The new port number for this ProxyAuthorization instance.
	*/
	public void setPort(int port) {
		// The port is not range-checked.
		this.port = port;
	}
	
	/**
	{@inheritDoc}
	*/
	@Override
	public String getUsername() {
		return username;
	}
	
	/**
	Sets the username for this ProxyAuthorization instance.
	@param username The new username for this ProxyAuthorization instance.
	*/
	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	{@inheritDoc}
	*/
	@Override
	public String getPassword() {
		return password;
	}
	
	/**
	Sets the password for this ProxyAuthorization instance.
	@param password The new password for this ProxyAuthorization instance.
	*/
	public void setPassword(String password) {
		// This doesn't touch the encrypted flag; setEncrypted() must be kept consistent with the
		// password form.
		this.password = password;
	}
	
	/**
	{@inheritDoc}
	*/
	@Override
	public boolean isEncrypted() {
		return encrypted;
	}
	
	/**
	Sets whether or not the password is encrypted.
	@param encrypted True if the password is encrypted; false for clear text.
	*/
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
