package com.tibco.share.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URLEncoder;

/**
   Facility class providing functionality to read data-chunks from input stream
   and tools to transform strings from and to HTTP header representation.

   This class is not for applications use.
*/
public final class HttpUtilities {
	//***********************************************************************
	//  Well known constants
	//***********************************************************************
	public static final String CONTENT_LENGTH_LOWER_CASE = "content-length";

	// Server end of line characters
	public static int LF = 0x0a;
	/**
	 * These are ints so they compare directly with InputStream.read() results and with
	 * String.indexOf(int).
	 */
	public static int CR = 0x0d;

	//***********************************************************************
	//  Modifying-functionality
	//***********************************************************************
	/**
	   Read data from input stream up to the first blank line, removing trailing line breaks.

	   @param is Input stream to read.
	   @return Data read from input stream. Empty array, if no data to be read (not even blanks).
	   @throws IOException Failed to read data.
	 */
	public static final byte[] readUntilBlankLine(InputStream is) throws IOException {
		ByteBuffer buffer = new ByteBuffer();

		// read the next line
		boolean prevLE= true;
		int ch = -1;
		while (-1 != (ch = is.read())) {
			buffer.append((byte)ch);
			// CR never changes prevLE, so both "\n\n" and "\r\n\r\n" end the header.
			if (LF == ch) {
				if (prevLE)
					break; // blank line reached
				// mark end of line
				prevLE= true; // next characters may be another line break
			}
			else if (CR != ch)
				prevLE= false;  // element content
		}

		// skip trailing linefeed
		ch = buffer.removeAtEnd();
		// removeAtEnd() returns -1 once the buffer is empty, which ends the trimming. The first
		// byte that isn't a line break is put back.
		while (ch != -1)  {
			if ((ch != LF) && (ch != CR)) {
				buffer.append((byte)ch);
				break;
			}
			ch = buffer.removeAtEnd();
		}

		return buffer.getBytes();
	}

	/**
	   Read next data from input stream.

	   @param is Input stream to read.
	   @param length Number of data bytes to read from input stream
	   @return Data read from input stream. Empty array, if no data to be read (not even blanks).
	   @throws IOException Failed to read data.
	 */
	public static final byte[] readUntilLength(InputStream is, int length) throws IOException {
		if (length < 1) {
			// no data requested
			return new byte[0];
		}

		byte[] readData= new byte[length];

		// read from stream
		int readPos= is.read(readData);
		// read() may return fewer bytes, so reading continues until length bytes arrive or the
		// stream ends. If the first read returns -1, the error message reports -1.
		if ((readPos > -1) && (readPos < length)) {
			// not enough data read
			while (readPos < length) {
				int len= is.read(readData, readPos, length - readPos);
				if (len < 0) {
	                // no more data to be read
	                break;
	            }
				readPos += len;
			}
		}
		if (readPos != length)
			throw new IOException("Input stream ends prematurely, read '" + readPos + "' bytes instead of expected '" + length + "'");

		return readData;
	}

	/**
	   Read data up to one CR or LF character.
	   
	   Does NOT return the delimiter. Read errors are ignored.

	   @param is Input stream to read.
	   @return Data read from input stream. Empty array, if no data to be read.
	 */
	public static final byte[] readUntilCRLF(InputStream is) {
		ByteBuffer buffer = new ByteBuffer();

		// read the next line
		try {
			int ch = -1;
			// The delimiter is consumed and dropped. In a CRLF pair, the LF stays in the stream.
			for (ch = is.read(); (-1 != ch) && (CR != ch) && (LF != ch); ch = is.read())
				buffer.append((byte)ch);
		}
		catch (IOException ie) {
			// failed to read data completely
		}
		
		return buffer.getBytes();
	}

	/**
	   Read data up to the end of data from an input stream.

	   Nothing is read more, using direct read method of input stream instead available method and using buffers.

	   @param is Input stream to read.
	   @return Data read from input stream. Empty array, if no data to be read (not even blanks).
	   @throws SocketException Socket failed before any data was read.
	 */
	public static final byte[] readUntilEnd(InputStream is) throws SocketException {
		ByteBuffer buffer = new ByteBuffer();
		
		try {
			byte[] readData= new byte[ByteBuffer.READ_BUFFER_SIZE];
			int len = 0;
			// Any IOException other than SocketException ends the read quietly and returns what
			// was read so far.
			while ((len = is.read(readData)) != -1) {
				buffer.append(readData, len);
			}
		}
		catch (SocketException se) {
			// read until now means the stream reached the end
			if (buffer.size() == 0) {
				// no more data in buffer
				throw se;
			}
		}
		catch (IOException ie) {
			// failed to read data completely
		}
		
		return buffer.getBytes();
	}

	/**
	   Return the value of the HTTP-Header element 'Content-Length'.

	   @param HttpHeader All HTTP header lines as one string.

	   @return Value of Content-Length header element or '-1' if no Content-Length element could be read.
	 */
	public static final int getContentLength(String HttpHeader) {
		try {
			// put element names to lower case
			HttpHeader = HttpHeader.toLowerCase();

			// get header line with the element 'Content-Length'
			int ix = HttpHeader.indexOf(CONTENT_LENGTH_LOWER_CASE);
			if (ix <= -1) {
				// element not found
				return -1;
			}

			// get rest of header line (Content-Length)
			ix = HttpHeader.indexOf(":", ix);
			// LF is searched first and CR only as a fallback. trim() removes a CR left before the
			// LF.
			int ix2 = HttpHeader.indexOf(LF, ix);
			if (ix2 < 0) {
				ix2 = HttpHeader.indexOf(CR, ix);
				if (ix2 < 0) {
					ix2 = HttpHeader.length();
				}
			}
			String len = HttpHeader.substring(ix + 1, ix2).trim();

			// convert length value
			return Integer.parseInt(len);
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	   Clear an input stream

	   Clearing is done using available method and skipping all available (not read) bytes.

	   All exceptions are ignored

	   @param is Input stream to clear.
	 */
	public static final void clearStream(InputStream is) {
		try {
			// Skips only what available() reports; bytes still in transit stay in the stream.
			int available = is.available();
			if (available > 0)
				is.skip(available);
		}
		catch (IOException ie) {
			// can't do more
		}
	}

	/**
	   The character '+' as encoded for a URL.
	*/
	private static final String encodedPlusSign = URLEncoder.encode("+");

	/**
	   Encode a String for a URL.

	   Encoded string might create bigger strings. Also the character '+' is converted to '%2B'.
	    Substitutes blanks by '+'.

	   @param str String to be appended to a URL.

	   @return Encoded String.
	*/
	public static final String encode(String str) {
		// look for "+" in the string and replace them
		int pos = str.indexOf('+');
		// For example, "a+b c" becomes "a%2Bb+c". Only '+' and ' ' are changed.
		if (pos >= 0) {
			// there are some '+' to be replaced
			int startPos = 0;
			StringBuffer buffer = new StringBuffer(512);// pre-allocate memory for optimised writing
			while (pos >= 0) {
				buffer.append(str.substring(startPos, pos));
				buffer.append(encodedPlusSign);

				// move position
				startPos = pos + 1;// +1 char for '+'
				pos = str.indexOf('+', startPos);
			}

			// add last part of string
			buffer.append(str.substring(startPos));

			// create string
			str = buffer.toString();
		}
		
		return str.replace(' ', '+');// simple conversion
	}

	/**
	   Decode a String from a URL.

	   Substitutes '+' by blanks and decodes '%' hex representations.

	   @param str String appended to a URL.

	   @return Decoded String.
	*/
	public static final String decode(String str) {
		// need to apply '+' -> ' ' transformation ?
		str = str.replace('+', ' ');
		
		// not totally transformed yet -> check hex representations

		// check if something need to be decoded
		int i = str.indexOf('%');
		// '+' is turned into a blank before escapes are decoded, so "%2B" still decodes to '+'.
		if (i < 0) {
			return str;// no more to do
		}

		// start decoding loop
		try {
			StringBuffer decodedURI = new StringBuffer(str.substring(0, i));
			int restPos;
			// Each '%' needs two hex digits, or the partly converted input string is returned. A
			// truncated escape throws and is caught below. For example, "a%41b" gives "aAb".
			do {
				// get hex-chars
				char hexPart = str.charAt(i + 1);
				int ch = 0;
				if (('0' <= hexPart) && ('9' >= hexPart))
					ch = hexPart - '0';
				else if (('A' <= hexPart) && ('F' >= hexPart))
					ch = (hexPart - 'A') + 10;
				else if (('a' <= hexPart) && ('f' >= hexPart))
					ch = (hexPart - 'a') + 10;
				else
					return str;// bad string - can't be decoded

				hexPart = str.charAt(i + 2);
				if (('0' <= hexPart) && ('9' >= hexPart))
					ch = (ch << 4) | (hexPart - '0');
				else if (('A' <= hexPart) && ('F' >= hexPart))
					ch = (ch << 4) | ((hexPart - 'A') + 10);
				else if (('a' <= hexPart) && ('f' >= hexPart))
					ch = (ch << 4) | ((hexPart - 'a') + 10);
				else
					return str;// bad string - can't be decoded

				// append char to buffer
				decodedURI.append((char)ch);

				// handle next '%' encoding
				restPos = i + 3;// move behind the encoded char
				i = str.indexOf('%', restPos);
				if (i > 0)
					decodedURI.append(str.substring(restPos, i));// text up to the next '%'
			} while (i > 0);

			// add the rest of the string to the decoded string
			decodedURI.append(str.substring(restPos));

			return new String(decodedURI);// return as String
		}
		catch (Exception e) {
			// something has gone wrong
		}

		// returned the given string - if error occured
		return str;
	}
}
