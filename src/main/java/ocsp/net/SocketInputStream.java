/*
 * Presents a non-blocking SocketChannel as a blocking InputStream. Each read serves bytes already
 * held in a 4 KB array and, only when that is empty, calls fill, which waits on a selector for up
 * to OcspVerifier.getReadTimeout() and copies one channel read into the array. readPos trails
 * writePos through the array, and both go back to 0 only after the array has been consumed to its
 * end. A timeout or an interrupt surfaces as IOException, and end of stream sets eof so that later
 * reads return -1.
 */
package ocsp.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * Blocking InputStream over a non-blocking SocketChannel, using a selector with
 * OcspVerifier.getReadTimeout() as the timeout and a fixed 4K buffer.
 */
public class SocketInputStream extends InputStream {

    private final static int BUFFER_SIZE = 1024 * 4;
    private byte[] buffer = new byte[BUFFER_SIZE];
    private int writePos = 0;
    private int readPos = 0;
    private boolean eof = false;
    private SocketChannel chan;
    private Selector selector;

    /*
     * NIO使用版
     */
    public SocketInputStream(SocketChannel channel) throws IOException {
        this.chan = channel;
        try {
            selector = Selector.open();
            // register rejects a channel still in blocking mode, so the caller must switch it to
            // non-blocking first.
            channel.register(selector, SelectionKey.OP_READ);
        } catch (IOException IoE) {
            Logger.log("Failed to create InputStream.");
            throw new IOException("Failed to create InputStream.");
        }
    }
    
    private void resetBuffer(){
        readPos = 0;
        writePos = 0;
    }

    /**
     * The read methods call this only when nothing is buffered, so readPos equals writePos; one
     * successful channel read ends the wait.
     */
    private void fill() throws IOException {
        // Stop read if no more data.
        if (eof) {
            return;
        }

        // Space is reclaimed only after the array has been read to its end, e.g. after 4000 bytes
        // the next fill can add at most 96.
        if (readPos == BUFFER_SIZE) {
            resetBuffer();
        }

        // Sized to the free tail so the copy below cannot run past the array.
        ByteBuffer bbuf = ByteBuffer.allocate(freeSpace());
        while (true) {
            if (eof) {
                break;
            }
            selector.select(OcspVerifier.getReadTimeout());
            Set<SelectionKey> keys = selector.selectedKeys();
            Iterator<SelectionKey> keyIter = keys.iterator();
            // An empty selected set after select returns is taken as a timeout.
            if (!keyIter.hasNext()) {
                Logger.log("read() failed. Because, timeout.");
                throw new IOException("read() failed. Because, timeout.");
            } else if (Thread.interrupted()) {
                Logger.log("read() failed. Because, interrupted.");
                throw new IOException("read() failed. Because, interrupted.");
            }

            SelectionKey key = keyIter.next();
            keyIter.remove();

            if (!key.isReadable()) {
                continue;
            }

            ((Buffer) bbuf).clear();
            int readed = chan.read(bbuf);
            // A read of 0 bytes waits again, while -1 sets eof and the loop exits with nothing
            // buffered.
            if (readed > 0) {
                System.arraycopy(bbuf.array(), 0, this.buffer, writePos, readed);
                writePos += readed;
                break;
            } else if (-1 == readed) {
                eof = true;
            }
        }
    }

    int freeSpace() {
        return BUFFER_SIZE - writePos;
    }

    @Override
    public void close() throws IOException {
        Logger.log("Close to InputStream.");
        super.close();
        if (selector != null) {
        	selector.close();
        }
    }

    /**
     * Bytes written but not yet read, clamped at 0.
     */
    int bufferedCount() {
        int size = writePos - readPos;
        if (size <= 0) {
            return 0;
        } else {
            return writePos - readPos;
        }
    }

    @Override
    public int read() throws IOException {
        int ret;
        if (bufferedCount() > 0) {
            // Masking with 0xFF returns bytes as 0 to 255, keeping -1 free for end of stream.
            ret = buffer[readPos++] & 0xFF;
        } else {
            fill();
            
            if (bufferedCount() == 0) {
                return eof ? -1 : 0;
            } else {
                return buffer[readPos++] & 0xFF;
            }
        }
        return ret;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int readed;
        if (bufferedCount() > 0) {
            readed = Math.min(bufferedCount(), b.length);
            System.arraycopy(buffer, readPos, b, 0, readed);
        } else {
            fill();

            if (bufferedCount() == 0) {
                return eof ? -1 : 0;
            } else {
                readed = Math.min(bufferedCount(), b.length);
                System.arraycopy(buffer, readPos, b, 0, readed);
            }
        }

        readPos += readed;
        return readed;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int readed;
        if (bufferedCount() > 0) {
            readed = Math.min(bufferedCount(), len);
            System.arraycopy(buffer, readPos, b, off, readed);
        } else {
            fill();

            if (bufferedCount() == 0) {
                return eof ? -1 : 0;
            } else {
                readed = Math.min(bufferedCount(), len);
                System.arraycopy(buffer, readPos, b, off, readed);
            }
        }

        readPos += readed;
        return readed;
    }
}
