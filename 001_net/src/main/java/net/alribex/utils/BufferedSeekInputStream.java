package net.alribex.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Seekable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seekable InputStream with a userspace buffer
 * to avoid having to seek the HDFS cluster which is 
 * very cumbersome if used intensively
 *
 */
public class BufferedSeekInputStream extends InputStream implements Seekable {
	
	private static final Logger LOG = LoggerFactory.getLogger(BufferedSeekInputStream.class);

	/** Input stream to actually read from */
	private final FSDataInputStream is;
	
	/** Seekable buffer size */
	private final int seekBufferSize;
	/** Amount of room to leave in the buffer when moving the cursors */
	private final int copyHeadRoom;
	/** Total size of buffer: seekBufferSize + copyHeadRoom */
	private final int bufferSize;
	/** buffer */
	private final byte[] buffer;
	/** Byte Array for internal use */
	private final byte[] oneByte;


	/** Pointer to current buffer position */
	private int bufferPos;
	/** Pointer to current write position in buffer (next free byte) */
	private int writePos;
	/** Current position in the input stream */
	private long inputStreamPos;

	/**
	 * Constructor
	 * @param in -- initialized DataInputStream to wrap
	 * @param seekBufferSize -- size of seekable buffer
	 * @param copyHeadRoom -- room to leave in the buffer when shifting its content
	 * @throws IOException 
	 */
	public BufferedSeekInputStream( FSDataInputStream in, int seekBufferSize, int copyHeadRoom ) throws IOException {
		is = in;
		this.seekBufferSize = seekBufferSize;
		this.copyHeadRoom = copyHeadRoom;
		bufferSize = seekBufferSize + copyHeadRoom;
		buffer = new byte[bufferSize];
		oneByte = new byte[1];
		bufferPos = 0;
		writePos = 0;
		inputStreamPos = in.getPos();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException();
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;

		//check if current buffer can serve request
		if (writePos - bufferPos < len) {
			//request more
			len = Math.min(len, seekBufferSize); //maximum allowed amount to read
			// Bytes already buffered past bufferPos are served first, so only the shortfall is
			// requested from the underlying stream.
			int bytesAlreadyRead = writePos - bufferPos;
			int bytesToRead = Math.max(0, len - bytesAlreadyRead);

			//if needed move old data from back of buffer and leave room of copyHeadRoom
			if ((bufferSize - writePos < bytesToRead )) {
				int bytesBuffered = writePos;
				int spaceRequired = bytesToRead + copyHeadRoom;
				int spaceAvailable = bufferSize - bytesBuffered;
				int bytesToRemove = Math.max(0, spaceRequired - spaceAvailable);

				// Never drop bytes the caller has not consumed yet; at least bytesAlreadyRead stay
				// in the buffer.
				int bytesToKeep = Math.max(bufferSize - bytesToRemove, bytesAlreadyRead);
				int numBytesToShift = bufferSize - bytesToKeep;

				// Sliding the tail to the front keeps the most recent bytes, which remain
				// reachable by a buffered backward seek.
				System.arraycopy(buffer, numBytesToShift, buffer, 0, bufferSize-numBytesToShift);
				
				//update buffer and copy pointer
				bufferPos -= numBytesToShift;
				writePos -= numBytesToShift;
			}
			// The logical position plus the unread buffered bytes must equal the underlying stream
			// position; if it does not, buffer and stream are out of step.
			if (inputStreamPos + (writePos - bufferPos) != is.getPos())
				throw new RuntimeException("Error" + inputStreamPos + "::" + is.getPos());

			int bytesRead = is.read(buffer, writePos, bytesToRead);
			// At end of input, bytes already buffered are still returned; -1 is reported only once
			// they are all consumed.
			if (bytesRead == -1) {//EOF reached
				if (writePos - bufferPos == 0)
					//all buffer content consumed by previous consecutive calls
					return -1;
			}else{
				writePos += bytesRead;
			}
			// A short read may return fewer bytes than were asked for, so len becomes what is
			// actually available.
			len = writePos - bufferPos; //the number of bytes transferred to the client (minimum of what has been read and what is wanted)
		}
		System.arraycopy(buffer, bufferPos, b, off, len);
		bufferPos += len;
		inputStreamPos += len;
		return len;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {

		int bytesRead = read(oneByte, 0, 1);
		if (bytesRead == -1)
			return -1;
		return oneByte[0] & 0xFF;
	}
	
	
	@Override
	public void seek(long pos) throws IOException {
		if (pos > inputStreamPos) {
			LOG.debug("Unbuffered forward seek");
			//use original seek
			is.seek(pos);
			//reset buffer start
			bufferPos = 0;
			writePos = 0;
		} else {
			//backward seek
			//check if target is within buffer
			long seekLength = inputStreamPos - pos;
			// bufferPos counts the bytes already consumed that remain in the buffer, so a backward
			// seek of up to bufferPos bytes is served from memory. Example: with bufferPos 500,
			// seeking back 300 sets bufferPos to 200.
			if (seekLength > bufferPos) {//not in buffer
				LOG.debug("Unbuffered backward seek");
				//original seek backwards
				is.seek(pos);
				bufferPos = 0;
				writePos = 0;
			} else {//within buffer
				LOG.debug("Buffered backward seek");
				bufferPos -= seekLength; //update pointer to pos
			}
		}
		// This is updated on every path, so getPos reflects the seek target even when the buffer
		// was kept.
		inputStreamPos = pos; //update overall position

	}

	@Override
	public long getPos() throws IOException {
		return inputStreamPos;
	}

	@Override
	public boolean seekToNewSource(long arg0) throws IOException {
		throw new RuntimeException("Method not supported");
	}

};
