// Stand-in for a live stream's Shoutcast v1 server (see the class comment and README); not Shoutcast.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for a live stream's Shoutcast v1 server, so that the app's live-stream track info runs
 * here against 127.0.0.1; it is not Shoutcast. It streams one audio file in a loop, paced at the
 * bitrate, to each listener that asks for "/" or "/;", and answers "/7.html" with its real figures:
 * current listeners, stream status (1: the file is always on the air), peak listeners, max
 * listeners (the slots; a listener past them is turned away), unique listeners (distinct
 * addresses), the bitrate and the file's name as the song title.
 *
 * Run: java stubs/ShoutcastServer.java <port> <audio file> [bitrate in kbps, 128] [max listeners, 32]
 */
public class ShoutcastServer {
    private final byte[] audio;
    private final String contentType;
    private final String songTitle;
    private final int bitrate;
    private final int maxListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    ShoutcastServer(byte[] audio, String fileName, int bitrate, int maxListeners) {
        this.audio = audio;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        int dot = fileName.lastIndexOf('.');
        songTitle = (dot > 0) ? fileName.substring(0, dot) : fileName;
        String extension = (dot > 0) ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        switch (extension) {
            case "mp3": contentType = "audio/mpeg"; break;
            case "ogg": contentType = "audio/ogg"; break;
            case "wav": contentType = "audio/wav"; break;
            case "aac": contentType = "audio/aac"; break;
            default: contentType = "application/octet-stream"; break;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ShoutcastServer.java <port> <audio file> [bitrate kbps] [max listeners]");
            System.exit(2);
        }
        Path file = Paths.get(args[1]);
        byte[] audio = Files.readAllBytes(file);
        if (audio.length == 0) {
            System.err.println("empty audio file: " + file);
            System.exit(2);
        }
        ShoutcastServer server = new ShoutcastServer(audio, file.getFileName().toString(),
                (args.length > 2) ? Integer.parseInt(args[2]) : 128, (args.length > 3) ? Integer.parseInt(args[3]) : 32);
        try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("ShoutcastServer stand-in on port " + serverSocket.getLocalPort() + ", streaming " + file);
            while (true) {
                Socket client = serverSocket.accept();
                new Thread(() -> server.serve(client)).start();
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            // The request's headers are not needed.
            while (!readLine(in).isEmpty()) {
                continue;
            }
            String path = (request.length > 1) ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            if ("/7.html".equals(path)) {
                byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if ("/".equals(path) || "/;".equals(path)) {
                stream(socket, out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException e) {
            // The client went away.
        }
    }

    private synchronized String statusPage() {
        String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The second field is always 1 here, while Shoutcast reports 0 when no source is
        // connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
    }

    /**
     * Counts the listener in for as long as it takes the stream, and sends the file over and over
     * at the bitrate until the listener hangs up.
     */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                out.write("HTTP/1.0 503 Server Full\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(socket.getInetAddress());
        }
        try {
            // Listeners get an HTTP/1.0 status line where Shoutcast v1 answers ICY 200 OK, and
            // because the request headers are skipped, no icy-metaint metadata is interleaved even
            // when a listener asks for it.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-name: " + songTitle + "\r\nicy-br: "
                    + bitrate + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long bytesPerSecond = Math.max(1, bitrate * 1000L / 8);
            int chunk = (int) Math.max(1, bytesPerSecond / 10);
            long start = System.nanoTime();
            long sent = 0;
            int position = 0;
            while (true) {
                int count = Math.min(chunk, audio.length - position);
                out.write(audio, position, count);
                out.flush();
                sent += count;
                position = (position + count) % audio.length;
                long wait = (start + sent * 1_000_000_000L / bytesPerSecond - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /**
     * One line of the request head, without its line end; empty at the end of the head.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while (((c = in.read()) != -1) && (c != '\n')) {
            if ((c != '\r') && (line.size() < 8192)) {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
