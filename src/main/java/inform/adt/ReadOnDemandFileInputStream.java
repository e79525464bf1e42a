/*
 * Serves a file as an InputStream from memory: a file of at most MAX_BUFFER_SIZE bytes is loaded
 * whole on first access. A larger one is read through a window of BUFFER_SIZE bytes, which is
 * reloaded by reopening the file and skipping to the offset whenever the position leaves it. Reads
 * go through fill, which calls checkOpened and then length. length clamps position to the current
 * file length into actualPosition, the offset that reads and skip use. After close, calls that
 * reach checkOpened throw IOException.
 */
package inform.adt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadOnDemandFileInputStream extends InputStream {
    public static final int BUFFER_SIZE = 1048576;
    public static final int MAX_BUFFER_SIZE = 4194304;
    private File file;
    private final String mountPoint;

    /**
     * Only the mount point is checked: a null or empty one throws InformException, and it is kept
     * for the closed-stream message; file is stored as given and opened only on the first fill.
     */
    @SuppressWarnings ("ConstantConditions")
    public ReadOnDemandFileInputStream(String mountPoint, File file) {
        if (Strings.isVoid(mountPoint)) {
            throw new InformException("Не задано имя файла");
        }
        this.file = file;
        this.mountPoint = mountPoint;
    }

    @Override
    public int read() throws IOException {
        fill();
        // Offset of the position inside the buffer; when it equals bufferSize the position is at
        // end of file and -1 is returned.
        int bufferOffset = (int) (actualPosition - bufferPosition);
        int readSize = bufferSize - bufferOffset;
        if (readSize <= 0) {
            return -1;
        }
        position += 1;
        return buffer[bufferOffset] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        fill();
        int bufferOffset = (int) (actualPosition - bufferPosition);
        int readSize = bufferSize - bufferOffset;
        // Copies only up to the end of the current buffer, so a request crossing the window edge
        // returns fewer than len bytes and the next call loads the following window.
        if (readSize > len) {
            readSize = len;
        }
        if (readSize <= 0) {
            return -1;
        }
        position += readSize;
        System.arraycopy(buffer, bufferOffset, b, off, readSize);
        return readSize;
    }

    /**
     * Negative n skips nothing and n past the end stops at the file length, e.g. length 100,
     * position 90, n 50 moves to 100 and returns 10.
     */
    @Override
    public long skip(long n) throws IOException {
        checkOpened();
        long fileLength = length();
        long availableSkip = fileLength - actualPosition;
        if (n < availableSkip) {
            availableSkip = n < 0 ? 0 : n;
        }
        position = actualPosition + availableSkip;
        return availableSkip;
    }

    @Override
    public int available() throws IOException {
        checkOpened();
        long fileLength = length();
        long result = fileLength - actualPosition;
        return result <= Integer.MAX_VALUE ? (int) result : Integer.MAX_VALUE;
    }

    /**
     * Закрывает файл и освобождает буфер.
     */
    @Override
    public void close() throws IOException {
        // Dropping the file reference makes later reads fail in checkOpened; dropping the buffer
        // releases the cached bytes.
        synchronized (closeLock) {
            file = null;
            buffer = null;
        }
    }

    private void checkOpened() throws IOException {
        if (file == null) {
            throw new IOException("Попытка доступа к закрытому файлу " + mountPoint);
        }
    }

    private long length() {
        // Once fully cached, the length comes from the buffer, so later size changes of the file
        // are not seen; in windowed mode the file is asked each time.
        long fileLength = fullyCached ? buffer.length : file.length();
        actualPosition = position < fileLength ? position : fileLength;
        return fileLength;
    }

    private void fill() throws IOException {
        checkOpened();
        long fileLength = length();
        if (buffer == null) {
            // Example: a 10,485,760-byte file read at 5,000,000 gets bufferPosition 5,000,000 and
            // bufferSize min(5,485,760, 1,048,576) = 1,048,576.
            if (fileLength <= MAX_BUFFER_SIZE) {
                buffer = new byte[(int) fileLength];
                bufferPosition = 0;
                bufferSize = buffer.length;
                fullyCached = true;
                try (InputStream inputStream = new FileInputStream(file)) {
                    IO.readFully(inputStream, buffer, 0, buffer.length);
                }
            } else {
                buffer = new byte[BUFFER_SIZE];
                bufferPosition = 0;
                bufferSize = 0;
                bufferPosition = actualPosition;
                bufferSize = Math.min((int) Math.min(fileLength - actualPosition, Integer.MAX_VALUE), buffer.length);
                try (InputStream inputStream = new FileInputStream(file)) {
                    inputStream.skip(bufferPosition);
                    IO.readFully(inputStream, buffer, 0, bufferSize);
                }
            }
            return;
        }
        if (!fullyCached) {
            long bufferEnd = bufferPosition + bufferSize;
            if (bufferEnd > fileLength) {
                bufferEnd = fileLength;
            }
            if (bufferPosition <= actualPosition && actualPosition < bufferEnd) {
                return; // в буфере требуемая позиция
            }
            // Outside the window, reload from the clamped position; at end of file bufferSize
            // becomes 0, no file is opened and reads return -1.
            bufferPosition = actualPosition;
            bufferSize = Math.min((int) Math.min(fileLength - actualPosition, Integer.MAX_VALUE), buffer.length);
            if (bufferSize == 0) {
                return;
            }
            try (InputStream inputStream = new FileInputStream(file)) {
                inputStream.skip(bufferPosition);
                IO.readFully(inputStream, buffer, 0, bufferSize);
            }
        }
    }

    /**
     * Logical position advanced by read and skip; length() stores it clamped to the file length in
     * actualPosition.
     */
    private long position = 0;
    private long actualPosition = 0;
    private byte[] buffer;
    private boolean fullyCached = false;
    /**
     * File offset of buffer[0]; bufferSize counts the valid bytes from there.
     */
    private long bufferPosition = 0;
    private int bufferSize = 0;
    private final Object closeLock = new Object();
}
