/*
 * Runs one timed shooting round and its highscores from static state shared with the screen
 * object. loadLevelData must run first, once gameScreen exists, because spawning, animation and
 * hit tests all read the level rows, image sizes and animation records it decodes. startGame
 * resets the round. tickClock, called repeatedly, counts seconds down and spawns objects into
 * activeObjects by time and by chance, while shoot and runAction change their animations and the
 * score. recordHighscore and saveHighscores keep a local table of seven rows; submitScore posts
 * the score on a HighscoreUploader thread, and parseServerReply, polled afterwards, reads the
 * server's list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements ResourceIndex, GameCodes {
    /**
     * The arrays below hold ten rows, but ranking, loading and saving use only the first
     * HIGHSCORE_ROWS-3, that is seven.
     */
    public static final int HIGHSCORE_ROWS = 10;
    /**
     * parseServerReply stores at most TOP_LIST_SIZE+2, that is seven, entries of the server list
     * into the ten-slot server arrays.
     */
    public static final int TOP_LIST_SIZE = 5;
    public static final String OPTIONS_KEY = "mhi_options";
    /**
     * Record name under which saveHighscores and loadHighscores keep the seven local rows and the
     * session key.
     */
    public static final String HIGHSCORES_KEY = "mhi_highscores";
    public static final String INPUT_FIELDS_KEY = "mhi_input_fields";

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_RUNNING = 1;
    public static final byte STATE_OVER = 3;

    public static final int MAX_STEPS = 5;

    public static GameCanvasScreen gameScreen;
    public static Random random = new Random();

    /**
     * Counts down from 90, one step per second in tickClock, and going below 0 ends the round. A
     * timed level row spawns when -row[0] equals this value.
     */
    public static int secondsLeft;
    public static String timeText;
    /**
     * Time of the last counted second; tickClock compares the clock with it and resets it on each
     * tick.
     */
    public static long lastTickMillis;
    public static int score;
    public static int shotsLeft;
    public static boolean newHighscore;
    public static boolean isTopRank;
    /**
     * Each element is an int[13] object record (layout at spawnObject), kept ordered by layer from
     * highest to lowest number. shoot walks it backwards and runAction case 8 stops at the first
     * lower layer, and both rely on that order.
     */
    public static Vector activeObjects;
    /**
     * Rows of eight values from the level data. Column 0 is a spawn time given as a negative
     * number of seconds left, a positive cumulative chance threshold, or -100 for a group of five
     * spawn slots. Column 1 is the object index, 2 is copied into the object, 3 is the spawn mode
     * or a slot's free flag, 4 and 5 are the base position, and 6 and 7 are the random spread.
     */
    public static int[][] levelTable;

    public static String playerName = "";
    /**
     * Index of the row recordHighscore filled, or -1 when the score did not place.
     */
    public static int rankIndex;
    public static int tickCount;
    public static int[] highscoreValues = { 300, 275, 250, 225, 200, 150, 100, 50, 25, 10 };
    public static String[] highscoreNames = { "Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliet" };
    /**
     * Code from the last reply: the server's own code for -4..-1 and for positive codes, 0 for
     * success or a failed connection, and -6 for a reply that could not be parsed.
     */
    public static int serverCode;
    public static int[] serverScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static String[] serverNames = { " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };
    /** The text the server may send after the list; empty when there is none. */
    public static String messageText = "";
    public static String serverUrl;
    /**
     * Random key drawn when no highscore record exists, saved along with the rows and sent with
     * every score submission.
     */
    public static long sessionKey;
    /**
     * Uploader of the latest submission; parseServerReply polls its status.
     */
    public static HighscoreUploader uploader;

    /**
     * Empties the object list without freeing held spawn slots, then spawns the object of the
     * first level row.
     */
    public static void resetAndSpawn() {
        activeObjects = new Vector();
        spawnObject(levelTable[0]);
    }

    /**
     * Decodes resource group 6 into three tables, then unloads the resource, since every value has
     * been copied into the arrays.
     */
    public static void loadLevelData() {
        GameCanvasScreen.loadResource(6);
        byte[] imageSizeBytes = GameCanvasScreen.getBytes(6, 0);
        // size counts 16-bit values; they form one (width, height) pair per image, so the entry
        // needs an even count.
        int size = imageSizeBytes.length >> 1;
        GameCanvasScreen.imageSizes = new int[size / 2][2];
        for (int i = 0; i < size; ++i) {
            // Values are big-endian signed 16-bit numbers: the high byte keeps its sign through
            // the shift and the low byte is masked, so bytes 0xFF, 0x9C give -256 | 156 = -100.
            int value = (imageSizeBytes[i << 1] << 8) | (imageSizeBytes[(i << 1) + 1] & 255);
            GameCanvasScreen.imageSizes[i / 2][i % 2] = value;
        }

        byte[] levelBytes = GameCanvasScreen.getBytes(6, 1);
        int levelCount = levelBytes.length >> 1;
        // The value count must be a multiple of eight, one row per eight values.
        levelTable = new int[levelCount / 8][8];
        for (int i = 0; i < levelCount; i++) {
            int value = (levelBytes[i << 1] << 8) | (levelBytes[(i << 1) + 1] & 255);
            levelTable[i / 8][i % 8] = value;
        }

        byte[] frameBytes = GameCanvasScreen.getBytes(6, 2);
        int pos = 0;
        // 43 entries, one per object index, each read as a count byte followed by that many
        // animation records of single signed bytes.
        gameScreen.frameTable = new int[43][][];
        for (int i = 0; i < 43; i++) {
            int frameCount = frameBytes[pos++];
            gameScreen.frameTable[i] = new int[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                // A record's first byte is its length minus 11 and is kept as element 0, so a
                // first byte of 2 gives a 13-byte record.
                int num = 11 + frameBytes[pos];
                // Record fields used here: 1 is the layer (of record 0), 2 is copied to object
                // element 9, 3 is the image index, 4 the start value, 5 a parameter, 6 the random
                // range, 8 the action on a hit and 9 the score change.
                gameScreen.frameTable[i][f] = new int[num];
                for (int j = 0; j < num; j++) {
                    gameScreen.frameTable[i][f][j] = frameBytes[pos++];
                }
            }
        }
        GameCanvasScreen.unloadResource(6);
    }

    /**
     * A round starts with 10 shots and 90 seconds ("1:30"). The generator is reseeded from the
     * clock, and rows timed for second 90 spawn at once.
     */
    public static void startGame() {
        // Slots still held by the objects of the last round are free again.
        for (int i = 0; i < levelTable.length && levelTable[i][0] < -90; i++)
            levelTable[i][3] = 1;
        // Clearing the list skips removeObject, so the loop above is what frees the slots; it
        // reaches only slot rows placed before the first row with a time of -90 or more.
        activeObjects = new Vector();
        score = 0;
        shotsLeft = 10;
        secondsLeft = 90;
        timeText = "1:30";
        lastTickMillis = System.currentTimeMillis();
        random = new Random(lastTickMillis);
        spawnForTime();
    }

    /**
     * Call repeatedly. It acts only once at least 1000 ms have passed, and the next second is
     * counted from this call, so lateness is not carried over.
     */
    public static void tickClock() {
        long nowMillis = System.currentTimeMillis();
        if (nowMillis - lastTickMillis >= 1000L) {
            lastTickMillis = nowMillis;
            secondsLeft--;

            // Below zero the round ends via state 12 with a vibration; the spawning steps below
            // still run for that tick.
            if (secondsLeft < 0) {
                gameScreen.vibrate();
                gameScreen.setState(12);
            }
            // Minutes can only be 0 or 1, which covers the 0..90 range of a round: 75 gives 1:15
            // and 9 gives 0:09.
            String timeString = secondsLeft >= 60 ? "1" : "0";

            int s = secondsLeft % 60;
            timeString = timeString + ":" + (s < 10 ? "0" + s : "" + s);
            timeText = timeString;
            trySpawnByChance();
            spawnForTime();
        }

    }

    /**
     * Places the score above the first of the seven ranked rows whose value it strictly exceeds,
     * so a tie ranks below the older entry. Rows from there down shift by one and the seventh
     * drops off: with the default values, 240 lands at index 3, rows 3..5 move to 4..6 and the old
     * row 6 (100) is gone. The new row gets a blank name. With the default values, a score of 100
     * or less places nowhere.
     */
    public static void recordHighscore() {
        int insertIndex = -1;
        for (int i = 0; i < HIGHSCORE_ROWS-3; i++) {
            if (score <= highscoreValues[i])
                continue;
            insertIndex = i;
            int shift = HIGHSCORE_ROWS-3 - i - 1;
            System.arraycopy(highscoreNames, i, highscoreNames, i + 1, shift);
            System.arraycopy(highscoreValues, i, highscoreValues, i + 1, shift);
            break;
        }

        if (insertIndex >= 0) {
            highscoreNames[insertIndex] = " ";
            highscoreValues[insertIndex] = score;
        }

        rankIndex = insertIndex;
        newHighscore = (insertIndex >= 0);
        isTopRank = (insertIndex == 0);
    }

    /**
     * Rolls 0..99 and spawns the first row whose column 0 is at least the roll, so positive rows
     * act as rising cumulative thresholds; timed and slot rows are negative and never match. With
     * thresholds 30 and 60, a roll of 45 picks the second. A roll above every threshold spawns
     * nothing, and nothing spawns while 50 or more objects are active.
     */
    public static void trySpawnByChance() {
        int roll = randomInRange(0, 99);

        int[] chosenRow=null;
        int i;
        for (i=0; i < levelTable.length; i++) {
            int[] row = levelTable[i];
            if(roll <= row[0]) {
                chosenRow=row;
                break;
            }
        }

        if(i>=levelTable.length)
            return;

        if (activeObjects.size() < 50) {
            spawnObject(chosenRow);
        }
    }

    /**
     * Spawns each row timed for the current second. The scan stops at the first positive row, so
     * all timed rows must come before the chance rows. Slot rows never fire, since their times
     * exceed 90.
     */
    public static void spawnForTime() {
        for (int i = 0; i < levelTable.length; i++) {
            int[] row = levelTable[i];
            int time = row[0];

            if (time > 0) {
                return;
            }

            if (-time == secondsLeft && row[1] >= 0) {
                spawnObject(row);
            }
        }
    }

    public static void spawnObject(int[] levelRow) {
        int objectIndex = levelRow[1];
        // The layer comes from the object's first animation record.
        int layer = gameScreen.frameTable[objectIndex][0][1];
        int x = 0;
        int y = 0;
        int spreadX = levelRow[6];
        int spreadY = levelRow[7];
        int levelIndex = -1;

        // Mode 0 places the object at the base position plus a random spread, mode 1 adds the
        // layer's current offset to x, and mode 2 takes a free slot or gives up when none is free.
        switch (levelRow[3]) {
            case 0:
                x = levelRow[4] + (spreadX > 0 ? randomInRange(0, spreadX - 1) : 0);
                y = levelRow[5] + (spreadY > 0 ? randomInRange(0, spreadY - 1) : 0);
                break;
            case 1:
                // layerOffsets are in eighths of a pixel, hence >> 3.
                x = levelRow[4] + (gameScreen.layerOffsets[layer] >> 3);
                y = levelRow[5] + (spreadY > 0 ? randomInRange(0, spreadY - 1) : 0);
                break;
            case 2:
                // take a free spawn point among the five rows starting at the object's -100 marker row
                int startOffset = randomInRange(0, 4);
                boolean spawned = false;
                for(int i=0;i<levelTable.length;i++) {
                    int[] row = levelTable[i];
                    if (row[0] != -100) {
                        if (row[0] >= -90)
                            break;
                        continue;
                    }

                    if (row[1] == objectIndex) {
                        for (int k = i; k < i + 5; k++) {
                            // index covers the marker row and the four rows after it, starting at
                            // a point set by i and startOffset: with i = 5 and startOffset 2 it
                            // tries 7, 8, 9, 5, 6.
                            int index = i+(k + startOffset) % 5;

                            int[] r = levelTable[index];

                            if (r[3] == 1) {
                                levelIndex=index;
                                x = r[4];
                                y = r[5];
                                // Marks the slot as taken; removeObject or startGame frees it
                                // again.
                                r[3] = 0;
                                spawned = true;
                                break;
                            }
                        }

                        break;
                    }

                }

                if (!spawned)
                    return;
        }

        // Insertion keeps activeObjects ordered. The new object goes before the first object on a
        // lower layer, or before one on the same layer with a larger y whose index is 25 or more;
        // otherwise it is appended.
        int targetPos = activeObjects.size();

        for(int i=0;i<activeObjects.size();i++) {
            int[] o=(int[])activeObjects.elementAt(i);

            if (o[1] < layer || (o[1] == layer && o[3] > (y << 3) && o[0] >= 25)) {
                targetPos = i;
                break;
            }
        }

        // Record layout: 0 object index, 1 layer, 2 and 3 position in eighths of a pixel, 4 column
        // 2 of the level row, 5 to 9 set by setAnimation, 10 and 11 the last score change and a
        // count set by applyScore, 12 the slot row or -1.
        int[] newObject = new int[13];
        newObject[0] = objectIndex;
        newObject[1] = layer;
        newObject[11] = -1;
        newObject[10] = -1;
        newObject[2] = x << 3;
        newObject[3] = y << 3;
        newObject[4] = levelRow[2];
        newObject[12] = levelIndex >= 0 ? levelIndex : -1;

        activeObjects.insertElementAt(newObject,targetPos);
        // force is needed here: the new record's animation index is already 0, so without it the
        // start value in element 5 would stay 0.
        setAnimation(newObject, 0, true);
    }

    /**
     * Takes a position in activeObjects, not an object index, and frees the object's slot row
     * before removing it.
     */
    public static void removeObject(int objectIndex) {
        int levelIndex = ((int[]) activeObjects.elementAt(objectIndex))[12];

        if (levelIndex >= 0) {
            levelTable[levelIndex][3] = 1;
        }

        activeObjects.removeElementAt(objectIndex);
    }

    /**
     * Returns the last matching object in list order, or null; -1 matches any value. runAction
     * cases 0 to 4 need the object they search for to be active.
     */
    public static int[] findObject(int objectIndex, int levelIndex) {
        int[] result = null;
        for (int i = 0; i < activeObjects.size(); i++) {
            int[] obj = (int[]) activeObjects.elementAt(i);
            if ((objectIndex == -1 || objectIndex == obj[0]) && (levelIndex == -1 || levelIndex == obj[12])) {
                result = obj;
            }
        }
        return result;
    }

    /**
     * Reads the current animation before switching. Element 5 is reset only when forced, or when
     * the new animation's start value or random range differs, so switching between animations
     * that share both keeps the running value. The random part can be negative: with start 50 and
     * range 10, nextInt() % 10 gives 41..59.
     */
    public static void setAnimation(int[] object, int animIndex, boolean force) {
        int objectIndex = object[0];
        int[] animData = gameScreen.frameTable[objectIndex][animIndex];
        int[] currentAnim = gameScreen.frameTable[objectIndex][object[7]];
        int value = animData[4];
        int currentValue = currentAnim[4];
        int param = animData[5];
        int randomRange = animData[6];
        int currentRandomRange = currentAnim[6];

        object[7] = animIndex;
        object[8] = 0;
        object[9] = animData[2];

        if (force || value != currentValue || randomRange != currentRandomRange) {
            object[5] = value;
            if (randomRange != 0) {
                object[5] += random.nextInt() % randomRange;
            }
        }

        object[6] = param;
    }

    /**
     * Runs an action for object. It returns false when the action cannot happen, after switching
     * object to a fallback animation (7 or 16).
     */
    public static boolean runAction(int[] object,int action) {
        switch (action) {
            case 0:
                // Cases 0 to 2 switch the last active object of index 8, 9 or 6 to animation 1,
                // score it and show a message string.
                int[] target = findObject(8, -1);
                setAnimation(target, 1, false);
                applyScore(target);
                gameScreen.message = GameCanvasScreen.getString(41);
                break;
            case 1:
                target = findObject(9, -1);
                setAnimation(target, 1, false);
                applyScore(target);
                gameScreen.message = GameCanvasScreen.getString(41);
                break;
            case 2:
                target = findObject(6, -1);
                setAnimation(target, 1, false);
                applyScore(target);
                gameScreen.message = GameCanvasScreen.getString(42);
                break;
            case 3:
                target = findObject(10, -1);
                // Once the object of index 10 has reached animation 4, the caller's object goes to
                // animation 7 instead.
                if (target[7] >= 4) {
                    setAnimation(object, 7, false);
                    return false;
                }
                break;
            case 4:
                target = findObject(10, -1);
                // The score comes from the animation just switched to, unlike shoot, which scores
                // before switching.
                setAnimation(target, target[7] + 1, false);
                applyScore(target);
                if (target[7] == 4) {
                    gameScreen.message = GameCanvasScreen.getString(43);
                }
                break;
            case 5:
                applyScore(object);
                break;
            case 6:
                // The partner sits in the slot row five above this object's own, so an object in
                // slot row 17 looks for one in row 12.
                target = findObject(-1, object[12] - 5);
                if (target != null) {
                    setAnimation(target, 12, false);
                    applyScore(target);
                } else {
                    setAnimation(object, 16, false);
                    return false;
                }
                break;
            case 7:
                target = findObject(-1, object[12] - 5);
                if (target == null) {
                    setAnimation(object, 16, false);
                    return false;
                }
                break;
            case 8:
                int layer = object[1];
                int image = gameScreen.frameTable[object[0]][object[7]][3];
                int width = GameCanvasScreen.imageSizes[image][0] << 3;
                int halfWidth = width>>1;
                // The box is mirrored by element 4. With a 32-pixel image (256 eighths), element 4
                // = 1 gives offset 0 and x from objectX-256 to objectX-128, while 0 gives offset
                // 384 and x from objectX+128 to objectX+256.
                int flipOffset = halfWidth*3*(1-object[4]);
                int height = GameCanvasScreen.imageSizes[image][1] << 3;
                int objectX = object[2];
                int objectY = object[3];

                for (int j = 0; j < activeObjects.size(); j++) {
                    int[] o = (int[])activeObjects.elementAt(j);
                    // Only the first object of index 27 or 28 inside the box switches to animation
                    // 2.
                    if (o[1] == layer && (o[0] == 27 || o[0] == 28) && o[2] >= objectX-width+flipOffset && o[2] <= objectX-halfWidth+flipOffset && o[3] >= objectY-height && o[3] <= objectY+height) {
                        setAnimation(o,2,false);
                        break;
                    }
                    // Given the list order, no object after one on a lower layer can share this
                    // layer.
                    if (o[1] < layer)
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Every shot costs one, hit or miss. Returns false once no shot is left.
     */
    public static boolean shoot(int x, int y) {
        if (shotsLeft > 0) {
            int margin = 4;
            int marginSize = margin << 1;
            // hit-test from the topmost object down, with a small margin around each sprite
            for (int i = activeObjects.size() - 1; i >= 0; i--) {
                int[] obj = (int[]) activeObjects.elementAt(i);
                // Objects on negative layers cannot be hit.
                if (obj[1] >= 0) {
                    // The layer offset is subtracted from x, both coordinates go from eighths to
                    // pixels, and the box grows 4 pixels on each side: a 20 by 10 sprite at left
                    // 50 accepts x from 46 to 73.
                    int left = ((obj[2] - gameScreen.layerOffsets[obj[1]]) >> 3) - margin;
                    int top = (obj[3] >> 3) - margin;
                    int[] frameData = gameScreen.frameTable[obj[0]][obj[7]];
                    int image = frameData[3];
                    int width = GameCanvasScreen.imageSizes[image][0] + marginSize;
                    int height = GameCanvasScreen.imageSizes[image][1] + marginSize;
                    if (x >= left && x < left + width && y >= top && y < top + height) {
                        int action = frameData[8];
                        // A negative action leaves the object unshootable, and the search goes on
                        // to the objects below.
                        if (action >= 0) {
                            // Scores with the animation that was hit, before switching to the
                            // action's animation.
                            applyScore(obj);
                            setAnimation(obj, action, false);
                            break;
                        }
                    }
                }
            }

            shotsLeft--;
            return true;
        }

        return false;
    }

    /**
     * Takes the change from the current animation. A zero change leaves everything as it is;
     * otherwise the change and a count of 3 are stored on the object and the score is floored at
     * 0.
     */
    public static void applyScore(int[] object) {
        int animIndex = object[7];
        int[] frameData = gameScreen.frameTable[object[0]][animIndex];
        int delta = frameData[9];
        if (delta != 0) {
            object[10] = delta;
            object[11] = 3;
            score = Math.max(0, score + delta);
        }
    }

    /**
     * Refills the shots to 10 at a cost of 5 points, floored at 0.
     */
    public static void reload() {
        shotsLeft = 10;
        score = Math.max(0, score - 5);
    }

    public static void loadHighscores() {
        try {
            // Without a record, a fresh session key is drawn but not saved here; a read error
            // keeps the entries read so far.
            byte[] data = GameCanvasScreen.readRecord(HIGHSCORES_KEY);
            if (data == null) {
                sessionKey = random.nextLong();
                return;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            // Reads exactly what saveHighscores writes, in the same order.
            for (int i = 0; i < HIGHSCORE_ROWS-3; i++) {
                highscoreNames[i] = dis.readUTF();
                highscoreValues[i] = dis.readInt();
            }

            sessionKey = dis.readLong();
            dis.close();
            bis.close();
        } catch (Exception _ex) {
        }
    }

    public static void saveHighscores() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Layout: for each of seven rows, a UTF name and an int score, then the session key as
            // a long.
            for (int i = 0; i < HIGHSCORE_ROWS-3; i++) {
                dos.writeUTF(highscoreNames[i]);
                dos.writeInt(highscoreValues[i]);
            }
            dos.writeLong(sessionKey);
            byte[] data = bos.toByteArray();
            GameCanvasScreen.writeRecord(HIGHSCORES_KEY, data);
            dos.close();
            bos.close();
        } catch (IOException e) {
            // Write failures are only appended to the error log.
            GameCanvasScreen.errorLog += e.toString() + "\n";
        }
    }

    /**
     * Returns min..max inclusive and needs max >= min. Shifting by 5 bounds the value well inside
     * int range, so Math.abs never sees Integer.MIN_VALUE; randomInRange(0, 4) gives one of five
     * values.
     */
    public static final int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt() >> 5) % (max - min + 1);
    }

    /**
     * Reads the server base address from the application property Url, with a built-in fallback.
     */
    public Game() {
        serverUrl = getAppProperty("Url");
        if (serverUrl == null)
            serverUrl = "http://highscores.example/mhi";
    }

    /**
     * The screen is created once and reused when the app resumes, so the static state survives a
     * pause; its thread is started only if it is not running.
     */
    public void startApp() {
        if (gameScreen == null)
            gameScreen = new GameCanvasScreen(this);
        if (!gameScreen.thread.isAlive())
            gameScreen.thread.start();
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Sends one comma-separated text line: trimmed name, score, 1 or 0 for complete, session key
     * and the fixed number 105. postTo returns at once, and parseServerReply picks up the reply
     * later. An IOException while writing the body sends the screen to state 16.
     */
    public static void submitScore(boolean complete) {
        try {
            uploader = new HighscoreUploader();
            uploader.openRequestStream().write((
                    playerName.trim() + ","
                    + score + ","
                    + (complete ? 1 : 0) + ","
                    + sessionKey + ","
                    + 105
            ).getBytes());
            uploader.postTo(serverUrl + "/highscore.php/");
        } catch (IOException e) {
            gameScreen.setState(16);
        }
    }

    /**
     * Poll after submitScore. It acts only once the uploader reports DONE or FAILED.
     */
    public static void parseServerReply() {
        String response = null;
        int count = 0;

        if (uploader.status == HighscoreUploader.STATUS_DONE) {
            try {
                // reply format: code;count;name;score;name;score...;text
                response = new String(uploader.responseBody);
                int marker = response.indexOf(";");
                int responseCode = Integer.parseInt(response.substring(0, marker));
                response = response.substring(marker + 1);

                int state = 0;
                serverCode = 0;
                // -5 leads to state 6, -4..-1 to state 16 with the code kept, and 0 and every
                // other code to state 17.
                switch (responseCode) {
                    case -5:
                        state = 6;
                        break;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        serverCode = responseCode;
                        state = 16;
                        break;
                    case 0:
                        state = 17;
                        break;
                    default:
                        serverCode = responseCode;
                        state = 17;
                }

                int i = 0;
                marker = response.indexOf(";");
                if (marker < 0)
                    marker = response.length();
                count = Integer.parseInt(response.substring(0, marker));

                // The reply 3;2;A;120;B;90;hi gives code 3, count 2, rows A 120 and B 90, and the
                // text hi. At most seven rows are read, whatever the count says.
                for (i = 0; i < Math.min(count, TOP_LIST_SIZE+2); i++) {
                    response = response.substring(marker + 1);
                    marker = response.indexOf(";");
                    serverNames[i] = response.substring(0, marker);
                    response = response.substring(marker + 1);
                    marker = response.indexOf(";");
                    if (marker < 0)
                        marker = response.length();
                    serverScores[i] = Integer.parseInt(response.substring(0, marker));
                }
                // What follows the list is the server's text.
                messageText = marker < response.length() ? response.substring(marker + 1) : "";

                gameScreen.setState(state);
                uploader.status = HighscoreUploader.STATUS_IDLE;
            } catch (Exception e) {
                // Any malformed reply, such as a missing separator or a non-number, ends here as
                // code -6.
                serverCode = -6;
                gameScreen.setState(16);
            }
        } else if (uploader.status == HighscoreUploader.STATUS_FAILED) {
            // No reply: state 16 tells a failed connection by code 0.
            serverCode = 0;
            gameScreen.setState(16);
        }
    }

}
