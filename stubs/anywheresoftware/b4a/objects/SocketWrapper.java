// Stand-in for B4A's Socket and ServerSocket wrappers on java.net: connecting and accepting run in the
// background and raise <event>_connected(success) and <event>_newconnection(success, socket).
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketWrapper extends AbsObjectWrapper<Socket> {
    private String eventName;

    public void Initialize(String eventName) {
        this.eventName = eventName.toLowerCase(BA.cul);
        setObject(new Socket());
    }

    public void Connect(BA ba, String host, int port, int timeout) {
        Socket socket = getObject();
        new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(host, port), timeout);
                ba.raiseEventFromDifferentThread(this, null, eventName + "_connected", true);
            } catch (IOException e) {
                ba.raiseEventFromDifferentThread(this, e, eventName + "_connected", false);
            }
        }).start();
    }

    public InputStream getInputStream() throws IOException {
        return getObject().getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return getObject().getOutputStream();
    }

    public void Close() throws IOException {
        if (getObject() != null)
            getObject().close();
    }

    public static class ServerSocketWrapper {
        private BA ba;
        private String eventName;
        private ServerSocket server;

        public void Initialize(BA ba, int port, String eventName) throws IOException {
            this.ba = ba;
            this.eventName = eventName.toLowerCase(BA.cul);
            server = new ServerSocket(port);
        }

        /** Accepts one connection in the background. */
        public void Listen() {
            ServerSocket s = server;
            new Thread(() -> {
                SocketWrapper client = new SocketWrapper();
                try {
                    client.setObject(s.accept());
                    ba.raiseEventFromDifferentThread(this, null, eventName + "_newconnection", true, client);
                } catch (IOException e) {
                    if (!s.isClosed())
                        ba.raiseEventFromDifferentThread(this, e, eventName + "_newconnection", false, client);
                }
            }).start();
        }

        public void Close() throws IOException {
            if (server != null)
                server.close();
        }
    }
}
