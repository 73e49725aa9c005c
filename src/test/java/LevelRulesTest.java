/*
 * Checks the round's rules against the real level data in a MIDlet started once per class, with
 * each test on a fresh round. Helpers spawn single level rows, shoot at an object's box centre,
 * and remove objects, so that each rule can be tested alone. Tests then step frames or seconds and
 * read object arrays: [0] is the object index, [2] and [3] the position in eighths of a pixel (box
 * shifts by 3), [7] the animation, and [12] the level row of the object's slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the round on the shipped level data: objects spawned from the level rows, moved and
 * animated by drawSprites, shot through Game.shoot.
 */
public class LevelRulesTest extends GameDriver {
    static final int DUCK = 0, GOOSE = 1, BELL = 6, ROPE = 7, TALLY = 10, PIGEON = 13, DOG = 14, CLOUD = 19, SQUIRREL = 20;

    @BeforeClass
    public static void startGame() throws InterruptedException {
        start("en");
    }

    /**
     * toMenu leaves the previous round by '#' and choose(0) starts a new one in state 11. Every
     * test then begins with all rolls fixed at 99.
     */
    @Before
    public void newRound() {
        toMenu();
        choose(0);
        until(11, 5);
        Game.random = roll(99);
    }

    /** A generator whose every roll of randomInRange(0, 99) gives the value. */
    static Random roll(int value) {
        // Only nextInt() is overridden and it returns value << 5, so 25 gives 800. JDK calls such
        // as nextInt(bound) go through next() and stay random.
        return new Random() {
            public int nextInt() {
                return value << 5;
            }
        };
    }

    /** The first level row with this time and object. */
    static int rowOf(int time, int object) {
        // Column 0 of a level row is its time and column 1 its object index.
        for (int i = 0; i < Game.levelTable.length; i++)
            if (Game.levelTable[i][0] == time && Game.levelTable[i][1] == object)
                return i;
        throw new AssertionError("no row " + time + " " + object);
    }

    /** Spawns a level row; returns the new object, or null when nothing spawned. */
    static int[] spawn(int row) {
        // The snapshot finds the new object. contains compares int[] by identity, so a new array
        // with the same values as an existing one still counts as new.
        Vector before = (Vector) Game.activeObjects.clone();
        Game.spawnObject(Game.levelTable[row]);
        for (Object o : Game.activeObjects)
            if (!before.contains(o))
                return (int[]) o;
        return null;
    }

    static void shoot(int[] object) {
        int[] box = box(object);
        assertTrue(Game.shoot(box[0] + box[2] / 2, box[1] + box[3] / 2));
    }

    static boolean onField(int[] object) {
        return Game.activeObjects.contains(object);
    }

    /**
     * Going backwards keeps removals from shifting indices that are still to be visited.
     */
    static void removeAll(int objectIndex) {
        for (int i = Game.activeObjects.size() - 1; i >= 0; i--)
            if (((int[]) Game.activeObjects.elementAt(i))[0] == objectIndex)
                Game.removeObject(i);
    }

    @Test
    public void placementModes() {
        Set<Integer> xs = new HashSet<>();
        Game.random = new Random(1);
        for (int i = 0; i < 20; i++) {
            int[] balloon = spawn(rowOf(82, 24));
            // With a seeded generator, mode 0 puts the balloon anywhere in the 176 px range from
            // 262 px, always at y 140.
            assertTrue(balloon[2] >> 3 >= 262 && balloon[2] >> 3 < 262 + 176);
            assertEquals(140, balloon[3] >> 3);
            xs.add(balloon[2]);
        }
        assertTrue("mode 0 spreads x", xs.size() > 1);
        Game.random = roll(99);

        press(right);
        press(right);
        int[] deer = spawn(rowOf(30, 16));
        // Mode 1 x is -24 px plus layer 2's offset in pixels at the time of the spawn.
        assertEquals("mode 1 follows the layer's scroll", -24 + (screen.layerOffsets[2] >> 3), deer[2] >> 3);

        int duckRow = rowOf(8, DUCK);
        Set<Integer> slots = new HashSet<>();
        // The duck from the start already holds a slot, so the set covers all five only with it
        // added.
        slots.add(find(DUCK)[12]);
        for (int[] duck = spawn(duckRow); duck != null; duck = spawn(duckRow)) {
            int[] slot = Game.levelTable[duck[12]];
            assertEquals("taken", 0, slot[3]);
            assertEquals(slot[4], duck[2] >> 3);
            assertEquals(slot[5], duck[3] >> 3);
            slots.add(duck[12]);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), slots);
        int count = Game.activeObjects.size();
        assertNull("all five slots taken: nothing spawns", spawn(duckRow));
        assertEquals(count, Game.activeObjects.size());

        int[] first = find(DUCK);
        // The wait allows up to 400 frames for the first duck to leave the field, after which
        // column 3 of its slot row goes from 0 back to 1.
        for (int i = 0; i < 400 && onField(first); i++)
            frame();
        assertTrue("the duck swam off its layer", !onField(first));
        assertEquals("its slot is free again", 1, Game.levelTable[first[12]][3]);
        int[] again = spawn(duckRow);
        assertEquals("a freed slot is taken again", 0, Game.levelTable[again[12]][3]);
    }

    @Test
    public void timedRowsAndThresholdRows() {
        for (int[] row : Game.levelTable)
            if (row[0] == -90)
                assertNotNull("object " + row[1] + " from the start", find(row[1]));
        assertNull(find(SQUIRREL));
        // Nine seconds leave the squirrel absent and the tenth brings it in, at 80 seconds left.
        for (int s = 0; s < 9; s++)
            second();
        assertNull(find(SQUIRREL));
        second();
        assertEquals(80, Game.secondsLeft);
        assertNotNull("the row of 1:20", find(SQUIRREL));

        // A roll of 25 spawns exactly one object, a deer; a roll of 99 spawns nothing.
        Game.random = roll(25);
        int count = Game.activeObjects.size();
        second();
        int[] deer = (int[]) Game.activeObjects.elementAt(Game.activeObjects.indexOf(find(16)));
        assertEquals("the first row at or above the roll", 16, deer[0]);
        assertEquals(count + 1, Game.activeObjects.size());
        Game.random = roll(99);
        second();
        assertEquals("above the last threshold nothing", count + 1, Game.activeObjects.size());

        Game.random = roll(25);
        // Deer are spawned directly until the field holds 50 objects, the count at which the timed
        // spawn adds none.
        while (Game.activeObjects.size() < 50)
            spawn(rowOf(30, 16));
        second();
        assertEquals("at 50 objects nothing spawns", 50, Game.activeObjects.size());
    }

    @Test
    public void moversWithAParamAreMirroredAndMoveLeft() {
        // Each image of an object from a row with a nonzero column 2 must be one of these indices.
        Set<Integer> mirrored = new HashSet<>(Arrays.asList(0, 1, 17, 18, 19, 20, 29, 30, 31, 35, 36, 37, 38));
        for (int[] row : Game.levelTable)
            if (row[2] != 0)
                for (int[] anim : screen.frameTable[row[1]])
                    assertTrue("image " + anim[3] + " of object " + row[1], mirrored.contains(anim[3]));
        int[] goose = spawn(rowOf(22, GOOSE));
        assertEquals(1, goose[4]);
        int x = goose[2];
        frames(5);
        assertTrue(goose[2] < x);
        // The cache key puts 3 in the high 16 bits and image 1 in the low bits.
        assertNotNull("drawn from the mirrored copy", screen.imageCache.get(new Integer(3 << 16 | 1)));
        for (int i = 0; i < 200 && onField(goose); i++)
            frame();
        assertTrue("removed once it left its layer", !onField(goose));
        assertTrue(GameCanvasScreen.errorLog.isEmpty());
    }

    @Test
    public void fusesLightTheLanternsAndTheRopeRingsTheBell() {
        // Each triple is a shot object, the object it switches on, and the string shown as the
        // message.
        int[][] causes = { { 11, 8, 41 }, { 12, 9, 41 }, { ROPE, BELL, 42 } };
        for (int[] cause : causes) {
            int score = Game.score;
            int[] target = find(cause[1]);
            shoot(find(cause[0]));
            assertEquals(0, target[7]);
            frames(6);
            assertEquals("object " + cause[1] + " switched on", 1, target[7]);
            // The points come from column 9 of the switched object's animation 1.
            int points = screen.frameTable[cause[1]][1][9];
            assertTrue(points > 0);
            assertEquals(score + points, Game.score);
            assertEquals(GameCanvasScreen.getString(cause[2]), screen.message);
            // The extra frames let the previous effect finish before the next cause is shot.
            frames(10);
        }
    }

    @Test
    public void clayPigeonsFillTheTallyThenAreRefused() {
        int[] tally = find(TALLY);
        for (int step = 1; step <= 4; step++) {
            int[] pigeon = spawn(rowOf(64, PIGEON));
            frames(10);
            assertEquals("started", 1, pigeon[7]);
            int score = Game.score;
            shoot(pigeon);
            assertEquals(2, pigeon[7]);
            frames(2);
            assertEquals(step, tally[7]);
            // Each hit scores 10 plus the points of the tally animation it advances to, so four
            // hits move the tally to animation 4.
            assertEquals(score + 10 + screen.frameTable[TALLY][step][9], Game.score);
        }
        assertEquals(GameCanvasScreen.getString(43), screen.message);
        int[] pigeon = spawn(rowOf(64, PIGEON));
        frames(10);
        // A fifth pigeon goes to animation 7 instead of starting.
        assertEquals("refused while the tally is full", 7, pigeon[7]);
    }

    @Test
    public void theGoldenBirdScoresAgainWhenItLands() {
        int[] bird = spawn(rowOf(54, 18));
        shoot(bird);
        assertEquals(20, Game.score);
        // The hit scores 20 and six frames later the landing adds 30.
        frames(6);
        assertEquals(50, Game.score);
    }

    @Test
    public void theDogJumpsOnlyForTheDuckAboveIt() {
        removeAll(DUCK);
        int[] dog = spawn(rowOf(14, DOG));
        frames(15);
        assertEquals("no duck above: refused", 16, dog[7]);
        frames(10);
        assertTrue("gone, and its slot free", !onField(dog) && Game.levelTable[dog[12]][3] == 1);

        int[] duck = spawn(rowOf(8, DUCK));
        dog = spawn(rowOf(14, DOG));
        // The dog takes the slot five rows after the duck's.
        assertEquals(duck[12] + 5, dog[12]);
        frames(15);
        assertEquals("jumps", 1, dog[7]);
        frames(6);
        assertEquals("caught", 12, duck[7]);
        assertEquals(15, Game.score);
        assertEquals(2, dog[7]);

        duck = spawn(rowOf(8, DUCK));
        dog = spawn(rowOf(14, DOG));
        frames(15);
        assertEquals(1, dog[7]);
        // Removing the duck mid-jump sends the dog to animation 16 with no points.
        Game.removeObject(Game.activeObjects.indexOf(duck));
        frames(6);
        assertEquals("the duck went during the jump: refused", 16, dog[7]);
        assertEquals(15, Game.score);
    }

    @Test
    public void theSquirrelKnocksOverTheBottleInFrontOfIt() {
        // The locals right and left hide the inherited key codes within this test.
        int[] right = spawn(rowOf(-80, SQUIRREL));
        int[] left = spawn(rowOf(-60, SQUIRREL));
        int[] ahead = null, behind = null;
        for (Object o : Game.activeObjects) {
            int[] bottle = (int[]) o;
            if ((bottle[0] == 27 || bottle[0] == 28) && bottle[2] >> 3 == 300)
                ahead = bottle;
            if ((bottle[0] == 27 || bottle[0] == 28) && bottle[2] >> 3 == 680)
                behind = bottle;
        }
        // The loop waits up to 60 frames for both bottles, at x 300 and 680, to reach animation 2.
        for (int i = 0; i < 60 && (ahead[7] != 2 || behind[7] != 2); i++)
            frame();
        assertEquals(2, ahead[7]);
        assertTrue(right[2] >> 3 < 300);
        assertEquals(2, behind[7]);
        assertTrue(left[2] >> 3 > 680);
    }

    @Test
    public void theDogCostsPointsButTheScoreStaysAtLeastZero() {
        removeAll(DUCK);
        int[] dog = spawn(rowOf(14, DOG));
        // With no duck, the dog's -25 leaves the score at 0 and sends it to animation 16.
        shoot(dog);
        assertEquals(0, Game.score);
        assertEquals(-25, dog[10]);
        assertEquals(16, dog[7]);
        shoot(spawn(rowOf(54, 18)));
        frames(6);
        assertEquals(50, Game.score);
        // From the bird's 50, a second dog takes 25 off.
        shoot(spawn(rowOf(14, DOG)));
        assertEquals(25, Game.score);
    }

    @Test
    public void aGoodPlayerPassesThreeHundredInARound() {
        Game.random = new Random(7);
        // Each second runs five steps and ends when the round leaves state 11. A step presses '3'
        // when no shots are left, otherwise shoots the best target and runs two frames.
        while (screen.state == 11) {
            for (int f = 0; f < 5; f++) {
                int[] target = bestTarget();
                if (Game.shotsLeft == 0) {
                    press('3');
                } else {
                    if (target != null)
                        shoot(target);
                    frames(2);
                }
            }
            second();
        }
        assertTrue("score " + Game.score, Game.score > 300);
    }

    /** The visible object whose shot scores most, or null. */
    static int[] bestTarget() {
        int[] best = null;
        for (Object o : Game.activeObjects) {
            int[] object = (int[]) o;
            int[] anim = screen.frameTable[object[0]][object[7]];
            int[] box = box(object);
            // Visible means the animation's layer is not negative and the box lies wholly within
            // 176 by 208.
            boolean visible = anim[1] >= 0 && box[0] >= 0 && box[0] + box[2] <= 176 && box[1] >= 0 && box[1] + box[3] <= 208;
            // A strictly greater column 9 is needed to replace the current best, so among equal
            // points the earliest object stays.
            if (visible && anim[8] >= 0 && anim[9] > 0
                    && (best == null || anim[9] > screen.frameTable[best[0]][best[7]][9]))
                best = object;
        }
        return best;
    }

    @Test
    public void shotsPassTheCloudToTheDuckBehindIt() {
        removeAll(DUCK);
        int[] duck = spawn(rowOf(8, DUCK));
        Game.random = roll(0);
        int[] cloud = spawn(rowOf(88, CLOUD));
        // The cloud comes later in activeObjects than the duck.
        assertTrue("drawn in front", Game.activeObjects.indexOf(cloud) > Game.activeObjects.indexOf(duck));
        int[] d = box(duck), c = box(cloud);
        // Frames run until the cloud's left edge reaches the duck's centre.
        for (int i = 0; i < 60 && c[0] > d[0] + d[2] / 2; i++) {
            frame();
            d = box(duck);
            c = box(cloud);
        }
        // The shot is 2 px above the cloud's bottom edge at the duck's centre x. It scores the
        // duck's 10 points and moves the duck to animation 1.
        assertTrue(Game.shoot(d[0] + d[2] / 2, c[1] + c[3] - 2));
        assertEquals(1, duck[7]);
        assertEquals(10, Game.score);
    }
}
