/*
 * Runs the playing screen of a Java ME game: a cannon at the bottom fires a hook up the screen at
 * figures that walk across rows, and each hit adds or subtracts points. A loop thread measures
 * each frame's time, advances the state machine through renderFrame(null), asks for a repaint and
 * waits until drawScene has drawn that frame before ticking again. Game state sits in plain int
 * fields and a per-figure int[10] table, with horizontal positions on a 0..1024 scale that are
 * turned into pixels only when drawn. resetGame loads graphics before animations, because
 * animation bounds are measured from the loaded sprites, and saveState and loadState must keep the
 * same field order. Level-end and game-end sequences free images, show results and then pass
 * control to the listener through commands.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Extends BaseScreen, which handles every screenState other than 2; painting, the loop and the
 * keys here act only when screenState is 2 and otherwise defer to the superclass.
 */
public final class GameScreen extends BaseScreen implements Runnable
{
    /**
     * The current loop thread; run keeps looping only while this field still refers to it, so
     * assigning a new thread retires the older one.
     */
    private Thread gameThread;
    /**
     * Cleared by hideNotify and by the end sequences to stop the loop, and set again by showNotify
     * when it starts a thread.
     */
    private boolean running;
    /**
     * Set by the loop before repaint() and cleared at the end of drawScene; the loop polls it
     * every 33 ms, so the game does not advance again before the previous frame has been drawn.
     */
    private boolean repaintPending;
    private long lastFrameTime;
    private long lastSecondStart;
    /**
     * Milliseconds since the previous tick, capped at 100 in run so that a stall does not make the
     * game jump.
     */
    private int frameDelta;
    private int fpsCounter;
    private int frameCost;
    /**
     * Font glyphs for 0-9 at indices 0-9, then '/', 'X' and '-' at 10, 11 and 12, chosen in
     * loadResources.
     */
    private Image[] digitImages;
    /**
     * Realized players in the order of soundPaths in loadResources; an entry stays null when its
     * player could not be created, and every caller here checks for null before playing.
     */
    public Object[] sounds;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Horizontal step between HUD digits: the width of the '0' glyph plus one pixel of spacing.
     */
    private int digitAdvance;
    private int digitHeight;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    /**
     * Indexed by resultImageIndex: 0 after a failed level or a low rating, 1 for a middle rating,
     * 2 for a passed level or a high rating.
     */
    public static String[] resultImagePaths = { "/lost.png", "/bwin.png", "/gwin.png" };

    /**
     * Sky colour per level, indexed by levelIndex in level mode; the timed mode always uses the
     * first entry.
     */
    private static final int[] bgColors  = { 0xfff5c8, 0xcaf3ff, 0xcbdbf5, 0x9eaaff, 0x075e95 };
    /**
     * Hits needed to pass each level, indexed by levelIndex; also shown after '/' in the HUD and
     * put into the level intro text.
     */
    private static final int[] shotCounts= { 4, 5, 6, 7, 8 };
    /**
     * Pixel height above the bottom of the screen for each row, indexed by a figure's row field;
     * figures use rows 2 to 5.
     */
    private static final int[] rowOffsets= { 0, 12, 24, 36, 48, 70 };
    /**
     * 34 pixels: the height the hook mark climbs over a full 1024 of hook progress.
     */
    private static final int rowSpan = rowOffsets[5] - rowOffsets[3];

    /**
     * Twelve animations read by loadAnimations: 0-7 belong to the figure types and 8-11 are the
     * cannon character's poses. Each frame is a list of int[] parts. Part 0 holds the frame's
     * duration in ticks of 2 ms; each later part holds an image index, x, y, and the x and y drift
     * applied across the frame.
     */
    private int[][][][] animations;
    /**
     * Tick counter and current frame per figure type; every figure of one type shares them, so all
     * figures of a type move in step.
     */
    private int[] animTicks;
    private int[] animFrames;
    /**
     * Same counters for the four character poses.
     */
    private int[] secondaryTicks;
    private int[] secondaryFrames;
    /**
     * Current frame of each type's animation, refreshed by updateAnimations and read by drawScene.
     */
    private int[][][] entityAnims;
    private int[][][] characterAnims;
    /**
     * Share of the current frame already played, 0..1024, used to interpolate each part's drift.
     */
    private long[] entityAnimProgress;
    private long[] characterAnimProgress;
    /**
     * Bounding box of each animation over all its frames, in pixels, measured from part offsets
     * and image sizes. spriteTops holds the greatest y reached, which is the box's lower edge.
     */
    private int[] spriteWidths;
    private int[] spriteHeights;
    private int[] spriteCenterX;
    private int[] spriteTops;
    private Image optionsImage;
    /**
     * Images at fixed indices: 0-4 are read from the files named in loadGraphics, 5-7 come from
     * the sprite pack; 6 and 7 are the two scrolling images.
     */
    private Image[] hudImages;
    /**
     * Nine hook marks: 0-4 are shown while the hook flies, chosen by height, and 5-8 after it
     * stops.
     */
    private Image[] splatImages;
    private Image[] resultImages;
    /**
     * Part images for the character poses: set 0 serves animation 8 and set 1 serves 9-11; set 4
     * is the looping background figure and set 5 is indexed by animFrame.
     */
    private Image[][] animImages;
    /**
     * For each figure type, one Sprite per part image, so mirroring can be set for each draw.
     */
    private Sprite[][] entitySprites;
    /**
     * One sprite per figure type, drawn in place of the animation once that figure is hooked.
     */
    private Sprite[] hookSprites;
    /**
     * Off-screen images that hold the rendered hit counter, score and multiplier; each is redrawn
     * only when its dirty flag is set and copied to the screen every frame.
     */
    private Image topBarImage;
    private Image scoreImage;
    private Image multiplierImage;
    private Image progressImage;
    private Graphics topBarGraphics;
    private Graphics scoreGraphics;
    private Graphics multiplierGraphics;
    private boolean topBarDirty;
    private boolean scoreDirty;
    private boolean multiplierDirty;
    /**
     * One int[10] per figure: 0 and 1 the x and y anchors in pixels, 2 the position on the 0..1024
     * scale, 3 the row, 4 the facing (0 walks leftwards and is drawn mirrored), 5 half its width
     * in 0..1024 units, 6 its height, 7 its type, 8 its spawn time or the time its state began, 9
     * its state: 0 waiting, 1 walking, 2 hooked, 3 gone.
     */
    private int[][] entities = null;
    /**
     * Number of rows of entities that updates and hit tests scan; always set together with
     * entities.
     */
    private int entityCount = 0;
    private Random random = new Random();
    /**
     * Game clock in ms. During play it drives spawns and timeouts; in states 0, 3 and 4 it is
     * reset and reused as the timer of the intro and result sequences.
     */
    private int elapsedTime = 0;
    /**
     * 0 intro message, 1 playing, 2 play frozen while the character reacts to a special hit, 3
     * level-end sequence, 4 game-end sequence.
     */
    private int gameState = 0;
    /**
     * 0 plays numbered levels from map files; 1 is a timed mode with random waves.
     */
    private int gameMode = 1;
    /**
     * 0 idle, 1 charging power, 2 flying, 3 stopped on a hit figure, 4 stopped after a miss.
     */
    private int hookPhase = 0;
    /**
     * Milliseconds of charge; it also sets the flight length, because a flight ends once its
     * progress passes this value.
     */
    private int powerCharge = 0;
    /**
     * Cannon position frozen at launch on the 0..1024 scale; the flight reaches this x at progress
     * 1024.
     */
    private int aimX = 0;
    /**
     * Flight progress in ms during phase 2, and the elapsedTime at which phase 3 or 4 began.
     */
    private int phaseStartTime = 0;
    private int hookX = 0;
    private int hookY = 0;
    /**
     * Row the hook is passing, derived from hookY in tryHookEntity; drawScene draws the hook mark
     * right after that row's figures.
     */
    private int hookLane = 0;
    private int releaseTime = 0;
    /**
     * False from launch until a figure is hit; when it is false, a stopped mark is drawn one row
     * gap lower.
     */
    private boolean hookLaunched = false;
    /**
     * Hook x where the flight crosses each row, computed at launch; entries 1-6 are set there, and
     * entry 0 keeps its earlier value.
     */
    private int[] laneX = new int[7];
    /**
     * 0..1024 with 512 in the centre; moved by one unit per ms while left or right is held.
     */
    private int cannonX = 0;
    /**
     * 1 after a negative hit, 2 after hitting type 3 or 4; chooses the character's reaction pose
     * in state 2.
     */
    private int resultType = 0;
    private int resultStartTime = 0;
    private boolean chargingPower = false;
    /**
     * Point-worthy figures in this level or round; types 5, 6 and 7 are not counted.
     */
    private int targetCount = 0;
    private int hitCount = 0;
    /**
     * Multiplies each hit's points and then grows by one, up to 99; a miss or a negative hit
     * resets it to 1.
     */
    private int multiplier = 1;
    /**
     * Index of the figure last hit, or -1; while it is set, the multiplier area blinks and shows
     * that figure's points for 2048 ms.
     */
    private int hookedIndex = -1;
    private int hookedTime = 0;
    private int levelIndex = 0;
    private String message;
    private int messageWidth;
    private int messageHeight;
    private int resultImageIndex;
    private String[] resultTexts = new String[2];
    /**
     * Index into animImages[5], which holds two images; reset to 0 when a stopped hook clears.
     */
    private static int animFrame = 0;
    /**
     * Summed over passed levels or over the timed round; their ratio sets the final rating.
     */
    private int totalTargets = 0;
    private int totalHits = 0;
    /**
     * Score and multiplier at the start of the level; restored when a level is failed so it is
     * replayed from the same score.
     */
    private int savedScore = 0;
    private int savedMultiplier = 1;
    /**
     * Waves of the current level built by loadLevelMap, each a list of int[10] figure templates.
     */
    private int[][][] levelData;
    /**
     * Index of the wave now on screen.
     */
    private int levelCursor;
    /**
     * Value from readCheatCode in keyPressed, read once and cleared by the playing state; -1 means
     * none, and 0-4 end the round at once with different hit counts.
     */
    private int pendingAction = -1;

    /**
     * Must run before startLevel or loadState: loadGraphics sizes its HUD images from digitAdvance
     * and digitHeight, which are set here.
     */
    public final void loadResources()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        digitImages = new Image[13];

        String[] labels = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "/", "X", "-" };

        // For each label, takes the first font glyph whose character string contains it; a label
        // that is not found leaves a null entry.
        for (int i = 0; i < 13; i++) {
            for (char glyph = 0; glyph < BaseScreen.resources.fontChars.length; glyph++) {
                if (BaseScreen.resources.fontChars[glyph].indexOf(labels[i]) != -1) {
                    digitImages[i] = BaseScreen.resources.fontImages[glyph];
                    break;
                }
            }
        }

        // Every digit is laid out at the '0' glyph's width plus one pixel.
        digitAdvance = digitImages[0].getWidth() + 1;
        digitHeight = digitImages[0].getHeight();
        sounds = new Object[7];

        String[] soundPaths = { "/splat.wav", "/happy.wav", "/angry.wav", "/whit.wav", "/chit.wav", "/slhit.wav", "/ghit.wav" };

        // A failed stream, or a path with none of the three endings, leaves that entry null: the
        // realize call throws, and the catch moves on to the next sound.
        for (int i = 0; i < sounds.length; i++) {
            try {
                if (soundPaths[i].endsWith("wav")) {
                    sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(soundPaths[i]), "audio/x-wav");
                } else if (soundPaths[i].endsWith("mid")) {
                    sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(soundPaths[i]), "audio/midi");
                } else if (soundPaths[i].toLowerCase().endsWith("mp3")) {
                    sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(soundPaths[i]), "audio/mp3");
                }

                ((Player) sounds[i]).realize();
            } catch (Exception e1) { }
        }

        // The menu reuses the second player.
        BaseScreen.resources.menuSound = sounds[1];

        loadResource("end");
        loadResource("badend");
        loadResource("goodend");
        loadResource("greatend");
        loadResource("complete");
    }

    /**
     * Starts a new game in the given mode from level 0 with score, totals and multiplier cleared.
     * The gauge ends at 100 even if loading throws; the exception is only printed.
     */
    public final void startLevel(int mode, Gauge gauge)
    {
        try {
            gameMode = mode;
            levelIndex = 0;
            score = 0;
            totalTargets = 0;
            totalHits = 0;
            multiplier = 1;
            resetGame(gauge);
        } catch (Exception e1) {
            System.out.println("Exception e " + e1.toString());
        }

        gauge.setValue(100);
    }

    /**
     * Sets up a fresh attempt at the current levelIndex. loadGraphics must come before
     * loadAnimations because the animation bounds are measured from the sprites, and initRound
     * needs those bounds to size the figures. The score and multiplier are remembered so that a
     * failed level restarts from them.
     */
    private void resetGame(Gauge gauge)
    {
        loadGraphics(gauge);
        loadAnimations();
        elapsedTime = 0;
        hookPhase = 0;
        powerCharge = 0;
        aimX = 0;
        // The cannon starts in the centre.
        cannonX = 512;
        hitCount = 0;
        targetCount = 0;
        hookedIndex = -1;
        savedScore = score;
        savedMultiplier = multiplier;
        initRound();
        // Play begins with the intro message.
        gameState = 0;
        System.gc();
        System.out.println(Runtime.getRuntime().freeMemory());
    }

    /**
     * Writes the whole play state as ints and booleans; loadState reads the same fields in the
     * same order, so a field added here must be added there at the same place. levelData is not
     * written, because loadState rebuilds it from the map through resetGame. Returns null if
     * writing fails.
     */
    public final byte[] saveState(Gauge gauge)
    {
        byte[] data = null;

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);

            gauge.setValue(20);
            stream1.writeInt(levelIndex);
            stream1.writeInt(gameMode);
            // Every row of entities is 10 ints wide, which loadState assumes when it reads them
            // back.
            stream1.writeInt(entities.length);

            for (int i = 0; i < entities.length; i++) {
                for (int i1 = 0; i1 < entities[i].length; i1++) {
                    stream1.writeInt(entities[i][i1]);
                }
            }

            stream1.writeInt(entityCount);
            stream1.writeInt(elapsedTime);
            stream1.writeInt(gameState);
            stream1.writeInt(hookPhase);
            stream1.writeInt(powerCharge);
            stream1.writeInt(phaseStartTime);
            stream1.writeInt(hookX);
            stream1.writeInt(hookY);
            stream1.writeInt(hookLane);
            stream1.writeInt(releaseTime);
            stream1.writeInt(aimX);
            stream1.writeBoolean(hookLaunched);
            stream1.writeInt(laneX.length);

            for (int i = 0; i < laneX.length; i++) {
                stream1.writeInt(laneX[i]);
            }

            stream1.writeInt(cannonX);
            stream1.writeInt(resultType);
            stream1.writeInt(resultStartTime);
            stream1.writeBoolean(chargingPower);
            stream1.writeInt(targetCount);
            stream1.writeInt(hitCount);
            stream1.writeInt(multiplier);
            stream1.writeInt(hookedIndex);
            stream1.writeInt(hookedTime);
            stream1.writeInt(animFrame);
            stream1.writeInt(totalTargets);
            stream1.writeInt(totalHits);
            stream1.writeInt(savedScore);
            stream1.writeInt(savedMultiplier);
            stream1.writeInt(levelCursor);
            stream1.writeInt(score);
            data = stream.toByteArray();
        } catch (Exception e1) { }

        return data;
    }

    /**
     * Reads levelIndex and gameMode first because resetGame needs them to reload graphics and the
     * level map; every later read then overwrites what resetGame set. A read failure is printed
     * and leaves the state partly restored, and the gauge still ends at 100.
     */
    public final void loadState(byte[] data, Gauge gauge) throws Exception
    {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            levelIndex = stream.readInt();
            gameMode = stream.readInt();
            resetGame(gauge);
            // Rows are fixed at 10 ints to match saveState.
            entities = new int[stream.readInt()][10];

            for (int i = 0; i < entities.length; i++) {
                for (int i1 = 0; i1 < entities[i].length; i1++) {
                    entities[i][i1] = stream.readInt();
                }
            }

            entityCount = stream.readInt();
            elapsedTime = stream.readInt();
            gameState = stream.readInt();
            hookPhase = stream.readInt();
            powerCharge = stream.readInt();
            phaseStartTime = stream.readInt();
            hookX = stream.readInt();
            hookY = stream.readInt();
            hookLane = stream.readInt();
            releaseTime = stream.readInt();
            aimX = stream.readInt();
            hookLaunched = stream.readBoolean();
            laneX = new int[stream.readInt()];

            for (int i = 0; i < laneX.length; i++) {
                laneX[i] = stream.readInt();
            }

            cannonX = stream.readInt();
            resultType = stream.readInt();
            resultStartTime = stream.readInt();
            chargingPower = stream.readBoolean();
            targetCount = stream.readInt();
            hitCount = stream.readInt();
            multiplier = stream.readInt();
            hookedIndex = stream.readInt();
            hookedTime = stream.readInt();
            animFrame = stream.readInt();
            totalTargets = stream.readInt();
            totalHits = stream.readInt();
            savedScore = stream.readInt();
            savedMultiplier = stream.readInt();
            levelCursor = stream.readInt();
            score = stream.readInt();
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        gauge.setValue(100);
    }

    /**
     * Loads every image once. scoreImage serves as the loaded flag, and releaseImages clears it so
     * the next call reloads. Pack entries are consumed strictly in order, 109 in all (63 figure
     * parts, 9 marks, 21 pose images, 3 background frames, 1 icon, 2 frames, 2 scrolling images
     * and 8 hooked sprites), so these counts must match the pack.
     */
    private void loadGraphics(Gauge gauge)
    {
        if (scoreImage == null) {
            // Only the image table is used, and only the first image of each entry. The gauge
            // moves from 40 to 70 during the read.
            Image[][] images = (Image[][]) loadSpriteSheets(getClass().getResourceAsStream("/char.bsw"), gauge, 40, 70)[0];
            int i = 0;
            // Part image counts per figure type; animations 0-7 index into these rows.
            entitySprites = new Sprite[8][];

            entitySprites[0] = new Sprite[9];
            entitySprites[1] = new Sprite[8];
            entitySprites[2] = new Sprite[9];
            entitySprites[3] = new Sprite[4];
            entitySprites[4] = new Sprite[8];
            entitySprites[5] = new Sprite[9];
            entitySprites[6] = new Sprite[9];
            entitySprites[7] = new Sprite[7];

            for (int i1 = 0; i1 < entitySprites[0].length; i1++) {
                entitySprites[0][i1] = new Sprite(images[i][0]);
                i++;
            }

            for (int i1 = 0; i1 < entitySprites[1].length; i1++) {
                entitySprites[1][i1] = new Sprite(images[i][0]);
                i++;
            }

            for (int i1 = 0; i1 < entitySprites[2].length; i1++) {
                entitySprites[2][i1] = new Sprite(images[i][0]);
                i++;
            }

            for (int i1 = 0; i1 < entitySprites[3].length; i1++) {
                entitySprites[3][i1] = new Sprite(images[i][0]);
                i++;
            }

            for (int i1 = 0; i1 < entitySprites[4].length; i1++) {
                entitySprites[4][i1] = new Sprite(images[i][0]);
                i++;
            }

            for (int i1 = 0; i1 < entitySprites[5].length; i1++) {
                entitySprites[5][i1] = new Sprite(images[i][0]);
                i++;
            }

            for (int i1 = 0; i1 < entitySprites[6].length; i1++) {
                entitySprites[6][i1] = new Sprite(images[i][0]);
                i++;
            }

            for (int i1 = 0; i1 < entitySprites[7].length; i1++) {
                entitySprites[7][i1] = new Sprite(images[i][0]);
                i++;
            }

            splatImages = new Image[9];

            for (int i1 = 0; i1 < splatImages.length; i1++) {
                splatImages[i1] = images[i][0];
                i++;
            }

            animImages = new Image[6][];
            animImages[0] = new Image[9];
            animImages[1] = new Image[12];
            animImages[4] = new Image[4];

            for (int i1 = 0; i1 < animImages[0].length; i1++) {
                animImages[0][i1] = images[i][0];
                i++;
            }

            for (int i1 = 0; i1 < animImages[1].length; i1++) {
                animImages[1][i1] = images[i][0];
                i++;
            }

            // Takes three images for four frames, s, s+1, s+2 and then s+1 again: after the third
            // frame i steps back two, so the fourth reuses the middle image.
            for (int i1 = 0; i1 < animImages[4].length; i1++) {
                animImages[4][i1] = images[i][0];
                i++;

                if (i1 == 2) {
                    i -= 2;
                }
            }

            // After the loop i points at s+2, which is already used, so it moves on to s+3.
            if (animImages[4].length > 0) {
                i++;
            }

            // Entries 0-4 are filled from files below, and 5-7 from the pack here.
            hudImages = new Image[8];
            hudImages[5] = images[i][0];
            i++;
            animImages[5] = new Image[2];

            for (int i1 = 0; i1 < animImages[5].length; i1++) {
                animImages[5][i1] = images[i][0];
                i++;
            }

            hudImages[6] = images[i][0];
            i++;
            hudImages[7] = images[i][0];
            i++;
            hookSprites = new Sprite[8];

            for (int i1 = 0; i1 < hookSprites.length; i1++) {
                hookSprites[i1] = new Sprite(images[i][0]);
                i++;
            }

            try {
                optionsImage = Image.createImage("/Options.png");
                hudImages[0] = Image.createImage("/bg.png");
                hudImages[1] = Image.createImage("/fence.png");
                hudImages[2] = Image.createImage("/hook.png");
                hudImages[3] = Image.createImage("/hit.png");
                hudImages[4] = imageFromBytes(readBytes(getClass().getResourceAsStream("/dennis.bsi")));
                // Wide enough for the hit icon and six digit advances.
                topBarImage = Image.createImage(hudImages[3].getWidth() + digitAdvance * 6, hudImages[3].getHeight());
                topBarGraphics = topBarImage.getGraphics();
                // Seven digits for the score, and the same width for the multiplier row.
                scoreImage = Image.createImage(digitAdvance * 7, digitHeight);
                scoreGraphics = scoreImage.getGraphics();
                multiplierImage = Image.createImage(digitAdvance * 7, digitHeight);
                multiplierGraphics = multiplierImage.getGraphics();

                // The power bar spans the top bar less two pixels, and its height is two digit
                // rows minus the top bar and a 2-pixel gap, but at least 2.
                int i1 = topBarImage.getWidth() - 2;

                int i2;
                if ((i2 = digitHeight * 2 - topBarImage.getHeight() - 2) < 2) {
                    i2 = 2;
                }

                progressImage = Image.createImage(i1, i2);

                Graphics graphics = progressImage.getGraphics();

                // Green-to-red gradient for the power bar
                for (int i3 = 0; i3 < i1; i3++) {
                    // i4 is the column's share of the width in steps of 1/1024; halfway, i4 = 512
                    // gives red 127 and green 127.
                    int i4 = (i3 << 10) / i1;
                    graphics.setColor(255 * i4 >> 10, 255 + (-255 * i4 >> 10), 0);
                    graphics.drawLine(i3, 0, i3, i2);
                }

                // Result images are loaded only when a result screen needs one.
                resultImages = new Image[3];
            } catch (Exception e1) { }
        }
    }

    /**
     * Drops every loaded image so memory can be reclaimed for the result screens. It also clears
     * scoreImage, which makes the next loadGraphics reload everything. It is called when a result
     * sequence reaches 2000 ms, the point from which drawScene uses only the result view.
     */
    public final void releaseImages()
    {
        if (optionsImage != null) {
            optionsImage = null;
        }

        if (hudImages != null) {
            for (int i = 0; i < hudImages.length; i++) {
                hudImages[i] = null;
            }
        }

        if (splatImages != null) {
            for (int i = 0; i < splatImages.length; i++) {
                splatImages[i] = null;
            }
        }

        if (resultImages != null) {
            for (int i = 0; i < resultImages.length; i++) {
                resultImages[i] = null;
            }
        }

        if (entitySprites != null) {
            for (int i = 0; i < entitySprites.length; i++) {
                if (entitySprites[i] != null) {
                    for (int i1 = 0; i1 < entitySprites[i].length; i1++) {
                        entitySprites[i][i1] = null;
                    }
                }
            }
        }

        if (hookSprites != null) {
            for (int i = 0; i < hookSprites.length; i++) {
                hookSprites[i] = null;
            }
        }

        if (animImages != null) {
            for (int i = 0; i < animImages.length; i++) {
                if (animImages[i] != null) {
                    for (int i1 = 0; i1 < animImages[i].length; i1++) {
                        animImages[i][i1] = null;
                    }
                }
            }
        }

        if (topBarImage != null) {
            topBarImage = null;
        }

        if (scoreImage != null) {
            scoreImage = null;
        }

        if (multiplierImage != null) {
            multiplierImage = null;
        }

        if (progressImage != null) {
            progressImage = null;
        }

        if (topBarGraphics != null) {
            topBarGraphics = null;
        }

        if (scoreGraphics != null) {
            scoreGraphics = null;
        }

        if (multiplierGraphics != null) {
            multiplierGraphics = null;
        }
    }

    /**
     * Reads animation0.compiled to animation11.compiled as nested int lists: a frame count, then
     * for each frame a part count, then each part's length and ints. While reading, it measures
     * each animation's bounding box from part offsets and image sizes. A file that fails to read
     * leaves that animation incomplete and its box at zero.
     */
    private void loadAnimations()
    {
        entityAnims = new int[8][][];
        animTicks = new int[8];
        animFrames = new int[8];
        entityAnimProgress = new long[8];
        characterAnims = new int[4][][];
        secondaryTicks = new int[4];
        secondaryFrames = new int[4];
        characterAnimProgress = new long[4];
        animations = new int[12][][][];
        spriteWidths = new int[12];
        spriteHeights = new int[12];
        spriteCenterX = new int[12];
        spriteTops = new int[12];

        for (int i = 0; i < animations.length; i++) {
            try {
                DataInputStream stream;
                int frameCount = (stream = new DataInputStream(getClass().getResourceAsStream("animation" + i + ".compiled"))).readInt();
                animations[i] = new int[frameCount][][];

                int i1 = 0;
                int i2 = 0;
                int i3 = 0;
                int i4 = 0;

                for (int i5 = 0; i5 < frameCount; i5++) {
                    int partCount = stream.readInt();
                    animations[i][i5] = new int[partCount][];

                    for (int i6 = 0; i6 < partCount; i6++) {
                        int partLength = stream.readInt();
                        animations[i][i5][i6] = new int[partLength];

                        for (int i7 = 0; i7 < partLength; i7++) {
                            animations[i][i5][i6][i7] = stream.readInt();
                        }

                        // Track the bounding box of all parts over every frame
                        if (i6 > 0 && i < 8) {
                            // i1 and i2 track the least and greatest x, and i3 and i4 the least
                            // and greatest y. All start at 0, so the box always includes the
                            // origin; part 0 holds timing rather than an image and is skipped.
                            if (i2 < animations[i][i5][i6][1] + entitySprites[i][animations[i][i5][i6][0]].getWidth()) {
                                i2 = animations[i][i5][i6][1] + entitySprites[i][animations[i][i5][i6][0]].getWidth();
                            }

                            if (i4 < animations[i][i5][i6][2] + entitySprites[i][animations[i][i5][i6][0]].getHeight()) {
                                i4 = animations[i][i5][i6][2] + entitySprites[i][animations[i][i5][i6][0]].getHeight();
                            }

                            if (i3 > animations[i][i5][i6][2]) {
                                i3 = animations[i][i5][i6][2];
                            }

                            if (i1 > animations[i][i5][i6][1]) {
                                i1 = animations[i][i5][i6][1];
                            }
                        } else if (i6 > 0 && i >= 8 && i != 12 && i != 13) {
                            int i7 = 0;

                            if (i != 8) {
                                i7 = 1;
                            }

                            if (i2 < animations[i][i5][i6][1] + animImages[i7][animations[i][i5][i6][0]].getWidth()) {
                                i2 = animations[i][i5][i6][1] + animImages[i7][animations[i][i5][i6][0]].getWidth();
                            }

                            if (i4 < animations[i][i5][i6][2] + animImages[i7][animations[i][i5][i6][0]].getHeight()) {
                                i4 = animations[i][i5][i6][2] + animImages[i7][animations[i][i5][i6][0]].getHeight();
                            }

                            if (i3 > animations[i][i5][i6][2]) {
                                i3 = animations[i][i5][i6][2];
                            }

                            if (i1 > animations[i][i5][i6][1]) {
                                i1 = animations[i][i5][i6][1];
                            }
                        }
                    }
                }

                // Example: parts spanning x -10..30 and y -50..0 give width 40, height 50, centre
                // x 10 and spriteTops 0.
                spriteWidths[i] = i2 - i1;
                spriteHeights[i] = i4 - i3;
                spriteCenterX[i] = i1 + spriteWidths[i] / 2;
                spriteTops[i] = i4;
                stream.close();
            } catch (Exception e1) { }
        }

        // Fills the current-frame tables once so drawing has frames before the first tick.
        updateAnimations();
    }

    /**
     * Replays the current level from its start; the score and multiplier are kept as they stand
     * now.
     */
    public final void restart(Gauge gauge)
    {
        resetGame(gauge);
        gauge.setValue(100);
    }

    /**
     * A new loop thread starts whenever the loop has stopped: one still alive may already be past
     * its last look at running, so it ends as it sees that it was replaced. In state 3 or 4 the
     * thread leaves to send its command, and the load that follows starts the loop.
     */
    public final synchronized void showNotify()
    {
        // Held keys are dropped whenever the screen is shown again.
        clearKeys();

        if (screenState != 2) {
            super.showNotify();
        } else if (!paused && !running) {
            if (gameThread == null) {
                running = true;
                gameThread = new Thread(this);
                gameThread.start();
            } else if (gameThread.isAlive()) {
                if (gameState != 3 && gameState != 4) {
                    running = true;
                    gameThread = new Thread(this);
                    gameThread.start();
                }
            } else {
                running = true;
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
    }

    /**
     * Stops the loop; showNotify starts a new thread when the screen returns.
     */
    public final void hideNotify()
    {
        super.hideNotify();
        running = false;
    }

    public final void paint(Graphics graphics)
    {
        if (screenState != 2) {
            super.paint(graphics);
        } else {
            renderFrame(graphics);
        }
    }

    // A null graphics advances the game; otherwise the scene is drawn
    private synchronized void renderFrame(Graphics graphics)
    {
        // Both paths run under this object's monitor, which showNotify also takes, so a tick on
        // the loop thread and a paint through paint never interleave.
        if (graphics == null) {
            tick();
        } else {
            drawScene(graphics);
        }
    }

    /**
     * Runs one frame of game logic with the time measured in run; animations stay frozen during
     * the end sequences.
     */
    private void tick()
    {
        updateState(frameDelta);

        if (gameState != 3 && gameState != 4) {
            updateAnimations();
        }
    }

    /**
     * Advances each figure type's and each pose's animation by half the frame time in ticks,
     * crossing as many frames as the ticks cover and wrapping to frame 0. Figure animations pause
     * in state 2. Pose 0 plays only while charging and pose 1 only while the hook flies; otherwise
     * they are held at frame 0.
     */
    private void updateAnimations()
    {
        if (gameState != 2) {
            for (int i = 0; i < entityAnims.length; i++) {
                animTicks[i] += frameDelta / 2;
                entityAnims[i] = animations[i][animFrames[i]];

                // Example: a frame of 20 ticks with 18 already counted and a 10 ms frame reaches
                // 23 ticks, so 20 are spent and the next frame starts with 3.
                while (animTicks[i] > animations[i][animFrames[i]][0][0]) {
                    animTicks[i] -= animations[i][animFrames[i]][0][0];
                    animFrames[i]++;

                    if (animFrames[i] >= animations[i].length) {
                        animFrames[i] = 0;
                    }

                    entityAnims[i] = animations[i][animFrames[i]];
                }

                // Progress in 1/1024 of the frame: 3 of 20 ticks gives 153.
                entityAnimProgress[i] = (animTicks[i] << 10) / animations[i][animFrames[i]][0][0];
            }
        }

        for (int i = 0; i < characterAnims.length; i++) {
            secondaryTicks[i] += frameDelta / 2;

            if (i == 0 && !chargingPower) {
                secondaryTicks[i] = 0;
                secondaryFrames[i] = 0;
            }

            if (i == 1 && hookPhase != 2) {
                secondaryTicks[i] = 0;
                secondaryFrames[i] = 0;
            }

            characterAnims[i] = animations[i + 8][secondaryFrames[i]];

            while (secondaryTicks[i] > animations[i + 8][secondaryFrames[i]][0][0]) {
                secondaryTicks[i] -= animations[i + 8][secondaryFrames[i]][0][0];
                secondaryFrames[i]++;

                if (secondaryFrames[i] >= animations[i + 8].length) {
                    secondaryFrames[i] = 0;
                }

                characterAnims[i] = animations[i + 8][secondaryFrames[i]];
            }

            characterAnimProgress[i] = (secondaryTicks[i] << 10) / animations[i + 8][secondaryFrames[i]][0][0];
        }
    }

    /**
     * Draws one frame. During play, and for the first 2000 ms of an end sequence, it draws the
     * sky, the scrolling images, the figures row by row with the hook mark, the foreground strip,
     * the character and the HUD. Once a sequence passes 2000 ms it draws only the result image and
     * texts on a solid field.
     */
    public final void drawScene(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if ((gameState != 3 && gameState != 4) || elapsedTime < 2000) {
            if (gameMode == 1) {
                graphics.setColor(bgColors[0]);
            } else {
                graphics.setColor(bgColors[levelIndex]);
            }

            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // The two images scroll one pixel per 50 and per 60 ms and wrap over two and three
            // screen widths, so each is off screen part of the time; the added constants shift
            // their starting points.
            int i = (elapsedTime + 15360) / 50 % (screenWidth * 2);
            int i1 = (elapsedTime + 27648) / 60 % (screenWidth * 3);

            // i is the image's right edge, so the image is drawn only while some of it can be
            // visible.
            if (i > 0 && i < screenWidth + hudImages[6].getWidth()) {
                graphics.drawImage(hudImages[6], i - hudImages[6].getWidth(), 25, Graphics.TOP | Graphics.LEFT);
            }

            if (i1 > 0 && i1 < screenWidth + hudImages[7].getWidth()) {
                graphics.drawImage(hudImages[7], i1 - hudImages[7].getWidth(), 45, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(hudImages[0], 0, screenHeight - hudImages[0].getHeight() - hudImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);

            // The looping figure changes frame every 256 ms over four frames.
            int i2 = elapsedTime / 256 % 4;

            graphics.drawImage(animImages[4][i2], 58, screenHeight - 139 - hudImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(animImages[5][animFrame], 112, screenHeight - 57 - hudImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);

            if (hookPhase == 2 && hookY < 512) {
                graphics.drawImage(hudImages[5], 149, screenHeight - 74 - hudImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            // Figures are not drawn during the end sequences.
            if (entities != null && gameState != 3 && gameState != 4) {
                // Draw back rows first
                for (int i3 = 7; i3 >= 0; i3--) {
                    for (int i4 = 0; i4 < entities.length; i4++) {
                        // Walking figures are always drawn; hooked ones only when bit 2 of
                        // elapsedTime is clear, which makes them flicker.
                        if (entities[i4][3] == i3 && (entities[i4][9] == 1 || (entities[i4][9] == 2 && (elapsedTime & 4) == 0))) {
                            // Turns the 0..1024 position into pixels: 512 on a 240-pixel screen is
                            // x 120. The anchors then place the box so that its lower edge rests
                            // on the row line.
                            int i5 = entities[i4][2] * screenWidth / 1024;
                            int i6 = screenHeight - rowOffsets[entities[i4][3]];
                            int i7 = i5 - entities[i4][0];
                            int i8 = i6 - entities[i4][1];

                            // Facing 0 is drawn mirrored, and shifting by the
                            // animation width keeps the figure in the same box.
                            if (entities[i4][4] == 0) {
                                i7 += spriteWidths[entities[i4][7]];
                            }

                            if (entities[i4][9] == 2) {
                                if (entities[i4][4] == 0) {
                                    hookSprites[entities[i4][7]].setTransform(Sprite.TRANS_MIRROR);
                                    hookSprites[entities[i4][7]].setPosition(i7 - hookSprites[entities[i4][7]].getWidth(), i8);
                                } else {
                                    hookSprites[entities[i4][7]].setTransform(Sprite.TRANS_NONE);
                                    hookSprites[entities[i4][7]].setPosition(i7, i8);
                                }

                                hookSprites[entities[i4][7]].paint(graphics);
                            } else {
                                for (int i9 = 1; i9 < entityAnims[entities[i4][7]].length; i9++) {
                                    int[] is = entityAnims[entities[i4][7]][i9];
                                    // Drift interpolated to the frame's progress and rounded:
                                    // progress 512 and drift 9 give (4608 + 512) / 1024 = 5.
                                    int i10 = (int) ((entityAnimProgress[entities[i4][7]] * entityAnims[entities[i4][7]][i9][3] + 512L) / 1024L);
                                    int i11 = (int) ((entityAnimProgress[entities[i4][7]] * entityAnims[entities[i4][7]][i9][4] + 512L) / 1024L);

                                    Sprite sprite = entitySprites[entities[i4][7]][is[0]];

                                    if (entities[i4][4] == 0) {
                                        sprite.setTransform(Sprite.TRANS_MIRROR);
                                        sprite.setPosition(i7 - entityAnims[entities[i4][7]][i9][1] - i10 - sprite.getWidth(), i8 + entityAnims[entities[i4][7]][i9][2] + i11);
                                    } else {
                                        sprite.setTransform(Sprite.TRANS_NONE);
                                        sprite.setPosition(i7 + entityAnims[entities[i4][7]][i9][1] + i10, i8 + entityAnims[entities[i4][7]][i9][2] + i11);
                                    }

                                    sprite.paint(graphics);
                                }
                            }
                        }
                    }

                    // The hook mark is drawn right after the figures of its row, so rows drawn
                    // later cover it.
                    if (hookLane == i3) {
                        int i4 = 0;

                        // A mark stopped by a miss is drawn lower by the gap to the next row, 12
                        // pixels for rows 0 to 4.
                        if (!hookLaunched) {
                            if (hookLane == 0) {
                                i4 = rowOffsets[1];
                            }

                            if (hookLane > 0 && hookLane < 5) {
                                i4 = rowOffsets[hookLane] - rowOffsets[hookLane - 1];
                            }
                        }

                        if (hookPhase == 2) {
                            // In flight the mark image is hookY / 256: 0 at the start and 4 from
                            // 1024 on.
                            int i5 = hookY * 4 / 1024;
                            // Screen x of the hook, centred: hookX 256 on a 240-pixel screen gives
                            // 120 - 61440 / 1024 = 60, less half the image.
                            int i6 = centerX + (hookX - 512) * screenWidth / 1024 - splatImages[i5].getWidth() / 2;
                            // Climbs rowSpan pixels per 1024 of progress, starting rowOffsets[1]
                            // above the foreground strip.
                            int i7 = screenHeight - hudImages[1].getHeight() - hookY * rowSpan / 1024 - rowOffsets[1] - splatImages[i5].getHeight() / 2;

                            graphics.drawImage(splatImages[i5], i6, i7, Graphics.TOP | Graphics.LEFT);
                        }

                        if (hookPhase == 4 || (hookPhase == 3 && (elapsedTime & 4) == 0)) {
                            int i5;

                            // A stopped mark uses images 5-8, chosen by the same height and capped
                            // at 8.
                            if ((i5 = hookY * 4 / 1024 + 5) > 8) {
                                i5 = 8;
                            }

                            int i6 = centerX + (hookX - 512) * screenWidth / 1024 - splatImages[i5].getWidth() / 2;
                            int i7 = screenHeight - hudImages[1].getHeight() - hookY * rowSpan / 1024 - rowOffsets[1] - splatImages[i5].getHeight() / 2 + i4;

                            graphics.drawImage(splatImages[i5], i6, i7, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

            graphics.drawImage(hudImages[1], 0, screenHeight - hudImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);

            // The character moves a sixth as far as the cannon: cannonX 1024 on a 240-pixel screen
            // shifts it 20 pixels right of centre.
            int i3 = centerX + (cannonX - 512) * screenWidth / 1024 / 6 - spriteWidths[8] / 2;
            // Sinks it along a parabola toward both ends: cannonX 0 gives 262144 / 2048 / 16 = 8
            // pixels lower.
            int i4 = (cannonX - 512) * (cannonX - 512) / 2048 / 16;
            int i5 = screenHeight - hudImages[1].getHeight() * 2 + i4;

            // While a special hit freezes play, pose 2 (after type 3 or 4) or pose 3 (after a
            // negative hit) is drawn centred at the bottom instead of the cannon pose.
            if (gameState == 2) {
                int i6 = 0;

                if (resultType == 2) {
                    i6 = 2;
                } else if (resultType == 1) {
                    i6 = 3;
                }

                int i7 = (screenWidth - spriteWidths[8 + i6]) / 2;
                int i8 = screenHeight - spriteHeights[8 + i6];

                for (int i9 = 1; i9 < characterAnims[i6].length; i9++) {
                    int[] is = characterAnims[i6][i9];
                    int i10 = (int) ((characterAnimProgress[i6] * characterAnims[i6][i9][3] + 512L) / 1024L);
                    int i11 = (int) ((characterAnimProgress[i6] * characterAnims[i6][i9][4] + 512L) / 1024L);

                    graphics.drawImage(animImages[1][is[0]], characterAnims[i6][i9][1] + i10 + i7, characterAnims[i6][i9][2] + i11 + i8, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Pose 1 while the hook flies, pose 0 otherwise.
                int i6 = 0;

                if (hookPhase == 2) {
                    i6 = 1;
                }

                for (int i7 = 1; i7 < characterAnims[i6].length; i7++) {
                    int[] is = characterAnims[i6][i7];
                    int i8 = (int) ((characterAnimProgress[i6] * characterAnims[i6][i7][3] + 512L) / 1024L);
                    int i9 = (int) ((characterAnimProgress[i6] * characterAnims[i6][i7][4] + 512L) / 1024L);

                    graphics.drawImage(animImages[0][is[0]], characterAnims[i6][i7][1] + i8 + i3, characterAnims[i6][i7][2] + i9 + i5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(hudImages[4], centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            drawHud(graphics);

            // The intro shows the level number in level mode and the boxed message built by
            // initRound.
            if (gameState == 0) {
                if (gameMode == 0) {
                    drawText(graphics, wrapText(replace(texts[1], texts[0], mapChars("" + (levelIndex + 1), resources.fontChars)), screenWidth - 5), resources.fontImages, centerX, scoreImage.getHeight() + multiplierImage.getHeight() + digitHeight, Graphics.HCENTER | Graphics.TOP, true, true, true);
                }

                graphics.setColor(0);
                // A black box one pixel larger behind a white one gives a one-pixel border.
                graphics.fillRoundRect((screenWidth - messageWidth) / 2 - 6, screenHeight - messageHeight - hudImages[1].getHeight() - 6, messageWidth + 12, messageHeight + 12, 12, 12);
                graphics.setColor(0xffffff);
                graphics.fillRoundRect((screenWidth - messageWidth) / 2 - 5, screenHeight - messageHeight - hudImages[1].getHeight() - 5, messageWidth + 10, messageHeight + 10, 12, 12);
                drawText(graphics, message, resources.fontImages, centerX, screenHeight - messageHeight - hudImages[1].getHeight(), Graphics.HCENTER | Graphics.TOP, false, false, false);
                graphics.drawImage(hudImages[2], centerX + hudImages[2].getWidth(), screenHeight - hudImages[1].getHeight() + 5, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setColor(0xff1200);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // The result image can be null if it failed to load or was dropped at 10000 ms.
            if (resultImages[resultImageIndex] != null) {
                graphics.drawImage(resultImages[resultImageIndex], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (resultTexts[0] != null) {
                drawText(graphics, resultTexts[0], resources.fontImages, centerX, digitHeight, Graphics.HCENTER | Graphics.TOP, true, true, true);
            }

            if (resultTexts[1] != null) {
                drawText(graphics, resultTexts[1], resources.fontImages, centerX, screenHeight - digitHeight - textHeight(resultTexts[1]), Graphics.HCENTER | Graphics.TOP, true, true, true);
            }
        }

        // Releases the loop, which waits for this flag after each repaint.
        if (screenState == 2) {
            repaintPending = false;
        }
    }

    /**
     * Redraws each cached HUD image only when its dirty flag is set, then copies them to the
     * screen each frame along with the power bar, the options image for two key codes and the
     * pause text. The top bar is not redrawn in state 3.
     */
    private void drawHud(Graphics graphics)
    {
        if (topBarDirty && gameState != 3) {
            topBarGraphics.setColor(0);
            topBarGraphics.fillRect(0, 0, topBarImage.getWidth(), topBarImage.getHeight());

            int i = 0;

            // Digits are centred vertically against the hit icon.
            int i1 = hudImages[3].getHeight() - digitHeight >> 1;

            topBarGraphics.drawImage(hudImages[3], i, 0, Graphics.TOP | Graphics.LEFT);

            int i2;
            // Hits are shown as two digits, so only the count modulo 100 appears.
            topBarGraphics.drawImage(digitImages[hitCount / 10 % 10], i2 = i + (hudImages[3].getWidth() + 1), i1, Graphics.TOP | Graphics.LEFT);

            int i3;
            topBarGraphics.drawImage(digitImages[hitCount % 10], i3 = i2 + digitAdvance, i1, Graphics.TOP | Graphics.LEFT);

            // Level mode shows hits/required; timed mode shows the time left.
            if (gameMode == 0) {
                int i4;
                topBarGraphics.drawImage(digitImages[10], i4 = i3 + digitAdvance, i1, Graphics.TOP | Graphics.LEFT);

                int i5;
                topBarGraphics.drawImage(digitImages[shotCounts[levelIndex] / 10 % 10], i5 = i4 + digitAdvance, i1, Graphics.TOP | Graphics.LEFT);
                topBarGraphics.drawImage(digitImages[shotCounts[levelIndex] % 10], i5 + digitAdvance, i1, Graphics.TOP | Graphics.LEFT);
            } else if (gameMode == 1) {
                // Remaining seconds
                int i4 = (307200 - elapsedTime) / 1024;

                // One empty digit cell separates the hit count from the time.
                int i5 = i3 + digitAdvance;

                int i6;
                topBarGraphics.drawImage(digitImages[i4 / 100 % 10], i6 = i5 + digitAdvance, i1, Graphics.TOP | Graphics.LEFT);

                int i7;
                topBarGraphics.drawImage(digitImages[i4 / 10 % 10], i7 = i6 + digitAdvance, i1, Graphics.TOP | Graphics.LEFT);
                topBarGraphics.drawImage(digitImages[i4 % 10], i7 + digitAdvance, i1, Graphics.TOP | Graphics.LEFT);
            }

            topBarDirty = false;
        }

        if (scoreDirty) {
            scoreGraphics.setColor(0);
            scoreGraphics.fillRect(0, 0, scoreImage.getWidth(), scoreImage.getHeight());

            int i = 0;

            // Seven digits from the millions down; a score above 9,999,999 shows only its low
            // seven digits.
            int i1 = 1000000;

            for (int i2 = 0; i2 < 7; i2++) {
                scoreGraphics.drawImage(digitImages[score / i1 % 10], i, 0, Graphics.TOP | Graphics.LEFT);
                i += digitAdvance;
                i1 /= 10;
            }

            scoreDirty = false;
        }

        if (multiplierDirty) {
            multiplierGraphics.setColor(0);
            multiplierGraphics.fillRect(0, 0, multiplierImage.getWidth(), multiplierImage.getHeight());

            // The X sign starts four digit advances in, leaving the left cells for the hit's
            // points.
            int i = digitAdvance * 4;
            int i1 = multiplier;

            // While a hit is shown, multiplier has already moved past the factor that hit used, so
            // one less is shown, never below 1: after a third hit in a row it is 4 and shows X3,
            // and after a negative hit it is 1 and still shows X1.
            if (hookedIndex != -1 && --i1 == 0) {
                i1 = 1;
            }

            multiplierGraphics.drawImage(digitImages[11], i, 0, Graphics.TOP | Graphics.LEFT);

            int i2;
            multiplierGraphics.drawImage(digitImages[i1 / 10 % 10], i2 = i + digitAdvance, 0, Graphics.TOP | Graphics.LEFT);
            multiplierGraphics.drawImage(digitImages[i1 % 10], i2 + digitAdvance, 0, Graphics.TOP | Graphics.LEFT);

            if (hookedIndex != -1) {
                int points;
                int advance;

                advance = digitAdvance;

                // The hit figure's points: a '-' in the first cell when the value is negative,
                // then three digits.
                if ((points = scoreFor(entities[hookedIndex][7])) < 0) {
                    points = Math.abs(points);
                    multiplierGraphics.drawImage(digitImages[12], advance - digitAdvance, 0, Graphics.TOP | Graphics.LEFT);
                }

                multiplierGraphics.drawImage(digitImages[points / 100 % 10], advance, 0, Graphics.TOP | Graphics.LEFT);

                int i3;
                multiplierGraphics.drawImage(digitImages[points / 10 % 10], i3 = advance + digitAdvance, 0, Graphics.TOP | Graphics.LEFT);
                multiplierGraphics.drawImage(digitImages[points % 10], i3 + digitAdvance, 0, Graphics.TOP | Graphics.LEFT);
            }

            multiplierDirty = false;
        }

        clearArea(graphics, 0, 0, topBarImage.getWidth(), topBarImage.getHeight() + 2 + progressImage.getHeight());
        clearArea(graphics, screenWidth - scoreImage.getWidth(), 0, scoreImage.getWidth(), scoreImage.getHeight() + multiplierImage.getHeight());

        if (chargingPower) {
            int width;
            int i;
            // Fills the bar in proportion to the charge, full at 1024: a 60-pixel bar with charge
            // 512 shows 30 pixels.
            if ((i = (width = progressImage.getWidth()) * powerCharge >> 10) > width) {
                i = width;
            }

            int height = progressImage.getHeight();
            int i1 = hudImages[3].getHeight() + 2;

            // The clip shows only the left part of the prebuilt gradient and is then set back to
            // the full screen.
            graphics.setClip(1, i1, i, height);
            graphics.drawImage(progressImage, 1, i1, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        graphics.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(scoreImage, screenWidth - scoreImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

        // The multiplier row blinks while a hit's points are shown.
        if (hookedIndex != -1) {
            if ((elapsedTime & 4) == 0) {
                graphics.drawImage(multiplierImage, screenWidth - multiplierImage.getWidth(), scoreImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.drawImage(multiplierImage, screenWidth - multiplierImage.getWidth(), scoreImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        if (pressedKey == -6) {
            graphics.drawImage(optionsImage, 0, screenHeight - optionsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else if (pressedKey == -7) {
            graphics.drawImage(optionsImage, screenWidth - optionsImage.getWidth(), screenHeight - optionsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        if (paused) {
            drawText(graphics, wrapText(texts[14], screenWidth - 5), resources.fontImages, centerX, centerY, Graphics.HCENTER | Graphics.TOP, true, true, true);
        }
    }

    /**
     * Game loop for screenState 2. After a one-second pause it ticks, requests a repaint and waits
     * for drawScene to clear repaintPending before the next tick, so the tick rate follows the
     * display. It stops when running is cleared or when another thread has replaced it.
     */
    public final void run()
    {
        if (screenState != 2) {
            super.run();
        } else {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e1) { }

            lastFrameTime = System.currentTimeMillis();
            lastSecondStart = System.currentTimeMillis();

            while (running && gameThread == Thread.currentThread()) {
                frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);

                if (frameDelta > 100) {
                    frameDelta = 100;
                }

                lastFrameTime = System.currentTimeMillis();

                // Starts a new one-second window for the frame counter.
                if (lastFrameTime - lastSecondStart > 1000L) {
                    lastSecondStart += 1000L;
                    fpsCounter = 0;
                }

                renderFrame(null);
                frameCost = (int) (System.currentTimeMillis() - lastFrameTime);

                // Once a tick has stopped the loop, no repaint is awaited.
                if (running) {
                    repaintPending = true;
                    repaint();

                    try {
                        while (repaintPending && running) {
                            Thread.sleep(33L);
                        }
                    } catch (InterruptedException e1) { }
                }
            }

            // Leaving the loop in state 3 or 4 hands control to the listener for the next level or
            // the game end; a replaced thread leaves that to the new one.
            if (gameThread != Thread.currentThread()) {
                return;
            }

            if (gameState == 3) {
                listener.commandAction(levelEndCommand, this);
            }

            if (gameState == 4) {
                listener.commandAction(gameEndCommand, this);
            }
        }
    }

    /**
     * Drops the animation tables and figure rows so they can be reclaimed; resetGame must reload
     * them through loadAnimations and initRound before the game ticks again.
     */
    public final void releaseData()
    {
        if (spriteWidths != null) {
            spriteWidths = null;
        }

        if (spriteHeights != null) {
            spriteHeights = null;
        }

        if (spriteCenterX != null) {
            spriteCenterX = null;
        }

        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null) {
                    entities[i] = null;
                }
            }
        }

        // Clears each level of the nested frame lists from the inside out.
        for (int i = 0; i < animations.length; i++) {
            for (int i1 = 0; i1 < animations[i].length; i1++) {
                for (int i2 = 0; i2 < animations[i][i1].length; i2++) {
                    animations[i][i1][i2] = null;
                }

                animations[i][i1] = null;
            }

            animations[i] = null;
        }
    }

    /**
     * True only during active play, not during the intro, a frozen reaction or the end sequences.
     */
    public final boolean isPlaying()
    {
        if (gameState == 1) {
            return true;
        } else {
            return false;
        }
    }

    // Reads a palette-based sprite pack, filling the gauge from gaugeFrom to gaugeTo while loading
    private static Object[] loadSpriteSheets(InputStream inputStream, Gauge gauge, int gaugeFrom, int gaugeTo)
    {
        Image[][] images = null;
        int[][] timings = null;

        try {
            DataInputStream dataInputStream;
            // The pack starts with its entry count as a char, then a flag that chooses the format
            // byte written into each image header, then an unsigned colour count followed by three
            // bytes per colour.
            images = new Image[(dataInputStream = new DataInputStream(inputStream)).readChar()][];
            timings = new int[images.length][];
            int format = 67;

            if (dataInputStream.readBoolean()) {
                format = -61;
            }

            int colorCount;
            // The count is stored as a byte, so values above 127 read back negative and are moved
            // back into 128-255.
            if ((colorCount = dataInputStream.readByte()) < 0) {
                colorCount += 256;
            }

            byte[] palette = new byte[colorCount * 3];

            for (int i2 = 0; i2 < palette.length; i2++) {
                palette[i2] = dataInputStream.readByte();
            }

            for (int i2 = 0; i2 < images.length; i2++) {
                // A slot already filled by an earlier entry's variant is skipped and nothing is
                // read for it.
                if (images[i2] == null) {
                    byte kind;
                    // Kind 0 is a single image: width and height as chars, then one palette index
                    // byte per pixel.
                    if ((kind = dataInputStream.readByte()) == 0) {
                        char width = dataInputStream.readChar();

                        char height = dataInputStream.readChar();

                        int size = width * height;

                        byte[] imageData;
                        (imageData = new byte[2 + 6 + palette.length + size])[0] = (byte) (palette.length + 6 >> 8);
                        imageData[1] = (byte) (palette.length + 6);
                        imageData[2] = (byte) (width >> 8);
                        imageData[3] = (byte) width;
                        imageData[4] = (byte) (height >> 8);
                        imageData[5] = (byte) height;
                        imageData[6] = (byte) format;
                        imageData[7] = (byte) (palette.length / 3);
                        System.arraycopy(palette, 0, imageData, 8, palette.length);

                        for (int i4 = 0; i4 < size; i4++) {
                            imageData[8 + palette.length + i4] = dataInputStream.readByte();
                        }

                        images[i2] = new Image[]{imageFromBytes(imageData)};

                        // Each variant names the slot it fills and a list of flags that
                        // decodeImage applies to a fresh copy of these bytes.
                        byte variantCount = dataInputStream.readByte();

                        // Variants reuse this image's pixels with transformation flags
                        for (int i4 = 0; i4 < variantCount; i4++) {
                            char variantIndex = dataInputStream.readChar();
                            int[] flags = new int[dataInputStream.readByte()];

                            for (int i5 = 0; i5 < flags.length; i5++) {
                                flags[i5] = dataInputStream.readByte();
                            }

                            byte[] copy = new byte[imageData.length];
                            System.arraycopy(imageData, 0, copy, 0, imageData.length);
                            images[variantIndex] = new Image[]{imageFromBytes(decodeImage(copy, flags))};
                        }
                    } else if (kind == 1) {
                        // Kind 1 is a sequence of frames sharing one slot, followed by a total
                        // duration.
                        Image[] frames = new Image[dataInputStream.readByte()];

                        for (int i6 = 0; i6 < frames.length; i6++) {
                            char frameWidth = dataInputStream.readChar();

                            char frameHeight = dataInputStream.readChar();

                            int frameSize = frameWidth * frameHeight;

                            byte[] frameData;
                            (frameData = new byte[2 + 6 + palette.length + frameSize])[0] = (byte) (palette.length + 6 >> 8);
                            frameData[1] = (byte) (palette.length + 6);
                            frameData[2] = (byte) (frameWidth >> 8);
                            frameData[3] = (byte) frameWidth;
                            frameData[4] = (byte) (frameHeight >> 8);
                            frameData[5] = (byte) frameHeight;
                            frameData[6] = (byte) format;
                            frameData[7] = (byte) (palette.length / 3);
                            System.arraycopy(palette, 0, frameData, 8, palette.length);

                            for (int i8 = 0; i8 < frameSize; i8++) {
                                frameData[8 + palette.length + i8] = dataInputStream.readByte();
                            }

                            frames[i6] = imageFromBytes(frameData);
                        }

                        images[i2] = frames;

                        char duration = dataInputStream.readChar();

                        // Timing row: two zeros, the frame count, the duration per frame and the
                        // total; 300 over 4 frames gives 75 each.
                        timings[i2] = new int[] { 0, 0, frames.length, duration / frames.length, duration };
                    }
                }

                // The gauge moves from gaugeFrom to gaugeTo in 8-bit fixed point. For 40..70 after
                // entry 6 of 10: (6<<8)/10 = 153, 153*30>>8 = 17, giving 57.
                gauge.setValue(gaugeFrom + ((i2 + 1 << 8) / images.length * (gaugeTo - gaugeFrom) >> 8));
            }

            dataInputStream.close();
        } catch (Exception e1) { }

        // If a read fails, the slots filled so far are returned and the rest stay null.
        return new Object[] { images, timings };
    }

    // Applies transformation flags to the pixel data; bit 0 mirrors each row horizontally
    private static byte[] decodeImage(byte[] data, int[] flags)
    {
        // The first two header bytes give the pixel offset less the two length bytes, so the
        // pixels begin right after the palette.
        int pixelStart = (data[0] & 0xFF) << 8 | (data[1] & 0xFF) + 2;
        int width = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        int height = (data[4] & 0xFF) << 8 | data[5] & 0xFF;

        if (flags != null) {
            byte[] pixels = new byte[width * height];

            for (int i = 0; i < flags.length; i++) {
                int lastColumn = width - 1;

                // Mirrors each row: with width 4, the pixel at column 0 takes the source's column
                // 3.
                if ((flags[i] & 0x1) == 0x1) {
                    for (int j = 0; j < height; j++) {
                        for (int k = 0; k < width; k++) {
                            pixels[j * width + k] = data[pixelStart + j * width + (lastColumn - k)];
                        }
                    }
                }
                // Between flags the result is written back so that the next flag works on it.
                if (i < flags.length - 1) {
                    System.arraycopy(pixels, 0, data, pixelStart, pixels.length);
                }
            }

            System.arraycopy(pixels, 0, data, pixelStart, pixels.length);
        }

        data[2] = (byte) (width >> 8 & 0xFF);
        data[3] = (byte) (width & 0xFF);
        data[4] = (byte) (height >> 8 & 0xFF);
        data[5] = (byte) (height & 0xFF);

        return data;
    }

    /**
     * Called from showNotify and when a frozen reaction ends, so a key held across either does not
     * keep steering or firing.
     */
    private void clearKeys()
    {
        leftHeld = false;
        fireHeld = false;
        rightHeld = false;
    }

    /**
     * Only sets flags and cannonX; handleInput applies steering and firing on the game thread at
     * the next tick. Keys are ignored while paused, but readCheatCode still sees every key while
     * screenState is 2.
     */
    public final void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);

        if (screenState == 2) {
            if (!paused) {
                // Up recentres the cannon, left and right steer it, and down and fire shoot. On the
                // digit keys, '1', '2' and '3' jump to the left, center and right, '4' and '6'
                // steer, and '5' and '8' shoot.
                switch (getGameAction(keyCode)) {
                    case UP:
                        // Jumps straight to the centre of the 0..1024 range.
                        cannonX = 512;
                        break;
                    case LEFT:
                        leftHeld = true;
                        break;
                    case RIGHT:
                        rightHeld = true;
                        break;
                    case DOWN:
                        fireHeld = true;
                        break;
                    case FIRE:
                        fireHeld = true;
                        break;
                    default:
                        switch (keyCode) {
                            case KEY_NUM1:
                                cannonX = 0;
                                break;
                            case KEY_NUM2:
                                cannonX = 512;
                                break;
                            case KEY_NUM3:
                                cannonX = 1024;
                                break;
                            case KEY_NUM4:
                                leftHeld = true;
                                break;
                            case KEY_NUM5:
                                fireHeld = true;
                                break;
                            case KEY_NUM6:
                                rightHeld = true;
                                break;
                            case KEY_NUM8:
                                fireHeld = true;
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }

            // Replaces any value the playing state has not yet read.
            pendingAction = readCheatCode(keyCode);
        }
    }

    /**
     * Clears only the steering flags; fire is a one-shot flag cleared when the game reads it, so
     * releasing fire needs no handling.
     */
    public final void keyReleased(int keyCode)
    {
        switch (getGameAction(keyCode)) {
            case LEFT:
                leftHeld = false;
                return;
            case RIGHT:
                rightHeld = false;
                return;
            default:
                switch (keyCode) {
                    case KEY_NUM4:
                        leftHeld = false;
                        return;
                    case KEY_NUM6:
                        rightHeld = false;
                        break;
                }
                break;
        }
    }

    /**
     * Builds the first figures and the intro message for the current mode and marks every cached
     * HUD image for redraw. In level mode the message gets the required hits in place of texts[0]
     * and the target count in place of texts[0] followed by "2".
     */
    private void initRound()
    {
        if (gameMode == 1) {
            generateEntities(Math.abs(random.nextInt()) % 3 + 2);
            message = wrapText(texts[15] + resources.lineBreak + texts[19], screenWidth - screenWidth / 8);
        }

        if (gameMode == 0) {
            loadLevelMap(levelIndex);
            loadLevelEntities(0);
            message = texts[15] + resources.lineBreak + texts[18];
            message = replace(message, texts[0], mapChars("" + shotCounts[levelIndex], resources.fontChars));
            message = replace(message, texts[0] + mapChars("2", resources.fontChars), mapChars("" + targetCount, resources.fontChars));
            message = wrapText(message, screenWidth - screenWidth / 8);
        }

        // The message box size is measured once here and reused by drawScene on every intro frame.
        messageWidth = textWidth(message);
        messageHeight = textHeight(message);
        topBarDirty = true;
        scoreDirty = true;
        multiplierDirty = true;
    }

    /**
     * Creates count figures for the timed mode. Their types are the first count places of a random
     * permutation of 0..9, where 8 becomes 1 and 9 becomes 0, so those two types turn up at twice
     * the odds. Each figure gets a random facing, a row set by its type and a spawn time 1024 ms
     * after the previous one. targetCount is not reset here, so it totals the whole round.
     */
    private void generateEntities(int count)
    {
        entityCount = count;
        entities = new int[entityCount][10];
        int[] populated = new int[10];

        for (int i = 0; i < 10; i++) {
            populated[i] = -1;
        }

        // Reseeded from the clock on every call.
        random = new Random(System.currentTimeMillis());

        // Random permutation of 0..9
        for (int i = 0; i < 10; i++) {
            int slot;
            // Picks a random slot and probes forward to the next free one, wrapping at 10.
            for (slot = Math.abs(random.nextInt()) % 10; populated[slot] != -1; slot = (slot + 1) % 10) { }

            populated[slot] = i;
        }

        for (int i = 0; i < entityCount; i++) {
            if (populated[i] > 7) {
                if (populated[i] % 2 == 0) {
                    entities[i][7] = 1;
                } else {
                    entities[i][7] = 0;
                }
            } else {
                entities[i][7] = populated[i];
            }

            entities[i][4] = Math.abs(random.nextInt()) % 2;
            // Spawns one second apart: with elapsedTime 0 the first appears at 1024 and the third
            // at 3072.
            entities[i][8] = 1024 * (i + 1) + elapsedTime;
            entities[i][9] = 0;

            // Row by type: 0, 1, 4, 5 and 6 take row 2 or 4 at random, 2 and 7 take row 3, and 3
            // takes row 5.
            switch (entities[i][7]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                {
                    if (Math.abs(random.nextInt()) % 2 == 0) {
                        entities[i][3] = 4;
                        break;
                    }
                    entities[i][3] = 2;
                    break;
                }
                case 2:
                case 7:
                    entities[i][3] = 3;
                    break;
                case 3:
                    entities[i][3] = 5;
                    break;
            }

            if (entities[i][7] != 5 && entities[i][7] != 6 && entities[i][7] != 7) {
                targetCount++;
                topBarDirty = true;
            }

            // Copies the animation box into the figure; the width is halved and moved onto the
            // 0..1024 scale: 48 pixels on a 240-pixel screen gives 102.
            entities[i][6] = spriteHeights[entities[i][7]];
            entities[i][5] = spriteWidths[entities[i][7]] * 512 / screenWidth;
            entities[i][0] = spriteCenterX[entities[i][7]];
            entities[i][1] = spriteTops[entities[i][7]];
        }
    }

    /**
     * Turns wave i of levelData into live figures, shifting the stored spawn offsets to the
     * current clock and filling in the geometry from the animation boxes as generateEntities does.
     */
    private void loadLevelEntities(int i)
    {
        entityCount = levelData[i].length;
        entities = new int[entityCount][10];

        for (int i1 = 0; i1 < entityCount; i1++) {
            System.arraycopy(levelData[i][i1], 0, entities[i1], 0, levelData[i][i1].length);
            entities[i1][8] = entities[i1][8] + elapsedTime;
            entities[i1][9] = 0;
            entities[i1][6] = spriteHeights[entities[i1][7]];
            entities[i1][5] = spriteWidths[entities[i1][7]] * 512 / screenWidth;
            entities[i1][0] = spriteCenterX[entities[i1][7]];
            entities[i1][1] = spriteTops[entities[i1][7]];
        }
    }

    /**
     * Reads /level<level>.map: two three-digit sizes, then one byte per cell, row by row. Each map
     * row describes one figure: column 1 its type, column 2 its row, column 3 its facing.
     * Consecutive rows form a wave that ends at a row whose first byte is not 63; rows after the
     * last such row are not used. targetCount grows by each point-worthy figure.
     */
    private void loadLevelMap(int level)
    {
        try {
            DataInputStream dataInputStream;
            // Map dimensions are stored as two three-digit ASCII numbers
            int columns = ((dataInputStream = new DataInputStream(getClass().getResourceAsStream("/level" + level + ".map"))).read() - 48) * 100 + (dataInputStream.read() - 48) * 10 + (dataInputStream.read() - 48);
            int rows = (dataInputStream.read() - 48) * 100 + (dataInputStream.read() - 48) * 10 + (dataInputStream.read() - 48);
            short[][] map = new short[rows][columns];

            for (int i1 = 0; i1 < rows; i1++) {
                for (int j = 0; j < columns; j++) {
                    map[i1][j] = (short) dataInputStream.read();
                }
            }

            dataInputStream.close();
            int groupCount = 0;
            Vector groupSizes = new Vector();
            int groupSize = 0;

            // Example: first bytes 63, 63, 1, 63, 1 give two waves of 3 and 2 figures.
            for (int k = 0; k < rows; k++) {
                groupSize++;

                if (map[k][0] != 63) {
                    groupCount++;
                    groupSizes.addElement(new Integer(groupSize));
                    groupSize = 0;
                }
            }

            levelData = new int[groupCount][][];
            int line = 0;

            for (int i2 = 0; i2 < groupCount; i2++) {
                levelData[i2] = new int[((Integer) groupSizes.elementAt(i2)).intValue()][10];

                for (int i3 = 0; i3 < levelData[i2].length; i3++) {
                    levelData[i2][i3][7] = map[line][1];
                    // Figures of a wave appear 1024 ms apart from the wave's start.
                    levelData[i2][i3][8] = 1024 * i3;
                    levelData[i2][i3][3] = map[line][2];
                    levelData[i2][i3][4] = 1;

                    // 63 in column 3 makes the figure face 0 and walk leftwards.
                    if (map[line][3] == 63) {
                        levelData[i2][i3][4] = 0;
                    }

                    levelData[i2][i3][9] = 0;

                    if (levelData[i2][i3][7] != 5 && levelData[i2][i3][7] != 6 && levelData[i2][i3][7] != 7) {
                        targetCount++;
                    }

                    line++;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        levelCursor = 0;
    }

    /**
     * Points per type: types 0-4 add points, 5-7 take them away, and any other type is worth 0.
     */
    private static int scoreFor(int type)
    {
        switch (type) {
            case 0:
                return 200;
            case 1:
                return 200;
            case 2:
                return 300;
            case 3:
                return 500;
            case 4:
                return 999;
            case 5:
                return -200;
            case 6:
                return -200;
            case 7:
                return -300;
            default:
                return 0;
        }
    }

    /**
     * Moves each figure's state along with the clock: a waiting figure starts walking at its spawn
     * time, a walking figure leaves once it has crossed, and a hooked figure disappears 2048 ms
     * after the hit.
     */
    private void updateEntities()
    {
        for (int i = 0; i < entityCount; i++) {
            switch (entities[i][9]) {
                case 0:
                    if (elapsedTime >= entities[i][8]) {
                        entities[i][8] = elapsedTime;
                        entities[i][9] = 1;

                        // Type 3 does not walk; it appears at one of three fixed places, about a
                        // tenth, a half and nine tenths of the way across.
                        if (entities[i][7] == 3) {
                            switch (Math.abs(random.nextInt()) % 3) {
                                case 0:
                                    entities[i][2] = 102;
                                    break;
                                case 1:
                                    entities[i][2] = 512;
                                    break;
                                case 2:
                                    entities[i][2] = 921;
                                    break;
                            }
                        } else if (entities[i][4] == 0) {
                            entities[i][2] = 1024;
                        } else {
                            entities[i][2] = 0;
                        }
                    }
                    break;
                case 1:
                {
                    // Moves one unit per 8 ms, starting half a width outside the edge, and types 2
                    // and 4 move twice as fast. With half-width 20, a normal figure leaves after
                    // about 8.5 s and a fast one after about 4.3 s.
                    int i1 = (elapsedTime - entities[i][8]) / 8 - entities[i][5];

                    if (entities[i][7] == 4 || entities[i][7] == 2) {
                        i1 *= 2;
                    }

                    if (i1 > 1024 + entities[i][5]) {
                        entities[i][8] = elapsedTime;
                        entities[i][9] = 3;
                    }

                    // Type 3 keeps its place but still times out by the same formula.
                    if (entities[i][7] != 3) {
                        if (entities[i][4] == 0) {
                            entities[i][2] = 1024 - i1;
                        } else {
                            entities[i][2] = i1;
                        }
                    }
                    break;
                }
                case 2:
                    if (elapsedTime - entities[i][8] > 2048) {
                        entities[i][9] = 3;
                    }
                    break;
            }
        }
    }

    /**
     * Advances the hook by delta ms: charging adds to powerCharge, a flight moves the hook and
     * tests for hits, and a stopped hook returns to idle 1024 ms after it stopped.
     */
    private void updateHook(long delta)
    {
        switch (hookPhase) {
            case 1:
                if (chargingPower) {
                    powerCharge = (int) (powerCharge + delta);

                    // A charge that passes 1228 ms goes back to idle without a launch unless fire
                    // is held at that step.
                    if (powerCharge > 1228 && !fireHeld) {
                        chargingPower = false;
                        hookPhase = 0;
                        return;
                    }
                }
                break;
            case 2:
                phaseStartTime = (int) (phaseStartTime + delta);
                computeHookPosition();

                // The flight lasts as many ms of progress as were charged; going past that is a
                // miss, which resets the multiplier.
                if (phaseStartTime > powerCharge) {
                    vibrate(50, 500);
                    hookPhase = 4;
                    releaseTime = elapsedTime;
                    phaseStartTime = elapsedTime;
                    multiplier = 1;
                    multiplierDirty = true;
                }

                // Runs after the miss check, so the last step of a flight can still hit.
                tryHookEntity();
                return;
            case 3:
            case 4:
                releaseTime = (int) (releaseTime + delta);

                // Timed on elapsedTime from when the hook stopped; a hit sets phaseStartTime as
                // well.
                if (elapsedTime - phaseStartTime > 1024) {
                    powerCharge = 0;
                    animFrame = 0;
                    hookPhase = 0;
                }
                break;
        }
    }

    private void computeHookPosition()
    {
        // Progress doubles as height: the hook climbs one unit per ms of flight.
        hookY = phaseStartTime;
        // The hook runs in a straight line from 512 at hookY 0 to aimX at hookY 1024. For
        // aimX 0 and progress 512, hookX = 256.
        hookX = phaseStartTime * (aimX - 512) / 1024 + 512;
    }

    /**
     * Looks for a walking figure on the hook's current row within its half-width plus 16 units of
     * the hook's x at that row; if several match, the last one in the table is taken. A hit stops
     * the hook on that figure, scores it and plays the sound for its type.
     */
    private void tryHookEntity()
    {
        int i = -1;
        // hookY 512 gives (3072 - 256) / 1024 = row 2, and hookY 1024 gives row 5.
        hookLane = (hookY * 12 / 2 - 256) / 1024;

        for (int i1 = 0; i1 < entityCount; i1++) {
            // Compares with laneX for the figure's row, not with the live hookX.
            if (entities[i1][9] == 1 && hookLane == entities[i1][3] && entities[i1][3] <= 10 && Math.abs(entities[i1][2] - laneX[entities[i1][3]]) < entities[i1][5] + 16) {
                i = i1;
            }
        }

        if (i != -1) {
            topBarDirty = true;
            scoreDirty = true;
            multiplierDirty = true;
            entities[i][9] = 2;
            entities[i][8] = elapsedTime;
            hookPhase = 3;
            phaseStartTime = elapsedTime;
            // Snaps the stopped mark to a height tied to the figure's row: row 2 gives 3 * 128 +
            // 42 = 426, and hookX follows the aim line at that height.
            hookY = (entities[i][3] + 1) * 1024 / 8 + 42;
            hookX = 512 + hookY * (aimX - 512) / 1024;
            hookLaunched = true;

            if (entities[i][7] != 5 && entities[i][7] != 6 && entities[i][7] != 7) {
                // Types 3 and 4 also freeze play for the character's reaction.
                if (entities[i][7] == 3 || entities[i][7] == 4) {
                    resultType = 2;
                    gameState = 2;
                    resultStartTime = elapsedTime;
                }

                hitCount++;
                // Example: a type 2 figure with multiplier 3 adds 900, and the multiplier becomes
                // 4.
                score += scoreFor(entities[i][7]) * multiplier;
                multiplier++;

                if (multiplier > 99) {
                    multiplier = 99;
                }

                hookedIndex = i;
                hookedTime = elapsedTime;
            } else {
                resultType = 1;
                gameState = 2;
                resultStartTime = elapsedTime;
                hitCount--;
                hookedIndex = i;
                hookedTime = elapsedTime;

                if (hitCount < 0) {
                    hitCount = 0;
                }

                score += scoreFor(entities[i][7]) * multiplier;

                if (score < 0) {
                    score = 0;
                }

                multiplier = 1;
            }

            vibrate(50, 500);

            if (entities[i][7] == 2 && sounds[5] != null) {
                playSound(sounds[5]);
            } else if (entities[i][7] == 3 && sounds[4] != null) {
                playSound(sounds[4]);
            } else if (entities[i][7] == 4 && sounds[3] != null) {
                playSound(sounds[3]);
            } else if ((entities[i][7] == 5 || entities[i][7] == 6) && sounds[2] != null) {
                playSound(sounds[2]);
            } else if (entities[i][7] == 7 && sounds[6] != null) {
                playSound(sounds[6]);
            } else if (sounds[0] != null) {
                playSound(sounds[0]);
            }
        }
    }

    /**
     * Applies held keys for one step of delta ms. Fire starts charging from idle or from a stopped
     * hook and launches when pressed again while charging; steering moves cannonX by delta units
     * within 0..1024.
     */
    private void handleInput(long delta)
    {
        if (fireHeld) {
            fireHeld = false;

            switch (hookPhase) {
                case 0:
                case 3:
                case 4:
                    chargingPower = true;
                    hookPhase = 1;
                    powerCharge = 0;
                    break;
                case 1:
                    chargingPower = false;
                    hookLaunched = false;
                    hookPhase = 2;
                    // The aim stays fixed for the whole flight; steering afterwards only moves the
                    // cannon.
                    aimX = cannonX;

                    for (int i = 1; i < 7; i++) {
                        // laneX[i] is where the hook crosses hookY = i*1024/6 on the line from 512
                        // to aimX. For aimX 1024 and i = 3 it is 512*512/1024 + 512 = 768.
                        laneX[i] = i * 1024 / 6 * (aimX - 512) / 1024 + 512;
                    }

                    phaseStartTime = 0;
                    break;
            }
        }

        if (leftHeld) {
            cannonX = (int) (cannonX - delta);

            if (cannonX < 0) {
                cannonX = 0;
            }
        }

        if (rightHeld) {
            cannonX = (int) (cannonX + delta);

            if (cannonX > 1024) {
                cannonX = 1024;
            }
        }
    }

    /**
     * Runs the state machine for one frame of delta ms. Play is stepped in small slices, while the
     * intro and end sequences are timed on elapsedTime and each stage can be cut short with fire.
     */
    private void updateState(long delta)
    {
        switch (gameState) {
            case 0:
                elapsedTime += (int) delta;

                // The intro ends after 10240 ms or on fire, and the clock restarts at 0 for play.
                if (elapsedTime > 10240 || fireHeld) {
                    fireHeld = false;
                    elapsedTime = 0;
                    gameState = 1;
                    return;
                }
                break;
            case 1:
            {
                boolean roundEnd = false;

                // Values 0-4 end the round at once: 0 keeps hitCount, 1 clears it, 2 sets half the
                // targets, 3 sets all of them, and 4 sets all of them with levelIndex 4.
                if (pendingAction != -1) {
                    if (pendingAction == 0) {
                        roundEnd = true;
                    } else if (pendingAction == 1) {
                        roundEnd = true;
                        hitCount = 0;
                    } else if (pendingAction == 2) {
                        roundEnd = true;
                        hitCount = targetCount / 2;
                    } else if (pendingAction == 3) {
                        roundEnd = true;
                        hitCount = targetCount;
                    } else if (pendingAction == 4) {
                        roundEnd = true;
                        hitCount = targetCount;
                        levelIndex = 4;
                    }

                    pendingAction = -1;
                }

                // Counts figures that are not yet gone.
                int i1 = 0;

                for (int i2 = 0; i2 < entityCount; i2++) {
                    if (entities[i2][9] != 3) {
                        i1++;
                    }
                }

                // Timed mode: a new wave of 2-4 figures comes as soon as all are gone, and the
                // round ends after 307200 ms.
                if (gameMode == 1) {
                    if (i1 == 0) {
                        generateEntities(Math.abs(random.nextInt()) % 3 + 2);
                    }

                    if (elapsedTime > 307200 || roundEnd) {
                        gameState = 4;
                        elapsedTime = 0;
                        totalTargets += targetCount;
                        totalHits += hitCount;
                    }

                    // The countdown changes every frame, so the top bar is always redrawn.
                    topBarDirty = true;
                }

                // Level mode: the next wave loads when all figures are gone, and the level-end
                // sequence starts after the last wave.
                if (gameMode == 0) {
                    if (roundEnd) {
                        gameState = 3;
                        elapsedTime = 0;
                    }

                    if (i1 == 0) {
                        levelCursor++;

                        if (levelCursor < levelData.length) {
                            loadLevelEntities(levelCursor);
                        } else {
                            gameState = 3;
                            elapsedTime = 0;
                        }
                    }
                }

                // A hit's points stay on screen for 2048 ms.
                if (hookedIndex != -1 && elapsedTime - hookedTime > 2048) {
                    hookedIndex = -1;
                    multiplierDirty = true;
                }

                // Advance the simulation in steps of at most 5 ms
                while (delta > 0L) {
                    // Example: a 12 ms frame runs steps of 5, 5 and 2, so hit tests and walking
                    // stay fine-grained.
                    if (delta > 5) {
                        elapsedTime += 5;
                        handleInput(5);
                        updateEntities();
                        updateHook(5);
                        delta -= 5L;
                    } else {
                        elapsedTime += (int) delta;
                        handleInput(delta);
                        updateEntities();
                        updateHook(delta);
                        delta = 0L;
                    }
                }
                break;
            }
            case 2:
                // elapsedTime is frozen here, so resultStartTime is moved back instead; the
                // reaction ends after 1536 ms of frames.
                resultStartTime -= (int) delta;

                if (elapsedTime - resultStartTime > 1536) {
                    gameState = 1;
                    chargingPower = false;
                    // Keys held during the reaction are dropped.
                    clearKeys();
                }
                break;
            case 3:
                // The level end runs in stages at 2000, 5000, 7000 and 10000 ms of elapsedTime,
                // and fire skips to the next stage; the normal scene is drawn until 2000.
                if (elapsedTime < 2000) {
                    elapsedTime += frameDelta;

                    if (elapsedTime >= 2000 || fireHeld) {
                        elapsedTime = 2000;
                        fireHeld = false;

                        if (gameMode == 0) {
                            resultImageIndex = 0;

                            // A pass needs at least shotCounts[levelIndex] hits, and only passed
                            // levels add to the totals.
                            if (hitCount >= shotCounts[levelIndex]) {
                                resultImageIndex = 2;
                                levelIndex++;
                                totalTargets += targetCount;
                                totalHits += hitCount;
                            }
                        }

                        // Images are released as drawScene switches to the result view, which
                        // needs none of them.
                        releaseImages();

                        try {
                            if (resultImages[resultImageIndex] == null) {
                                resultImages[resultImageIndex] = Image.createImage(resultImagePaths[resultImageIndex]);
                            }
                        } catch (Exception e1) { }

                        if (resultImageIndex == 0) {
                            if (sounds[2] != null) {
                                playSound(sounds[2]);
                            }
                        } else if (sounds[1] != null) {
                            playSound(sounds[1]);
                        }

                        resultTexts[0] = null;
                        resultTexts[1] = null;
                    }
                } else {
                    if (elapsedTime < 5000) {
                        elapsedTime += frameDelta;

                        if (elapsedTime >= 5000 || fireHeld) {
                            elapsedTime = 5000;
                            fireHeld = false;
                            resultTexts[0] = wrapText(texts[2] + resources.paragraphBreak + replace(texts[16], texts[0], mapChars("" + score, resources.fontChars)), screenWidth - 5);
                        }
                    } else {
                        if (elapsedTime < 7000) {
                            elapsedTime += frameDelta;

                            if (elapsedTime >= 7000 || fireHeld) {
                                elapsedTime = 7000;
                                fireHeld = false;

                                if (resultImageIndex == 0) {
                                    // A failed level is replayed from the score and multiplier it
                                    // began with.
                                    score = savedScore;
                                    multiplier = savedMultiplier;
                                    resultTexts[1] = wrapText(texts[3], screenWidth - 5);
                                } else {
                                    resultTexts[1] = wrapText(texts[4], screenWidth - 5);
                                }
                            }
                        } else {
                            if (elapsedTime < 10000) {
                                elapsedTime += frameDelta;

                                if (elapsedTime >= 10000 || fireHeld) {
                                    elapsedTime = 10000;
                                    fireHeld = false;
                                    resultImages[resultImageIndex] = null;

                                    // After the fifth level is passed, the game-end sequence
                                    // starts at its 5000 ms stage with the final rating; otherwise
                                    // the loop stops so that run sends the level-end command.
                                    if (levelIndex == 5) {
                                        gameState = 4;
                                        elapsedTime = 5000;
                                        int i = 0;

                                        if (totalTargets > 0) {
                                            // Rating in tenths of the hit ratio, capped at 8: 7 of
                                            // 10 gives 7168 / 10 = 716 and 7160 >> 10 = 6, image
                                            // index 2; 3 of 10 gives 2, image index 0.
                                            i = 10 * ((totalHits << 10) / totalTargets) >> 10;

                                            if (i > 8) {
                                                i = 8;
                                            }
                                        }

                                        // Ratings 0-2, 3-5 and 6-8 map to the three result images.
                                        resultImageIndex = i / 3;

                                        try {
                                            if (resultImages[resultImageIndex] == null) {
                                                resultImages[resultImageIndex] = Image.createImage(resultImagePaths[resultImageIndex]);
                                            }
                                        } catch (Exception e1) { }

                                        resultTexts[0] = wrapText(replace(texts[17], texts[0], texts[5 + i]), screenWidth - 5);
                                        resultTexts[1] = null;
                                    } else {
                                        running = false;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // The game end uses the same staged timing as the level end, with the rating text at
            // 5000 ms.
            case 4:
                if (elapsedTime < 2000) {
                    elapsedTime += frameDelta;

                    if (elapsedTime >= 2000 || fireHeld) {
                        elapsedTime = 2000;
                        fireHeld = false;
                        int i = 0;

                        if (totalTargets > 0) {
                            i = 10 * ((totalHits << 10) / totalTargets) >> 10;

                            if (i > 8) {
                                i = 8;
                            }
                        }

                        resultImageIndex = i / 3;
                        releaseImages();

                        try {
                            if (resultImages[resultImageIndex] == null) {
                                resultImages[resultImageIndex] = Image.createImage(resultImagePaths[resultImageIndex]);
                            }
                        } catch (Exception e1) { }

                        if (resultImageIndex == 0) {
                            if (sounds[2] != null) {
                                playSound(sounds[2]);
                            }
                        } else if (sounds[1] != null) {
                            playSound(sounds[1]);
                        }

                        resultTexts[0] = null;
                        resultTexts[1] = null;
                    }
                } else {
                    if (elapsedTime < 5000) {
                        elapsedTime += frameDelta;

                        if (elapsedTime >= 5000 || fireHeld) {
                            elapsedTime = 5000;
                            fireHeld = false;
                            int i = 0;

                            if (totalTargets > 0) {
                                i = 10 * ((totalHits << 10) / totalTargets) >> 10;
                            }

                            if (i > 8) {
                                i = 8;
                            }

                            resultTexts[0] = wrapText(replace(texts[17], texts[0], texts[5 + i]), screenWidth - 5);
                        }
                    } else {
                        if (elapsedTime < 7000) {
                            elapsedTime += frameDelta;

                            if (elapsedTime >= 7000 || fireHeld) {
                                elapsedTime = 7000;
                                fireHeld = false;

                                if (resultImageIndex == 0) {
                                    resultTexts[1] = wrapText(texts[3], screenWidth - 5);
                                } else {
                                    resultTexts[1] = wrapText(texts[4], screenWidth - 5);
                                }
                            }
                        } else {
                            if (elapsedTime < 10000) {
                                elapsedTime += frameDelta;

                                if (elapsedTime >= 10000 || fireHeld) {
                                    elapsedTime = 10000;
                                    fireHeld = false;
                                    resultImages[resultImageIndex] = null;
                                    // Stopping the loop while in state 4 makes run send
                                    // gameEndCommand.
                                    running = false;
                                }
                            }
                        }
                    }
                }
                break;
        }
    }
}
