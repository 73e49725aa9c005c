/*
 * Runs the online highscore path over real HTTP against HighscoreServer on a free loopback port.
 * The game starts with a temporary JAD whose Url entry carries that port, and tests that need a
 * bad server swap Game.serverUrl for one call. Each test goes from the menu into the connecting
 * state 15, waits in connect for the result screen, and then checks the text index and code stored
 * in varTable. One test stops the shared server and rebuilds it on the same port, because the JAD
 * keeps that port for the whole run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game, HighscoreUploader and the highscore stand-in on a free local port, named by the JAD's Url. */
public class OnlineHighscoresTest extends GameDriver {
    /**
     * This instance keeps scores in memory, so a score submitted in one test is still listed in
     * later ones while the same instance runs.
     */
    static HighscoreServer server;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Port 0 lets the system pick a free port, and port() then reports the real one so it can
        // be written into the JAD.
        server = new HighscoreServer(0);
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-1: Program, , Game\nMIDlet-Name: Program\nMIDlet-Vendor: Program developers\n"
                + "MIDlet-Version: 1.0\nUrl: http://localhost:" + server.port() + "/mhi\n").getBytes("UTF-8"));
        start("en", "--propertiesjad", jad.getPath());
    }

    /** Waits through "connecting" for the reply. */
    static void connect(int state) {
        // Up to 100 rounds of one frame plus a 20 ms sleep give the reply time to move the screen
        // out of state 15. If the screen stays there, the uploader's error message appears in the
        // failed assertion.
        for (int i = 0; i < 100 && screen.state == 15; i++) {
            frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals("uploader: " + Game.uploader.errorMessage, state, screen.state);
        // One more frame lets the result screen run before the callers read its variables.
        frame();
    }

    /** Asks the server on this port for the list, which fails: the text shown, read before Cancel leads to the menu. */
    static int failedListFrom(int port) {
        // The URL is swapped only for this call and restored in the finally block, even when
        // toMenu or connect throws.
        String url = Game.serverUrl;
        Game.serverUrl = "http://localhost:" + port + "/mhi";
        try {
            toMenu();
            choose(3);
            connect(16);
            int text = screen.varTable[12];
            press(-7);
            until(3, 2);
            return text;
        } finally {
            Game.serverUrl = url;
        }
    }

    @Test
    public void aNewBestScoreIsSubmittedAndRanked() {
        toMenu();
        // All seven shown rows at -1 make any score the best one, and the game is expected to
        // offer to submit it (text 24).
        Game.highscoreValues = new int[] { -1, -1, -1, -1, -1, -1, -1, 0, 0, 0 };
        playUntilTimeIsUp();
        assertEquals("new best score: submit?", 24, screen.varTable[12]);
        press(fire);
        until(14, 2);
        // Multi-tap: one tap on 7 gives P, one on 2 gives a, and three on 5 give l. The server's
        // reply below then lists "Pal".
        type("7");
        type("2");
        type("555");
        press(fire);
        until(5, 2);
        frame();
        assertEquals("Submit", GameCanvasScreen.getString(screen.varTable[12]));
        press(fire);
        // Code 1 is the rank HighscoreServer.insert returns when this score goes to the top: i
        // stays 0, so it returns i + 1.
        connect(17);
        assertEquals(1, screen.varTable[28]);
        assertEquals(30, screen.varTable[12]);
        press(fire);
        until(6, 2);
        frame();
        assertEquals("Pal", screen.stringVars[0]);
        assertEquals(Game.score, screen.varTable[0]);
        assertTrue("the player's row blinks", (screen.screenScripts[6][3][1] & 0x40000) != 0);
        press(fire);
        until(18, 2);
        frames(2);
        // The reply's closing free text counts the scores the server holds. Only this test submits
        // a complete score, so it reads "1 scores kept".
        assertTrue(screen.stringVars[0].contains("1 scores kept"));
        press(fire);
        until(3, 2);
    }

    @Test
    public void theMenuAsksForTheListOnly() {
        toMenu();
        choose(3);
        connect(6);
        press(fire);
        until(18, 2);
        frames(2);
        press(fire);
        until(3, 2);
    }

    @Test
    public void noServerAnsweringRetryAndCancel() throws Exception {
        toMenu();
        int port = server.port();
        // With the server stopped the connection fails; the same port is used again afterwards
        // because the JAD names it.
        server.stop();
        try {
            choose(3);
            connect(16);
            assertEquals("connection failed", 29, screen.varTable[12]);
            server = new HighscoreServer(port);
            // FIRE retries the request, which now reaches the restarted server and gets the list
            // (state 6).
            press(fire);
            connect(6);
            server.stop();
            // setState(3) jumps straight to the menu from the list the retry opened.
            screen.setState(3);
            toMenu();
            choose(3);
            connect(16);
            press(-7);
            until(3, 2);
        } finally {
            // The server is rebuilt in the finally block so that later tests still find one on the
            // port written into the JAD.
            server = new HighscoreServer(port);
        }
    }

    @Test
    public void aRefusedBodyShowsTheServersCode() {
        toMenu();
        // The comma splits the body into six fields instead of five, so HighscoreServer.answer
        // returns code -1. The game shows text 34 and keeps that -1 in varTable[28].
        Game.playerName = "Pal,Two";
        choose(3);
        connect(16);
        assertEquals(34, screen.varTable[12]);
        assertEquals(-1, screen.varTable[28]);
        press(-7);
        until(3, 2);
        Game.playerName = "Pal";
    }

    @Test
    public void anUnreadableReplyIsTold() throws Exception {
        // This server answers 200 with a body that has none of the code;count;... fields, which
        // must give text 35 rather than the failed-connection text.
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbage.createContext("/", exchange -> {
            byte[] reply = "no list here".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        garbage.start();
        try {
            assertEquals(35, failedListFrom(garbage.getAddress().getPort()));
        } finally {
            garbage.stop(0);
        }
    }

    @Test
    public void aReplyCutShortOfItsLengthIsAFailedConnection() throws Exception {
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread replier = new Thread(() -> {
            try (Socket socket = cut.accept()) {
                byte[] body = "-5;1;Anna;300;News".getBytes();
                // Content-Length claims 20 bytes more than the body that is sent. The output is
                // then shut, so the game's read hits end of stream short of that length.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + (body.length + 20) + "\r\n\r\n").getBytes());
                socket.getOutputStream().write(body);
                socket.shutdownOutput();
                socket.setSoTimeout(5000);
                // This loop drains the request until the game closes its side or the 5 s timeout
                // throws, and the empty catch below drops that exception.
                while (socket.getInputStream().read() >= 0) {
                }
            } catch (Exception e) {
            }
        });
        // The thread is a daemon so one still blocked in accept cannot keep the JVM running.
        replier.setDaemon(true);
        replier.start();
        try {
            assertEquals("connection failed", 29, failedListFrom(cut.getLocalPort()));
        } finally {
            // Closing the server socket also ends an accept that no connection ever reached.
            cut.close();
        }
    }
}
