/*
 * Runs the game's shared screen, which has three states: a loading screen with a power gauge, the
 * main menu, and a game state that the subclass paints and plays. load records the kind of load,
 * resets the gauge and starts run on a new thread. run repaints the gauge on a timer while it
 * reads the font and texts, or while it asks the subclass to start, restore or restart a game, and
 * then opens the menu or switches to state 2. openMenu and leaveGame keep a saved game in a record
 * store, and whether that store exists decides whether Continue is offered. Texts are held as
 * glyph indices, and the text helpers measure, wrap and draw them with the font images kept on the
 * shared MIDlet in resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The screen base. screenState 0 is loading (the power gauge), 1 the main menu and 2 the game,
 * which the subclass paints and runs. Loads run on their own thread behind the gauge. Texts are
 * mapped: each character is the index of its glyph in the font.
 */
public abstract class BaseScreen extends Canvas implements Runnable
{
    /**
     * The running MIDlet, set once by startApp; this screen reads the shared images, font,
     * colours, tunes and settings through it.
     */
    public static BaseCanvas resources;
    /**
     * Name of the record store that holds the saved game.
     */
    private static final String saveName = "save";
    public String[] texts;
    public int screenState;
    public boolean paused;
    public int score;
    public int pressedKey;
    public CommandListener listener;
    /**
     * The game sends these to listener; the MIDlet answers levelEndCommand with load(4), the next
     * round, and gameEndCommand with leaveGame(null).
     */
    public Command levelEndCommand = new Command("Level end", Command.SCREEN, 1);
    public Command gameEndCommand = new Command("Game end", Command.SCREEN, 1);
    // The game thread that sent the last command; a game load waits for it to end
    public Thread sender;
    /**
     * Progress from 0 to 100 of the running load, drawn by paintPowerGauge; the subclass's load
     * methods receive it so they can report their own steps.
     */
    private Gauge gauge = new Gauge(null, false, 100, 0);
    // 0 the start-up load, 1 the level game, 2 the timed game, 3 Continue, 4 the next round
    private int loadKind;
    // Text indices of the menu items, and the selected one
    private int[] menuItems;
    private int menuItem;
    /**
     * 0 to 2: how much of the cheat prefix '*', '#' the recent keys have given.
     */
    private int cheatStep;

    /**
     * Called last in the start-up load, after the font and texts are ready; the gauge moves from
     * 30 to 100 around it.
     */
    public abstract void loadResources();

    /**
     * Runs on the load thread; mode is loadKind minus 1, so 0 for the level game and 1 for the
     * timed game.
     */
    public abstract void startLevel(int mode, Gauge gauge);

    public abstract void restart(Gauge gauge);

    /**
     * Returns the bytes that leaveGame stores and that a later Continue passes back to loadState.
     */
    public abstract byte[] saveState(Gauge gauge);

    /**
     * Receives record 1 of the saved game; an exception is printed by run, which still switches to
     * the game state.
     */
    public abstract void loadState(byte[] data, Gauge gauge) throws Exception;

    /**
     * Called by leaveGame after the menu is already open.
     */
    public abstract void releaseImages();

    public abstract void releaseData();

    /**
     * hideNotify and the soft keys pause only while this is true.
     */
    public abstract boolean isPlaying();

    // Starts a load behind the power gauge
    public final void load(int kind)
    {
        // loadKind and the reset gauge must be set before the thread reads them, and state 0 makes
        // paint draw the gauge at once.
        loadKind = kind;
        gauge.setValue(0);
        screenState = 0;
        // The load runs off the event thread, so key and paint events keep being handled while it
        // works.
        new Thread(this).start();
    }

    public void run()
    {
        // Repaints every frameDelay milliseconds so the gauge shows progress; the timer is
        // cancelled once the load is over.
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            public void run()
            {
                repaint();
            }
        }, 0, resources.frameDelay);

        try {
            // The start-up load: images, then the font, then the texts, then the subclass's
            // resources, with the gauge set to 10, 20, 30 and 100 between them.
            if (loadKind == 0) {
                resources.loadImages();
                gauge.setValue(10);
                resources.fontChars = readLines("/font.txt");
                Image strip = Image.createImage("/font.png");
                // All glyphs share one strip and one width: a 700-pixel strip with 100 lines in
                // font.txt gives 7-pixel cells, so glyph i starts at pixel 7i.
                int cell = strip.getWidth() / resources.fontChars.length;
                resources.fontImages = new Image[resources.fontChars.length];

                for (int i = 0; i < resources.fontImages.length; i++) {
                    resources.fontImages[i] = Image.createImage(strip, i * cell, 0, cell, strip.getHeight(), Sprite.TRANS_NONE);
                }

                gauge.setValue(20);
                texts = readLines("/texts.txt");

                for (int i = 0; i < texts.length; i++) {
                    // Each text is stored as glyph indices, which drawText and textWidth use to
                    // index fontImages.
                    texts[i] = mapChars(texts[i], resources.fontChars);
                }

                gauge.setValue(30);
                loadResources();
                gauge.setValue(100);
            } else if (loadKind < 3) {
                startLevel(loadKind - 1, gauge);
            } else if (loadKind == 3) {
                // Opening without create throws when no game is saved. leaveGame always writes a
                // fresh store with one record, so the saved game is record 1.
                RecordStore store = RecordStore.openRecordStore(saveName, false);
                loadState(store.getRecord(1), gauge);
                store.closeRecordStore();
            } else {
                restart(gauge);
            }

            // sender is the game thread that sent the last command; joining it keeps the next game
            // from starting while the old loop is still running. It stays null until a command has
            // been sent.
            if (sender != null) {
                sender.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        timer.cancel();

        // After the start-up load the menu opens with resources.level selected, and then
        // screenState takes resources.stage.
        if (loadKind == 0) {
            menuItem = resources.level;
            openMenu();
            screenState = resources.stage;
        } else {
            screenState = 2;
            // Calls showNotify directly, the same call keyPressed makes to resume a paused game.
            showNotify();
        }
    }

    private String[] readLines(String name) throws Exception
    {
        String text = new String(readBytes(getClass().getResourceAsStream(name)), "UTF-8");
        Vector lines = new Vector();
        int start = 0;

        // Splits at '\n' only, so any text after the last '\n' is not returned as a line.
        for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void openMenu()
    {
        boolean saved = false;

        try {
            // Opening without create succeeds only when a saved game exists.
            RecordStore.openRecordStore(saveName, false).closeRecordStore();
            saved = true;
        } catch (Exception e) { }

        // Items are text indices: 20 is the level game, 21 the timed game, 22 Continue and 23
        // exit; Continue is left out when there is no save.
        menuItems = saved ? new int[] { 20, 21, 22, 23 } : new int[] { 20, 21, 23 };
        // Keeps the selection in range when the list shrinks: item 3 of four becomes item 0 of
        // three.
        menuItem = menuItem % menuItems.length;
        paused = false;
        screenState = 1;
        repaint();
        playSound(resources.menuSound);
    }

    /**
     * Leaves the game for the main menu. The saved game is replaced by saved, kept for Continue;
     * null only deletes it.
     */
    public final void leaveGame(byte[] saved)
    {
        // Deleting first leaves at most the one record added below, so Continue finds the game as
        // record 1; a missing store makes the delete throw, and that is ignored.
        try {
            RecordStore.deleteRecordStore(saveName);
        } catch (Exception e) { }

        if (saved != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(saveName, true);
                store.addRecord(saved, 0, saved.length);
                store.closeRecordStore();
            } catch (Exception e) { }
        }

        // The menu opens before the game's images and data are released, so screenState is already
        // 1 when they go.
        openMenu();
        releaseImages();
        releaseData();
    }

    public void paint(Graphics g)
    {
        if (screenState == 0) {
            // The subclass draws the gauge from its value, 0 to 100.
            resources.paintPowerGauge(g, gauge.getValue());
        } else if (screenState == 1) {
            g.setColor(resources.bgColor);
            g.fillRect(0, 0, getWidth(), getHeight());

            int y = 8;

            // The title image is optional: without it the items start at y 8, and with it they
            // start 12 pixels below the image.
            if (resources.images[0] != null) {
                g.drawImage(resources.images[0], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += resources.images[0].getHeight() + 12;
            }

            // Items are centred and stacked 10 pixels apart, and only the selected one is framed.
            for (int i = 0; i < menuItems.length; i++) {
                drawText(g, texts[menuItems[i]], resources.fontImages, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP, true, true, i == menuItem);
                y += textHeight(texts[menuItems[i]]) + 10;
            }
        }
    }

    /**
     * Pauses while a round is played; GameScreen's own hideNotify then stops its loop.
     */
    public void hideNotify()
    {
        if (screenState == 2 && isPlaying()) {
            paused = true;
        }
    }

    public void keyPressed(int keyCode)
    {
        // Every key is recorded in pressedKey before the current state decides what it does.
        pressedKey = keyCode;

        if (screenState == 1) {
            int action = getGameAction(keyCode);

            if (action == UP) {
                // Adding the length before the modulo keeps the index from going negative: with
                // three items, up from 0 gives 2.
                menuItem = (menuItem + menuItems.length - 1) % menuItems.length;
            } else if (action == DOWN) {
                menuItem = (menuItem + 1) % menuItems.length;
            } else if (action == FIRE) {
                if (menuItems[menuItem] == 23) {
                    resources.notifyDestroyed();
                } else {
                    // The text index minus 19 is the load kind: 20 gives 1 (the level game), 21
                    // gives 2 (the timed game) and 22 gives 3 (Continue).
                    load(menuItems[menuItem] - 19);
                }
            }

            repaint();
        } else if (screenState == 2) {
            // The soft keys -6 and -7 save and leave while paused and pause while playing; any
            // other key resumes a paused game.
            if (keyCode == -6 || keyCode == -7) {
                if (paused) {
                    // The state is taken by saveState before leaveGame releases the game.
                    leaveGame(saveState(gauge));
                } else if (isPlaying()) {
                    hideNotify();
                }
            } else if (paused) {
                paused = false;
                showNotify();
            }

            repaint();
        }
    }

    // Maps each character to the index of the first glyph whose set holds it
    public final String mapChars(String s, String[] fontChars)
    {
        // Characters found in no glyph set are dropped, so the result can be shorter than s; each
        // kept character becomes a char equal to its glyph index.
        StringBuffer mapped = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            for (int glyph = 0; glyph < fontChars.length; glyph++) {
                if (fontChars[glyph].indexOf(s.charAt(i)) != -1) {
                    mapped.append((char) glyph);
                    break;
                }
            }
        }

        return mapped.toString();
    }

    // Replaces the first occurrence only
    public final String replace(String text, String token, String value)
    {
        // A text without token is returned unchanged.
        int at = text.indexOf(token);

        if (at == -1) {
            return text;
        }

        return text.substring(0, at) + value + text.substring(at + token.length());
    }

    /**
     * Breaks a mapped text at spaces so that no line is wider than width. Line ends already in the
     * text stay.
     */
    public final String wrapText(String text, int width)
    {
        // The space and the line end are compared in mapped form, because the text is already
        // mapped.
        char space = mapChars(" ", resources.fontChars).charAt(0);
        char lineEnd = resources.lineBreak.charAt(0);
        String wrapped = "";
        String line = "";
        int start = 0;

        // i runs one past the end, where a line end is assumed, so the last word is placed without
        // a line end being added.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : lineEnd;

            if (c == space || c == lineEnd) {
                String word = text.substring(start, i);

                // A word starts a new line only when the line already holds something and the word
                // would push it past width, so a word wider than width gets a line to itself. With
                // 7-pixel glyphs and width 154, "Hit all the targets" is 133 pixels and adding "
                // you" would make 161, so "you" starts the next line.
                if (line.length() > 0 && textWidth(line + space + word) > width) {
                    wrapped += line + lineEnd;
                    line = word;
                } else {
                    line = line.length() > 0 ? line + space + word : word;
                }

                // A line end in the text closes the current line however short it is; at the true
                // end, no line end is appended.
                if (c == lineEnd) {
                    wrapped += i < text.length() ? line + lineEnd : line;
                    line = "";
                }

                start = i + 1;
            }
        }

        return wrapped;
    }

    // The widest line in pixels
    public final int textWidth(String text)
    {
        int widest = 0;
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            // Characters past the last glyph, such as the line end, restart the count, so the
            // result is the widest line and not the total.
            if (text.charAt(i) < resources.fontImages.length) {
                width += resources.fontImages[text.charAt(i)].getWidth();
                widest = Math.max(widest, width);
            } else {
                width = 0;
            }
        }

        return widest;
    }

    public final int textHeight(String text)
    {
        int lines = 1;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == resources.lineBreak.charAt(0)) {
                lines++;
            }
        }

        // All glyphs share the strip's height, so glyph 0 stands for every glyph; an empty text is
        // still one line high.
        return lines * resources.fontImages[0].getHeight();
    }

    /**
     * Draws the glyphs of a mapped text as a block placed at x, y by anchor. centred centres each
     * line in the block, cleared clears the block first and framed draws a frame round it.
     */
    public final void drawText(Graphics g, String text, Image[] font, int x, int y, int anchor, boolean centred, boolean cleared, boolean framed)
    {
        int width = textWidth(text);
        int height = resources.fontImages[0].getHeight();

        // Only HCENTER moves x; for any other anchor x stays the left edge and y the top.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }

        if (cleared) {
            // The clear and the frame reach 2 pixels beyond the text; drawRect covers width + 1
            // pixels, so width + 3 spans the same width + 4 as the clear.
            clearArea(g, x - 2, y - 2, width + 4, textHeight(text) + 4);
        }

        if (framed) {
            g.setColor(resources.colors[0]);
            g.drawRect(x - 2, y - 2, width + 3, textHeight(text) + 3);
        }

        // start may equal the length, so an empty text, or one ending in a line end, draws a final
        // empty line; the loop ends once start passes the length.
        for (int start = 0; start <= text.length(); y += height) {
            int end = text.indexOf(resources.lineBreak, start);

            if (end == -1) {
                end = text.length();
            }

            String line = text.substring(start, end);
            int left = centred ? x + (width - textWidth(line)) / 2 : x;

            for (int i = 0; i < line.length(); i++) {
                g.drawImage(font[line.charAt(i)], left, y, Graphics.TOP | Graphics.LEFT);
                // Each glyph advances the pen by its own width.
                left += font[line.charAt(i)].getWidth();
            }

            start = end + 1;
        }
    }

    public final void clearArea(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(resources.colors[1]);
        g.fillRect(x, y, w, h);
    }

    public final byte[] readBytes(InputStream stream) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        // Reads up to 1 KB at a time until the end of the stream, then closes the stream itself.
        for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
            bytes.write(buffer, 0, n);
        }

        stream.close();
        return bytes.toByteArray();
    }

    /**
     * Decodes a palette image: 2 bytes header length (6 + palette bytes), 2 width, 2 height, 1
     * format (0xC3: palette index 0 is transparent; 0x43: opaque), 1 colour count, the palette's
     * RGB triplets, then one palette index byte a pixel.
     */
    public static Image imageFromBytes(byte[] data)
    {
        // pixels is the offset of the first pixel byte: 2 for the length field plus the header
        // length. Four colours give a header length of 18, pixel data starting at 20 and (20 - 8)
        // / 3 = 4 palette entries.
        int pixels = 2 + ((data[0] & 0xff) << 8 | data[1] & 0xff);
        int width = (data[2] & 0xff) << 8 | data[3] & 0xff;
        int height = (data[4] & 0xff) << 8 | data[5] & 0xff;
        boolean transparent = data[6] == (byte) 0xC3;
        int[] palette = new int[(pixels - 8) / 3];

        for (int i = 0; i < palette.length; i++) {
            // Each RGB triplet becomes an opaque ARGB colour.
            palette[i] = 0xff000000 | (data[8 + i * 3] & 0xff) << 16 | (data[9 + i * 3] & 0xff) << 8 | data[10 + i * 3] & 0xff;
        }

        if (transparent) {
            // Index 0 becomes fully transparent, and createRGBImage keeps alpha only when
            // transparent is true.
            palette[0] = 0;
        }

        int[] rgb = new int[width * height];

        for (int i = 0; i < rgb.length; i++) {
            // One unsigned byte per pixel, row by row, so indices up to 255 can be used.
            rgb[i] = palette[data[pixels + i] & 0xff];
        }

        return Image.createRGBImage(rgb, width, height, transparent);
    }

    // Loads the tune /name.mid into the MIDlet's tunes; a tune that fails to load is skipped
    public final void loadResource(String name)
    {
        try {
            // realize prepares the player at load time, before playSound starts it.
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.realize();
            resources.tunes.put(name, player);
        } catch (Exception e) { }
    }

    public final void playSound(Object sound)
    {
        if (resources.sound) {
            try {
                Player player = (Player) sound;
                // Stopping and rewinding first makes a sound that is still playing start again
                // from the beginning; a null or failing sound plays nothing.
                player.stop();
                player.setMediaTime(0);
                player.start();
            } catch (Exception e) { }
        }
    }

    public final void vibrate(int strength, int duration)
    {
        if (resources.vibration) {
            // Vibrates for duration milliseconds, and only when vibration is on.
            Display.getDisplay(resources).vibrate(duration);
        }
    }

    // '*', '#', then a digit 0 to 4 returns that digit; every other key returns -1
    public final int readCheatCode(int keyCode)
    {
        // The step before this key decides the result: '*' sets step 1, '#' then sets step 2, and
        // '3' then returns 3 and resets the step to 0. A '*' at any point starts over, and '5'
        // after the prefix returns -1.
        int step = cheatStep;

        cheatStep = keyCode == KEY_STAR ? 1 : (step == 1 && keyCode == KEY_POUND ? 2 : 0);

        if (step == 2 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM4) {
            return keyCode - KEY_NUM0;
        }

        return -1;
    }
}
