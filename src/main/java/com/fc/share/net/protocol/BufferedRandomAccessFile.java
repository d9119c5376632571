/*
 * RandomAccessFile that keeps one in-memory window of at least 2 MB over the file and serves reads
 * and writes from it. position is the caller's logical offset, while filePosition tracks where the
 * underlying file pointer sits. seek() moves the window to a 2 MB-aligned start when the target
 * falls outside it, first writing back modified bytes. Writes at the end of data widen the window
 * up to bufferLimit, so appended bytes stay in memory until flush(), close() or the next window
 * move. getFilePointer() and length() report logical values that include unflushed writes.
 */
package com.fc.share.net.protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class BufferedRandomAccessFile extends RandomAccessFile {
	/*
	* File name
	*/
    private String path;
    // current position in file
    private long position;
    // These are the low and high limits of the data buffer
    private long bufferStart, bufferEnd;
    // This is true if the buffer contents have been
    // modified.
    private boolean bufferDirty;
    // Pointer (offset) to the position in the file
    // corresponding to the buffer's low offset.
    private long filePosition;
    // The file data buffer itself
    private byte buffer[];
    // This is the maximum buffer offset possible.
    private long bufferLimit;
    // This is true if reading past the end of file.
    private boolean endOfFile;

    private boolean written;

    /**
     * mode is passed to RandomAccessFile unchanged. A bufferSize of 2097152 or less, including the
     * 0 used by the shorter constructors, gives the default 2 MB buffer.
     */
    public BufferedRandomAccessFile(String name, String mode,
                                    int bufferSize) throws FileNotFoundException {
        super(name, mode);
        path = name;

        initBuffer(bufferSize);
    }

    public BufferedRandomAccessFile(String name, String mode)
            throws FileNotFoundException {
        this(name, mode, 0);
    }

    public BufferedRandomAccessFile(File file, String mode, int bufferSize)
            throws FileNotFoundException {
        super(file, mode);
        path = file.getAbsolutePath();

        initBuffer(bufferSize);
    }

    public BufferedRandomAccessFile(File file, String mode)
            throws FileNotFoundException {
        this(file, mode, 0);
    }

    /**
     * Copies as much of b as fits between position and bufferEnd and returns that count; write()
     * loops until every byte is copied. At end of file it first widens bufferEnd to bufferLimit,
     * so on an empty file 10 bytes land at offsets 0-9 of a window ending at 2097152.
     */
    private int writeChunk(byte[] b, int off, int len) throws IOException {
        if (position >= bufferEnd) {
            if (endOfFile && (bufferEnd < bufferLimit)) {
                bufferEnd = bufferLimit;
            } else {
                seek(position);
                if (position == bufferEnd) {
                    bufferEnd = bufferLimit;
                }
            }
        }
        int bytesToWrite = Math.min(len, (int) (bufferEnd - position));
        int bp = (int) (position - bufferStart);
        System.arraycopy(b, off, buffer, bp, bytesToWrite);
        position += bytesToWrite;
        return bytesToWrite;
    }

    private void initBuffer(int bufferSize) {
        bufferDirty = false;
        filePosition = 0;
        position = 0;
        bufferStart = 0;
        // re-set for each instantiation, at least 2MB
        buffer = (bufferSize > 2097152) ? new byte[bufferSize] : new byte[2097152];
        bufferLimit = 2097152;
        endOfFile = false;
        // bufferEnd starts at 0, so the first read or write calls seek(0), which loads the first
        // window.
        bufferEnd = 0;
    }

    /**
     * Writes buffer bytes from bufferStart up to position, not up to bufferEnd, so the modified
     * range is taken to end at position.
     */
    private void flushBuffer() throws IOException {
        if (bufferDirty) {
            if (filePosition != bufferStart) {
                super.seek(bufferStart);
            }
            int bytesToWrite = (int) (position - bufferStart);
            super.write(buffer, 0, bytesToWrite);
            filePosition = position;
            bufferDirty = false;
        }
    }

    /**
     * Reads from the file until the buffer is full or the file ends. A short fill sets endOfFile
     * and fills the unused tail with 0xFF, and filePosition advances by the bytes read.
     */
    private int fillBuffer() throws IOException {
        int cnt = 0;
        int rem = buffer.length;
        while (rem > 0) {
            int n = super.read(buffer, cnt, rem);
            if (n < 0) {

                break;
            }
            cnt += n;
            rem -= n;
        }
        endOfFile = cnt < buffer.length;
        if (endOfFile) {
            Arrays.fill(buffer, cnt, buffer.length, (byte) 0xFF);
        }
        filePosition += cnt;
        return cnt;
    }

    public void flush() throws IOException {
        flushBuffer();
    }

    @Override
    public void close() throws IOException {
        // The buffer is dropped and the file closed even when the final flush throws.
        try {
            flush();
        } finally {
            buffer = null;
            super.close();
        }
    }

    @Override
    public long getFilePointer() {
        return position;
    }

    @Override
    public long length() throws IOException {
        // Unflushed writes can lie past the end of the underlying file, so the logical position is
        // counted too.
        return Math.max(position, super.length());
    }

    @Override
    public int read() throws IOException {
        // Past the window, this returns -1 at end of file; otherwise seek(position) reloads the
        // window there, and if the window still ends at that spot no data remains.
        if (position >= bufferEnd) {
            if (endOfFile) {
                return -1;
            } else {
                seek(position);
                if (position == bufferEnd) {
                    return -1;
                }
            }
        }
        int bp = (int) (position - bufferStart);
        int value = buffer[bp] & 0xFF;

        position++;
        return value;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (position >= bufferEnd) {
            if (endOfFile) {
                return -1;
            } else {
                seek(position);
                if (position == bufferEnd) {
                    return -1;
                }
            }
        }
        // Copies at most up to the window end, so it can return fewer than len bytes even when the
        // file holds more.
        int bytesToCopy = ((int) (bufferEnd - position) < len) ? (int) (bufferEnd - position)
                : len;
        int bp = (int) (position - bufferStart);

        System.arraycopy(buffer, bp, b, off, bytesToCopy);
        position += bytesToCopy;

        return bytesToCopy;
    }

    @Override
    public void seek(long newPos) throws IOException {
        if ((newPos >= bufferEnd) || (newPos < bufferStart)) {
            flushBuffer();
            // Masking the low 21 bits rounds down to a multiple of 2097152; for example, 5000000
            // becomes 4194304.
            bufferStart = newPos & ~0x1fffffL; // start at 2MB
            // boundary
            bufferLimit = bufferStart + buffer.length;

            // The underlying seek is skipped when the file pointer already sits at the window
            // start.
            if (filePosition != bufferStart) {
                super.seek(bufferStart);
                filePosition = bufferStart;
            }
            int n = fillBuffer();
            bufferEnd = bufferStart + n;

        } else if (newPos < position) {
            // Moving back inside the window flushes first, because flushBuffer() writes only up to
            // the current position.
            flushBuffer();
        }
        position = newPos;
    }

    @Override
    public void write(int b) throws IOException {

        if (position >= bufferEnd) {
            // Appending one byte at the end of data grows the window by one instead of reloading
            // it.
            if (endOfFile && (bufferEnd < bufferLimit)) {
                bufferEnd++;
            } else {
                seek(position); // fills buffer, updates position
                if (position == bufferEnd) {
                    bufferEnd++;
                }
            }
        }
        // Writing a byte at bufferEnd is
        // really writing a byte within the buffer.
        int bp = (int) (position - bufferStart);
        buffer[bp] = (byte) b;

        position++;
        bufferDirty = true;
        written = true;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        while (len > 0) {
            int n = writeChunk(b, off, len);
            off += n;
            len -= n;
            bufferDirty = true;
            written = true;
        }
    }
}
