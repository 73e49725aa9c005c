// Stand-in for the game's highscore server, which can't be had: the JDK's HTTP server on this
// machine only (127.0.0.1). POST .../highscore.php/ with the body name,score,complete,sessionKey,version;
// the scores are kept in memory while it runs.
// Start: java -cp target/classes HighscoreServer PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class HighscoreServer {
    /** Entries in a reply, as many as the game keeps. */
    static final int LISTED = 7;
    final List<String> names = new ArrayList<String>();
    final List<Integer> scores = new ArrayList<Integer>();
    final HttpServer server;

    public HighscoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/highscore.php/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] reply = answer(new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** code;count;name;score;...;text, code -1 unreadable body, -2 wrong version, -5 list only, else the rank or 0. */
    synchronized String answer(String body) {
        String[] fields = body.split(",", -1);
        int code;
        try {
            if (fields.length != 5)
                throw new NumberFormatException(body);
            int score = Integer.parseInt(fields[1]);
            boolean complete = Integer.parseInt(fields[2]) == 1;
            Long.parseLong(fields[3]);
            if (Integer.parseInt(fields[4]) != 105)
                code = -2;
            else if (!complete)
                code = -5;
            else
                code = insert(fields[0], score);
        } catch (NumberFormatException e) {
            code = -1;
        }
        int count = Math.min(LISTED, scores.size());
        StringBuilder reply = new StringBuilder().append(code).append(';').append(count);
        for (int i = 0; i < count; i++)
            reply.append(';').append(names.get(i)).append(';').append(scores.get(i));
        reply.append(';').append(scores.size()).append(" scores kept, best ")
                .append(scores.isEmpty() ? 0 : scores.get(0)).append('.');
        return reply.toString();
    }

    /** Keeps the score below those at least as high; returns its rank when it is listed, else 0. */
    int insert(String name, int score) {
        int i = 0;
        while (i < scores.size() && scores.get(i) >= score)
            i++;
        names.add(i, name);
        scores.add(i, score);
        return i < LISTED ? i + 1 : 0;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        HighscoreServer server = new HighscoreServer(Integer.parseInt(args[0]));
        System.out.println("highscore stand-in on http://localhost:" + server.port() + "/mhi");
    }
}
