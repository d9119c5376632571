package com.dorsarex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class BufferedRandomAccessFile extends RandomAccessFile {

	private String path;
	private long fileOffset;
	private long pointer;
	private long bufferStart; 
	private long bufferEnd; 
	private long bufferLimit; 
	private byte[] buffer; 
	private boolean modified; 
	private boolean bufferDirty; 
	private boolean eof; 
	
	public BufferedRandomAccessFile(String filename, String mode)
			throws FileNotFoundException {
		this(filename, mode, 0);
	}

	public BufferedRandomAccessFile(String filename, String mode, int bufferSize)
			throws FileNotFoundException {
		super(filename, mode);
		this.path = filename;
		this.initBuffer(bufferSize);
	}

	private void initBuffer(int bufferSize) {
		this.pointer = this.bufferStart = this.bufferEnd = this.fileOffset = 0L;
		this.bufferDirty = this.eof = false;
		if (bufferSize > 64*1024)
			this.buffer = new byte[bufferSize];
		else
			this.buffer = new byte[64*1024];
		this.bufferLimit = 64*1024;
	}

	private void flushBuffer() throws IOException {
		if (this.bufferDirty) {
			if (this.fileOffset != this.bufferStart) {
				super.seek(this.bufferStart);
			}
			int len = (int) (pointer-bufferStart);
			super.write(this.buffer, 0, len);
			this.fileOffset = this.pointer;
			this.bufferDirty = false;
		}
	}

	private int fillBuffer() throws IOException {
		int totalRead = 0;
		int toRead = this.buffer.length;
		while (toRead > 0) {
			int read = super.read(this.buffer, totalRead, toRead);
			if (read < 0)
				break;
			totalRead += read;
			toRead -= read;
		}
		if (totalRead >= 0) {
			this.eof = totalRead < this.buffer.length;
			if (this.eof) {
				Arrays.fill(this.buffer, totalRead, this.buffer.length, (byte) -1);
			}
		}
		this.fileOffset += totalRead;
		return totalRead;
	}

	public void flush() throws IOException {
		flushBuffer();
	}

	public void close() throws IOException {
		try {
			flush();
		} finally {
			this.buffer = null;
			super.close();
		}
	}

	public long getFilePointer() {
		return this.pointer;
	}

	public long length() throws IOException {
		return Math.max(this.pointer, super.length());
	}

	public int read() throws IOException {
		if (this.pointer >= this.bufferEnd) {
			if (this.eof)
				return -1;
			seek(this.pointer);
			if (this.pointer == this.bufferEnd) {
				return -1;
			}
		}
		int ret = this.buffer[((int) (this.pointer - this.bufferStart))] & 0xFF;
		this.pointer += 1L;
		return ret;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (this.pointer >= this.bufferEnd) {
			if (this.eof) {
				return -1;
			}
			seek(this.pointer);
			if (this.pointer == this.bufferEnd) {
				return -1;
			}
		}
		len = Math.min(len, (int) (this.bufferEnd-pointer));
		int buffOffset = (int) (this.pointer-this.bufferStart);
		System.arraycopy(this.buffer, buffOffset, b, off, len);
		this.pointer += len;
		return len;
	}

	public void seek(long position) throws IOException {
		if ((position >= this.bufferEnd) || (position < this.bufferStart)) {
			flushBuffer();
			this.bufferStart = (position & ~0xFFFFL);
			this.bufferLimit = (this.bufferStart + this.buffer.length);
			if (this.fileOffset != this.bufferStart) {
				super.seek(this.bufferStart);
				this.fileOffset = this.bufferStart;
			}
			int len = fillBuffer();
			this.bufferEnd = (this.bufferStart + len);
		} else if (position < this.pointer) {
			flushBuffer();
		}
		this.pointer = position;
	}

	public void write(int b) throws IOException {
		if (this.pointer >= this.bufferEnd) {
			if ((!this.eof) || (this.bufferEnd >= this.bufferLimit)) {
				seek(this.pointer);
				if (this.pointer == this.bufferEnd) {
					this.bufferEnd += 1L;
				}
			} else {
				this.bufferEnd += 1L;
			}
		}
		this.buffer[((int) (this.pointer-this.bufferStart))] = (byte) b;
		this.pointer += 1L;
		this.modified = (this.bufferDirty = true);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (true) {
			if (len <= 0)
				return;
			int left = writeToBuffer(b, off, len);
			off += left;
			len -= left;
			this.modified = (this.bufferDirty = true);
		}
	}

	private int writeToBuffer(byte[] b, int off, int len) throws IOException {
		if (this.pointer >= this.bufferEnd) {
			if ((!this.eof) || (this.bufferEnd >= this.bufferLimit)) {
				seek(this.pointer);
				if (this.pointer == this.bufferEnd) {
					this.bufferEnd = this.bufferLimit;
				}
			} else {
				this.bufferEnd = this.bufferLimit;
			}
		}
		len = Math.min(len, (int) (this.bufferEnd-this.pointer));
		
		int buffOffset = (int) (this.pointer-this.bufferStart);
		System.arraycopy(b, off, this.buffer, buffOffset, len);
		this.pointer += len;
		return len;
	}
}
