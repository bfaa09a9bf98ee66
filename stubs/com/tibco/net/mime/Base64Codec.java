// Replacement for the Base64 codec of TIBCO's own mime library, which no registry serves:
//  only the member this library calls, handing the work on to java.util.Base64.
package com.tibco.net.mime;

import java.util.Base64;

/**
   Base64 encoding (replacement of the maker's codec).
*/
public final class Base64Codec {
	/**
	   Encodes bytes in Base64.

	   @param data Bytes to encode.
	   @return The Base64 text of the bytes.
	*/
	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
