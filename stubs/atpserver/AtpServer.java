// Stand-in for the content server, which can't be had. It speaks ATP as the client's atpfunctions
// and encryption modules do. A request is a prefix-mode frame (4-byte little-endian length, then
// "datePrefix>identifier>Base64(3DES-CBC(request))"; key: identifier + datePrefix, first 16
// characters; IV: the date prefix's last 8 characters). The plain request is
// "type>device>version>fileTime>file>p2>p3>user>password>". No file asked: the reply is the first
// line of info.txt in the folder. A file that the folder holds: "FF>name>tag>lastModified" (tag: its
// size), then the file as a stream frame (length -1, the file's length, its bytes). Replies are
// encrypted as requests are. Anything else gets no answer.
// Run: java -cp target/classes atpserver.AtpServer <port> <folder>
package atpserver;

import anywheresoftware.b4a.agraham.encryption.Base64;
import anywheresoftware.b4a.agraham.encryption.CipherWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AtpServer {
    public static void main(String[] args) throws Exception {
        ServerSocket server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ATP stand-in listening on port " + server.getLocalPort() + ", serving " + args[1]);
        Thread.currentThread().join();
    }

    /** Listens on port (0: any free port) and serves each connection from folder. */
    public static ServerSocket start(int port, File folder) throws IOException {
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s, folder)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        return server;
    }

    private static void serve(Socket socket, File folder) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(frame);
                String[] parts = new String(frame, StandardCharsets.UTF_8).split(">", 3);
                String request = crypt(false, parts[0], parts[1], parts[2]);
                String asked = request.split(">", -1)[4];
                String name = new File(asked.replace('\\', '/')).getName();
                File file = new File(folder, name);
                System.out.println("ATP stand-in: request from " + parts[1] + " for '" + asked + "'");
                if (asked.isEmpty()) {
                    send(out, parts, Files.readAllLines(new File(folder, "info.txt").toPath()).get(0));
                } else if (!name.isEmpty() && file.isFile()) {
                    send(out, parts, "FF>" + name + ">" + file.length() + ">" + file.lastModified());
                    byte[] data = Files.readAllBytes(file.toPath());
                    out.writeInt(Integer.reverseBytes(-1));
                    out.writeInt(Integer.reverseBytes(data.length));
                    out.write(data);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            System.out.println("ATP stand-in: " + e);
        }
    }

    private static void send(DataOutputStream out, String[] request, String plain) throws Exception {
        byte[] reply = (request[0] + ">" + request[1] + ">" + crypt(true, request[0], request[1], plain))
                .getBytes(StandardCharsets.UTF_8);
        out.writeInt(Integer.reverseBytes(reply.length));
        out.write(reply);
        out.flush();
    }

    private static String crypt(boolean encrypt, String datePrefix, String identifier, String text) throws Exception {
        CipherWrapper cipher = new CipherWrapper();
        cipher.Initialize("DESEDE/CBC/PKCS5Padding");
        cipher.setInitialisationVector(datePrefix.substring(datePrefix.length() - 8).getBytes(StandardCharsets.UTF_8));
        CipherWrapper.KeyGeneratorWrapper key = new CipherWrapper.KeyGeneratorWrapper();
        key.Initialize("DESEDE");
        key.KeyFromBytes((identifier + datePrefix).substring(0, 16).getBytes(StandardCharsets.US_ASCII));
        Base64 base64 = new Base64();
        if (!encrypt)
            return new String(cipher.Decrypt(base64.DecodeStoB(text), key.getKey(), true), StandardCharsets.US_ASCII);
        byte[] data = cipher.Encrypt(text.getBytes(StandardCharsets.US_ASCII), key.getKey(), true);
        return base64.EncodeBtoS(data, 0, data.length);
    }
}
