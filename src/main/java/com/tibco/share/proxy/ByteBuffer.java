package com.tibco.share.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
   A facility for managing a growing array of bytes.

   Bytes can be appended  and removed at the end of the buffer and retrieved at any position.

*/
public class ByteBuffer {
	//***********************************************************************
	//  Well known constants
	//***********************************************************************

	/**
	   size of chunks of bytes
	*/
	public static final int READ_BUFFER_SIZE = 4096;

	//***********************************************************************
	//  Instance variables
	//***********************************************************************
	/**
	   Full chunks of bytes
	*/
	Vector chunks;

	/**
	   Buffer currently handling incoming bytes
	*/
	byte[] currentChunk;

	/**
	   Amount of bytes stored in current buffer
	*/
	int currentLength;

	//***********************************************************************
	//  Constructor
	//***********************************************************************
	/**
	   Constructor.
	*/
	public ByteBuffer() {
		// The buffer starts with no chunk at all; the first append allocates one.
		clear();
	}

	//***********************************************************************
	//  Modifying-functionality
	//***********************************************************************
	/**
	   Removes all the bytes stored in this buffer.
	*/
	public void clear() {
		chunks = null;
		currentChunk = null;
		currentLength = 0;
	}

	/**
	   Ensure that a chunk/buffer is available to append bytes.
	*/
	private void ensureWritableChunk() {
		// Invariant: chunks holds only completely filled arrays of READ_BUFFER_SIZE bytes. The
		// current chunk moves there only when it is full, which lets size() and byteAt() use plain
		// multiplication and division.
		if (currentLength == READ_BUFFER_SIZE) {
			if (chunks == null)
				chunks = new Vector();
			chunks.addElement(currentChunk);
			currentChunk = null;
		}
		// After removeAtEnd() empties the current chunk, that array is reused here rather than
		// reallocated.
		if (currentChunk == null) {
			currentChunk = new byte[READ_BUFFER_SIZE];
			currentLength = 0;
		}
	}

	/**
	   Append a single byte to this buffer.

	   @param ch byte to append
	*/
	public void append(byte ch) {
		ensureWritableChunk();
		currentChunk[currentLength++] = ch;
	}

	/**
	   Appends data to this buffer.

	   @param d byte-array of bytes to be appended.
	   @param l number of bytes in d to append.
	*/
	public void append(byte d[], int l) {
		// Copies in pieces no larger than the free space of the current chunk. For example, 5000
		// bytes into an empty buffer fill one chunk of 4096 and leave 904 bytes in a new current
		// chunk. If l is zero or negative, nothing is appended. l must not exceed d.length.
		for (int inputPos = 0; l > 0;) {
			ensureWritableChunk();
			int moveLen = READ_BUFFER_SIZE - currentLength;
			if (moveLen > l) {// more space available than data to fill in
				moveLen = l;
				l = 0;
			}
			else {// fill current chunk
				l -= moveLen;
			}

			// append next part of data
			for (; moveLen > 0; --moveLen)
				currentChunk[currentLength++] = d[inputPos++];
		}
	}

	/**
	   Removes the last byte in the buffer and returns it.

	   @return the last byte in this buffer or -1 if buffer is empty.
	*/
	public byte removeAtEnd() {
		// (byte)-1 equals a stored 0xFF byte, so callers that must tell the two apart check
		// isEmpty() first.
		if (isEmpty())
			return (byte)-1;// no more data to retrieve

		// Once the current chunk is used up, the last full chunk becomes current again, with all
		// READ_BUFFER_SIZE bytes counted.
		if ((currentChunk == null) || (currentLength < 1)) {
			// fetch the last data chunk
			restoreLastChunk();
		}

		return currentChunk[--currentLength];
	}

	//***********************************************************************
	//  Non-modifying functionality
	//***********************************************************************
	/**
	   Extracts the byte, stored at the indicated position in this buffer.

	   This buffer remains unchanged.

	   @param pos The position in the buffer (0 based) to retrieve the byte from.

	   @return the indicated in this buffer or -1 if buffer is empty or if an out-of-bounds position was specified.
	*/
	public byte byteAt(int pos) {
		// validate params
		if (isEmpty() || ((pos < 0) || (pos >= size())))
			// empty or out-of-bounds index
			return (byte)-1;

		// determine chunk to get byte from
		int chunk = pos / READ_BUFFER_SIZE;

		// get byte from chunk
		byte[] chunkData = null;
		// A chunk index equal to chunks.size() points into the current chunk. For example, pos
		// 5000 gives chunk 1 and offset 904.
		if ((chunks == null) || (chunk >= chunks.size()))
			// specified byte range not in one of the full chunks or
			//  no full chunks available yet
			chunkData = currentChunk;
		else
			// obtain chunk data from list of full chunks
			chunkData = (byte[])chunks.elementAt(chunk);

		return chunkData[pos - (chunk * READ_BUFFER_SIZE)];
	}

	/**
	   Return the number of bytes in this buffer.

	   @return number of bytes in the buffer.
	*/
	public int size() {
		if (isEmpty())
			return 0;

		int c = (chunks == null) ? 0 : chunks.size();
		// For example, 2 full chunks plus 10 bytes in the current chunk give 8202.
		return ((c * READ_BUFFER_SIZE) + currentLength);
	}

	/**
	   Returns TRUE, iff no bytes are appended to this buffer.

	   @return true, if buffer is empty.
	*/
	public boolean isEmpty() {
		if (((chunks == null) || (chunks.size() < 1)) &&
			((currentChunk == null) || (currentLength < 1)))
			// no bytes
			return true;
		else
			// buffer contains some data
			return false;
	}

	/**
	   Restore-from-buffer: Collects the last chunk of bytes into the current buffer.
	*/
	private void restoreLastChunk() {
		if ((chunks == null) || (chunks.size() <= 0))
			// no more buffer available
			return;

		// Full chunks always hold READ_BUFFER_SIZE bytes, so currentLength becomes 4096.
		currentChunk = (byte[])chunks.elementAt(chunks.size() - 1);
		chunks.removeElementAt(chunks.size() - 1);
		currentLength = currentChunk.length;
	}

	/**
	   Returns as byte-array all chars appended so far.

	   @return All bytes appended to this buffer as one byte array.
	*/
	public byte[] getBytes() {
		return getBytes(null);// no leading bytes
	}

	/**
	   Returns all the bytes stored in this buffer as a byte-array.

	   This buffer remains unchanged.

	   @param leadingBytes bytes, that should be set at the beginning of the result. May be NULL.

	   @return All bytes appended to this buffer concatenating all the internal buffers and prepending the specified
	   leading bytes.
	*/
	public byte[] getBytes(byte[] leadingBytes) {
		if (((leadingBytes == null) || (leadingBytes.length == 0)) && isEmpty())
			return new byte[0];

		// This may move the last full chunk back into the current chunk. Contents and size stay
		// the same; only the internal layout changes.
		if ((currentChunk == null) || (currentLength < 1)) {
			// fetch the last data chunk
			restoreLastChunk();
		}

		int skip = (leadingBytes == null) ? 0 : leadingBytes.length;
		byte[] data = new byte[skip + size()];
		int dataIndex = 0;

		// append leading bytes
		for (int preSize = skip, preIndex = 0; preIndex < preSize;)
			data[dataIndex++] = leadingBytes[preIndex++];

		// fill collected data-chunks
		int l = (chunks == null) ? 0 : chunks.size();
		for (int i = 0; i < l; ++i) {
			byte[] chunk = (byte[])chunks.elementAt(i);
			// Every stored chunk is full, so all of its bytes are copied.
			for (int j = 0; j < READ_BUFFER_SIZE; ++j)
				data[dataIndex++] = chunk[j];
		}

		// fill last data block
		for (int i = 0; i < currentLength; ++i)
			data[dataIndex++] = currentChunk[i];

		return data;
	}

	/**
	   Return all the bytes contained in a specified file.

	   @param fileName Path to file to read in form of 'directory'+'/'+'filename'.
	   @return All bytes contained in this file.
	   @throws IOException Failed to read from file
	*/
	public static byte[] getBytesFromFile(String fileName) throws IOException {
		return getBytesFromFile(new File(fileName));
	}

	/**
	   Return all the bytes contained in a specified file.

	   @param file File to read.
	   @return All bytes contained in this file.
	   @throws IOException Failed to read from file
	*/
	public static byte[] getBytesFromFile(File file) throws IOException {
		// read the file into byte array
		long fLength = file.length();
		// File.length() is 0 for a missing file, so such a file yields an empty array instead of
		// an exception.
		if (fLength < 1)
			return new byte[0];
		byte[] data = new byte[(int)fLength];
		InputStream is = new FileInputStream(file);
		try {
			is.read(data);
		}
		catch (IOException ioe) {
			// Rethrown unchanged; the finally block still closes the stream.
			throw ioe;
		}
		finally {
			try {
				// Close failures are swallowed so they can't replace the data or the read
				// exception.
				is.close();
			}
			catch (Exception e) {}
		}

		return data;
	}

	/**
	   Return all the bytes contained in a specified input stream.

	   @param is input stream to read.
	   @return All bytes contained in this input stream.
	   @throws IOException Failed to read from input stream
	*/
	public static byte[] getBytesFromStream(InputStream is) throws IOException {
		try {
			ByteBuffer bb = new ByteBuffer();
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			int readSize = 0;

			// Reads to end of stream. The finally block closes the caller's stream in every case.
			while ((readSize = is.read(buffer)) != -1)
				bb.append(buffer, readSize);

			return bb.getBytes();
		}
		catch (IOException ioe) {
			throw ioe;
		}
		finally {
			try {
				is.close();
			}
			catch (Exception e) {}
		}
	}
}
