package com.tibco.share.proxy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
   Decrypts the encrypted proxy passwords given in the proxy settings.

   An encrypted password is the Base64 form of the password (UTF-8) encrypted with AES
    ("AES/ECB/PKCS5Padding") under the key held by this class.
*/
final class ProxyPasswordCipher {
	//***********************************************************************
	//  Well known constants
	//***********************************************************************
	/**
	   AES key (128 bit) the proxy passwords are encrypted with.
	*/
	private static final byte[] KEY = {
		(byte)0x22, (byte)0xEA, (byte)0x3e, (byte)0x19, (byte)0xf3, (byte)0x43, (byte)0xf7, (byte)0x0D,
		(byte)0x68, (byte)0x81, (byte)0x0A, (byte)0x96, (byte)0x0b, (byte)0x87, (byte)0x4F, (byte)0xab};

	//***********************************************************************
	//  Non-modifying functionality
	//***********************************************************************
	/**
	   Decrypts an encrypted password.

	   @param encrypted Base64 text of the encrypted password.
	   @return The clear password.
	   @throws Exception The value couldn't be decrypted.
	*/
	static char[] decrypt(String encrypted) throws Exception {
		// ECB with PKCS5 padding takes no IV, so the Base64 text alone decrypts. The mode must
		// match the one the passwords were encrypted with.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// The MIME decoder skips line breaks and other non-Base64 characters. A length that is not
		// a multiple of 16 bytes, or bad padding, makes doFinal throw.
		byte[] clear = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
		return new String(clear, StandardCharsets.UTF_8).toCharArray();
	}
}
