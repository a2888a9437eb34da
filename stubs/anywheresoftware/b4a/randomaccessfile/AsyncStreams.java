// Stand-in for B4A's AsyncStreams (RandomAccessFile library), written from this project's calls.
// A background thread reads and raises, on the main thread, <prefix>_newdata(bytes),
// <prefix>_newstream(folder, name), <prefix>_error (with the last exception set) and
// <prefix>_terminated (the other side closed). Writes go out in order on a writer thread.
//
// Wire format of prefix mode: each message is a 4-byte length, big-endian or little-endian as
// chosen, followed by that many bytes. A length of -1 announces a stream: another 4-byte length
// follows, then that many bytes, which are saved under a new name in StreamFolder.
package anywheresoftware.b4a.randomaccessfile;

import anywheresoftware.b4a.BA;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncStreams {
    public String StreamFolder = "";
    private BA ba;
    private String prefix;
    private InputStream in;
    private OutputStream out;
    private boolean prefixMode;
    private ByteOrder order;
    private volatile Thread reader;
    private ExecutorService writer;
    private volatile long streamReceived, streamTotal;

    public void Initialize(BA ba, InputStream in, OutputStream out, String eventPrefix) {
        start(ba, in, out, eventPrefix, false, true);
    }

    public void InitializePrefix(BA ba, InputStream in, boolean bigEndian, OutputStream out, String eventPrefix) {
        start(ba, in, out, eventPrefix, true, bigEndian);
    }

    private void start(BA ba, InputStream in, OutputStream out, String eventPrefix, boolean prefixMode,
            boolean bigEndian) {
        stopReader();
        this.ba = ba;
        this.in = in;
        this.out = out;
        this.prefix = eventPrefix.toLowerCase(BA.cul);
        this.prefixMode = prefixMode;
        this.order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        writer = Executors.newSingleThreadExecutor();
        reader = new Thread(this::read);
        reader.start();
    }

    private void read() {
        Thread me = Thread.currentThread();
        try {
            DataInputStream din = new DataInputStream(in);
            byte[] buffer = new byte[8192];
            while (reader == me) {
                if (!prefixMode) {
                    int n = in.read(buffer);
                    if (n < 0)
                        throw new EOFException();
                    raise(me, null, "_newdata", Arrays.copyOf(buffer, n));
                    continue;
                }
                int length = readInt(din);
                if (length != -1) {
                    byte[] data = new byte[length];
                    din.readFully(data);
                    raise(me, null, "_newdata", data);
                    continue;
                }
                streamTotal = readInt(din);
                streamReceived = 0;
                java.io.File f = java.io.File.createTempFile("stream", null, new java.io.File(StreamFolder));
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    while (streamReceived < streamTotal) {
                        int n = din.read(buffer, 0, (int) Math.min(buffer.length, streamTotal - streamReceived));
                        if (n < 0)
                            throw new EOFException();
                        fos.write(buffer, 0, n);
                        streamReceived += n;
                    }
                }
                raise(me, null, "_newstream", f.getParent(), f.getName());
            }
        } catch (EOFException e) {
            raise(me, null, "_terminated");
        } catch (InterruptedIOException e) {
            // stopped by Close or a new Initialize
        } catch (IOException e) {
            raise(me, e, "_error");
        }
    }

    private int readInt(DataInputStream din) throws IOException {
        byte[] b = new byte[4];
        din.readFully(b);
        return ByteBuffer.wrap(b).order(order).getInt();
    }

    private void raise(Thread me, Exception error, String event, Object... params) {
        if (reader == me)
            ba.raiseEventFromDifferentThread(this, error, prefix + event, params);
    }

    /**
     * B4A's AsyncStreams.Write returns false when its write queue is full; here it returns nothing
     * and the single writer thread's queue has no limit.
     */
    public void Write(byte[] data) {
        byte[] frame = prefixMode
                ? ByteBuffer.allocate(4 + data.length).order(order).putInt(data.length).put(data).array() : data;
        writer.execute(() -> {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                ba.raiseEventFromDifferentThread(this, e, prefix + "_error");
            }
        });
    }

    public long getStreamReceived() {
        return streamReceived;
    }

    public long getStreamTotal() {
        return streamTotal;
    }

    private void stopReader() {
        Thread r = reader;
        reader = null;
        if (r != null)
            r.interrupt();
        if (writer != null)
            writer.shutdown();
    }

    public void Close() throws IOException {
        stopReader();
        if (in != null)
            in.close();
        if (out != null)
            out.close();
    }
}
