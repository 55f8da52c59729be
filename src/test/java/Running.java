import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, once a JVM, and plays it through its screen
 * as a player does: keys in, the game's own state read back.
 */
public abstract class Running
{
    static GameScreen screen;
    static int fire;

    @BeforeClass
    public static void start() throws Exception
    {
        if (screen == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DMCatapultMaster" });
            waitFor(() -> BaseScreen.resources != null && ((BaseScreen) BaseScreen.resources.displayable).screenState == 1);
            screen = (GameScreen) BaseScreen.resources.displayable;
            fire = screen.getKeyCode(Canvas.FIRE);
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;

        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static Object get(String name)
    {
        try {
            Field field = name.equals("menuItem") || name.equals("menuItems") ? BaseScreen.class.getDeclaredField(name) : GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int number(String name)
    {
        return ((Integer) get(name)).intValue();
    }

    // Sets a field of the game while the game is paused, so that its loop doesn't race the write
    static void set(String name, int value) throws Exception
    {
        press(-6);
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(screen, value);
        press(Canvas.KEY_NUM9);
    }

    // Presses and releases a key through the emulator's event thread, which paints too
    static void press(int keyCode) throws Exception
    {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Display display = Display.getDisplay(BaseScreen.resources);
        boolean[] handled = new boolean[1];

        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        display.callSerially(() -> handled[0] = true);
        waitFor(() -> handled[0] || MIDletBridge.getCurrentMIDlet() != BaseScreen.resources);
    }

    // Selects the menu item that shows texts[text] and chooses it
    static void choose(int text) throws Exception
    {
        waitFor(() -> screen.screenState == 1);

        while (((int[]) get("menuItems"))[number("menuItem")] != text) {
            press(screen.getKeyCode(Canvas.DOWN));
        }

        press(fire);
    }

    static void skipIntro() throws Exception
    {
        waitFor(() -> screen.screenState == 2 && ((Boolean) get("running")).booleanValue() && number("gameState") == 0);
        press(fire);
        waitFor(() -> number("gameState") == 1);
    }

    static void cheat(int code) throws Exception
    {
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_NUM0 + code);
        waitFor(() -> number("pendingAction") == -1);
    }

    // Presses fire until the condition holds, as a player skips the stages of an end sequence
    static void fireUntil(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;

        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            press(fire);
            Thread.sleep(100);
        }
    }

    /**
     * Shoots straight up at a figure of row 2 that walks at the slow pace: the shot leaves as it
     * will reach row 2's lane (hook height 384 to 555) when the figure stands at the middle.
     */
    static void shoot(int index, int charge) throws Exception
    {
        int[] entity = ((int[][]) get("entities"))[index];
        int launch = entity[8] + (512 + entity[5]) * 8 - 470;

        waitFor(() -> number("gameState") == 1 && number("elapsedTime") >= launch - charge);
        press(fire);
        waitFor(() -> number("elapsedTime") >= launch);
        press(fire);
    }

    static void leaveToMenu() throws Exception
    {
        waitFor(() -> screen.isPlaying());
        press(-6);
        press(-6);
        waitFor(() -> screen.screenState == 1);
    }
}
