import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real Game in MicroEmulator's headless host, as the emulator starts it, then takes the
 * render thread's place: each frame() paints one frame into a 176x208 image.
 */
public class GameDriver {
    static GameCanvasScreen screen;
    static Image image;
    static Graphics graphics;
    static int fire, left, right, up, down;

    /** Starts the MIDlet once per JVM; the locale is what microedition.locale reads (null: unknown). */
    static void start(String locale, String... options) throws InterruptedException {
        if (screen != null)
            return;
        if (locale != null)
            System.setProperty("microedition.locale", locale);
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(options));
        args.addAll(java.util.Arrays.asList("--appclassloader", "system", "--rms", "memory", "Game"));
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 400 && Game.gameScreen == null; i++)
            Thread.sleep(10);
        screen = Game.gameScreen;
        screen.thread = Thread.currentThread();
        Thread.sleep(300);
        image = Image.createImage(176, 208);
        graphics = image.getGraphics();
        fire = screen.getKeyCode(Canvas.FIRE);
        left = screen.getKeyCode(Canvas.LEFT);
        right = screen.getKeyCode(Canvas.RIGHT);
        up = screen.getKeyCode(Canvas.UP);
        down = screen.getKeyCode(Canvas.DOWN);
    }

    static void frame() {
        screen.paint(graphics);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** Presses and releases a key, a frame each, as a player's short press. */
    static void press(int key) {
        screen.keyPressed(key);
        frame();
        screen.keyReleased(key);
        frame();
    }

    /** Holds a key down for the given number of frames, then lets it go. */
    static void hold(int key, int n) {
        screen.keyPressed(key);
        frames(n);
        screen.keyReleased(key);
        frame();
    }

    /** Runs frames until the screen is in the state, failing after max frames. */
    static void until(int state, int max) {
        for (int i = 0; i < max && screen.state != state; i++)
            frame();
        if (screen.state != state)
            throw new AssertionError("state " + screen.state + " instead of " + state + "; log: " + GameCanvasScreen.errorLog);
    }

    /** Moves the menu selection to the entry showing string text, then fires. */
    static void choose(int text) {
        for (int i = 0; i < 20; i++) {
            int[] entry = screen.screenScripts[screen.state][selected()];
            if (entry[2] == text) {
                press(fire);
                return;
            }
            press(i < 10 ? down : up);
        }
        throw new AssertionError("no menu entry " + text + " in state " + screen.state);
    }

    static int selected() {
        return ((int[]) field("selectedIndex"))[screen.state];
    }

    /** A private field of the screen. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field field = GameCanvasScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the digits of one multi-tap letter, then waits for it to be taken. */
    static void type(String taps) {
        for (char c : taps.toCharArray())
            press(c);
        frames(10);
    }

    /** The text of the name field. */
    static String text() {
        return (String) field("inputText");
    }

    /** Lets one second of the round's clock pass at the next frame. */
    static void second() {
        Game.lastTickMillis -= 1000;
        frame();
    }

    /** Waits for the main menu; leaves a round by '#', and any other screen by a jump there. */
    static void toMenu() {
        if (screen.state == 11)
            press('#');
        else if (screen.state > 3 && screen.state != 19)
            screen.setState(3);
        until(3, 200);
        frames(2);
    }

    /** Plays a round from the menu until the clock runs out: time is up, then game over with the score. */
    static void playUntilTimeIsUp() {
        toMenu();
        choose(0);
        until(11, 5);
        for (int s = 0; s < 92 && screen.state == 11; s++)
            second();
        org.junit.Assert.assertEquals(12, screen.state);
        org.junit.Assert.assertEquals("Time is up!", GameCanvasScreen.getString(screen.screenScripts[12][1][2]));
        until(13, 12);
        frame();
        org.junit.Assert.assertEquals(Game.score, screen.varTable[28]);
    }

    /** Where an object's frame is on the screen: x, y, width, height. */
    static int[] box(int[] object) {
        int[] anim = screen.frameTable[object[0]][object[7]];
        int[] size = GameCanvasScreen.imageSizes[anim[3]];
        int offset = anim[1] >= 0 ? screen.layerOffsets[anim[1]] : 0;
        return new int[] { (object[2] - offset) >> 3, object[3] >> 3, size[0], size[1] };
    }

    /** Moves the crosshair onto the object with the arrows, as a player would. */
    static void aimAt(int[] object) {
        for (int i = 0; i < 80; i++) {
            int[] box = box(object);
            int dx = box[0] + box[2] / 2 - screen.cursorX, dy = box[1] + box[3] / 2 - screen.cursorY;
            if (Math.abs(dx) <= box[2] / 2 + 3 && Math.abs(dy) <= box[3] / 2 + 3)
                return;
            press(Math.abs(dx) > box[2] / 2 + 3 ? (dx > 0 ? right : left) : (dy > 0 ? down : up));
        }
        throw new AssertionError("crosshair not on the object");
    }

    /** Aims at the duck swimming from the start, put in slot 2: from slots 3 and 4 it swims out of reach right of the crosshair. */
    static int[] aimAtDuck() {
        int[] duck = find(0);
        org.junit.Assert.assertNotNull("a duck swims from the start", duck);
        duck[2] = Game.levelTable[2][4] << 3;
        aimAt(duck);
        return duck;
    }

    /** The first object on the field with this object index, or null. */
    static int[] find(int objectIndex) {
        for (int i = 0; i < Game.activeObjects.size(); i++) {
            int[] object = (int[]) Game.activeObjects.elementAt(i);
            if (object[0] == objectIndex)
                return object;
        }
        return null;
    }

    /** How many pixels of the row y between x0 and 176 have the colour. */
    static int pixels(int y, int x0, int rgb) {
        int[] row = new int[176 - x0];
        image.getRGB(row, 0, row.length, x0, y, row.length, 1);
        int n = 0;
        for (int p : row)
            if ((p & 0xFFFFFF) == rgb)
                n++;
        return n;
    }
}
