/*
 * Exercises the shared helpers: the chunked byte buffer across a chunk border, the stream readers
 * used on HTTP replies, and the URL-style encode/decode pair.
 */
package com.tibco.share.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.jupiter.api.Test;

class HelpersTest {
	@Test
	void byteBufferAcrossChunks() throws IOException {
		// READ_BUFFER_SIZE + 1 bytes plus the byte appended first span the first chunk and spill
		// into the next; the sizes asserted below assume a chunk of 4096.
		byte[] data = new byte[ByteBuffer.READ_BUFFER_SIZE + 1];
		for (int i = 0; i < data.length; ++i)
			data[i] = (byte)i;
		ByteBuffer buffer = new ByteBuffer();
		buffer.append((byte)9);
		buffer.append(data, data.length);// crosses the end of the first chunk
		assertEquals(4098, buffer.size());
		assertEquals(data[4095], buffer.byteAt(4096));
		assertEquals(data[4096], buffer.byteAt(4097));

		// Bytes come back last in, first out; three removals take the size from 4098 to 4095.
		assertEquals(data[4096], buffer.removeAtEnd());
		assertEquals(data[4095], buffer.removeAtEnd());
		assertEquals(data[4094], buffer.removeAtEnd());// from the full first chunk
		// The prefix 7 goes before the contents, hence 1 + 4095 = 4096 bytes, with the initial 9
		// at index 1 and data[4093] last.
		byte[] all = buffer.getBytes(new byte[] {7});
		assertEquals(4096, all.length);
		assertEquals(7, all[0]);
		assertEquals(9, all[1]);
		assertEquals(data[4093], all[4095]);

		assertArrayEquals(data, ByteBuffer.getBytesFromStream(new ByteArrayInputStream(data)));
	}

	@Test
	void readingFromStreams() throws IOException {
		InputStream in = new ByteArrayInputStream(
			"HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nbodyline\nrest".getBytes());
		// The header comes back without its final CRLF and blank line, leaving the stream at the
		// body.
		String header = new String(HttpUtilities.readUntilBlankLine(in));
		assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 4", header);
		assertEquals(4, HttpUtilities.getContentLength(header));
		assertEquals(-1, HttpUtilities.getContentLength("HTTP/1.0 200 OK"));
		assertEquals("body", new String(HttpUtilities.readUntilLength(in, 4)));
		assertEquals("line", new String(HttpUtilities.readUntilCRLF(in)));
		// Asking for more bytes than remain before end of stream throws rather than returning a
		// short array.
		assertThrows(IOException.class, () -> HttpUtilities.readUntilLength(in, 10));// only "rest" is left
	}

	@Test
	void encodeAndDecode() {
		// '+' becomes %2B and a space becomes '+', so decode must read '+' as a space and %2B as a
		// literal plus.
		assertEquals("%2B1+2", HttpUtilities.encode("+1 2"));
		assertEquals("+1 2", HttpUtilities.decode(HttpUtilities.encode("+1 2")));
		assertEquals("+1 2A", HttpUtilities.decode("%2B1+2%41"));
		assertEquals("a b c", HttpUtilities.decode("a%20b%20c"));
	}
}
