package com.tibco.share.proxy;

/**
   Authorization data (host, port and credentials) for an HTTP proxy server.
*/
public class HttpProxyAuthorization extends ProxyAuthorizationBase {
	/**
	 * Adds nothing to the base class; all values are stored as given.
	 */
	public HttpProxyAuthorization(String pHost, int pPort, String pUserId, String pPassword, boolean pPwdIsEncrypted) {
		super(pHost, pPort, pUserId, pPassword, pPwdIsEncrypted);
	}
}
