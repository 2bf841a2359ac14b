// Stand-in for the web hosts the app names (audio-server.example, media.server.example, svrlist.example and the
// hosts it lists, apps.example, ...): serves <root>/<host>/<path>; the app reaches it as its HTTP proxy.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

public class StubServer {
    public static int start(File root) throws IOException {
        return start(root, 0);
    }

    public static int start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> serve(root, ex));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon status
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return server.getAddress().getPort();
    }

    static void serve(File root, HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            File f = new File(new File(root, host.replaceAll(":.*", "")), uri.getPath());
            if (!f.isFile() || uri.getPath().contains("..")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long len = f.length(), from = 0;
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only an open-ended range such as bytes=100- is served as a 206 part; any other
            // Range, such as bytes=0-99, gets the whole file with 200, where a range-capable web
            // server would send just the asked bytes.
            boolean partial = range != null && range.matches("bytes=\\d+-");
            if (partial) {
                from = Math.min(len, Long.parseLong(range.substring(6, range.length() - 1)));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
            }
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(partial ? 206 : 200, head || len == from ? -1 : len - from);
            if (head) return;
            try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[8192];
                for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
            }
        }
    }

    // java stubs/server/StubServer.java [port] [root]
    public static void main(String[] args) throws Exception {
        int port = start(new File(args.length > 1 ? args[1] : "stubs/www"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("StubServer on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
