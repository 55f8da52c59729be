/*
 * Checks pausing and resuming. A soft key or a hidden screen stops the game's loop and clock, and
 * another key starts them again. A screen shown again while the loop thread sends the level-end
 * command still gets its loop restarted. A game saved on leaving from a pause comes back through
 * Continue byte for byte. assertStopped and assertRunning judge the loop by whether elapsedTime
 * moves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class PauseTest extends Running
{
    @Test
    public void aSoftKeyOrAHiddenScreenPausesThePlayAndAnotherKeyResumesIt() throws Exception
    {
        choose(20);
        skipIntro();
        press(-7);
        assertTrue(screen.paused);
        assertStopped();
        press(Canvas.KEY_NUM9);
        assertRunning();

        Display display = Display.getDisplay(BaseScreen.resources);
        // Showing a Form hides the canvas, as an incoming call would, and hideNotify pauses the
        // game.
        display.setCurrent(new Form("call"));
        waitFor(() -> screen.paused);
        display.setCurrent(screen);
        waitFor(() -> screen.isShown());
        assertStopped();
        press(Canvas.KEY_NUM9);
        assertRunning();
        leaveToMenu();
    }

    @Test
    public void aScreenShownAgainAsTheLoopThreadLeavesItsLoopStartsTheLoopAgain() throws Exception
    {
        Display display = Display.getDisplay(BaseScreen.resources);
        // The MIDlet's listener is kept so the wrapper can forward to it and the finally block can
        // restore it.
        CommandListener midlet = screen.listener;
        boolean[] shown = new boolean[1];
        boolean[] sent = new boolean[1];

        // The screen, hidden in the level end, is shown again while the loop thread that left its
        // loop sends the level-end command.
        screen.listener = (command, displayable) -> {
            // Shows the screen and waits until the event thread has run a call queued after that,
            // and only then forwards the command.
            display.setCurrent(screen);
            display.callSerially(() -> shown[0] = true);

            try {
                waitFor(() -> shown[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            midlet.commandAction(command, displayable);
            sent[0] = true;
        };

        try {
            choose(20);
            skipIntro();
            cheat(3);
            waitFor(() -> number("gameState") == 3);
            display.setCurrent(new Form("call"));
            // sent becomes true only after the command was forwarded, so the MIDlet has begun the
            // next load by then.
            waitFor(() -> sent[0]);
        } finally {
            screen.listener = midlet;
        }

        // The next round must come up with its loop running even though the old loop's exit
        // overlapped the show.
        waitFor(() -> screen.screenState == 2);
        assertRunning();
        leaveToMenu();
    }

    @Test
    public void leavingSavesTheGameAndContinueResumesItWhereItStood() throws Exception
    {
        choose(21);
        skipIntro();
        // Lets the timed game run for 1.5 seconds so its state differs from a fresh start.
        Thread.sleep(1500);
        press(-6);
        // The loop may finish the step it was in when the pause came.
        waitFor(() -> !((Thread) get("gameThread")).isAlive());
        Gauge gauge = new Gauge(null, false, 100, 0);
        // The state is read after the loop thread has ended, so it matches what leaving saves.
        byte[] left = screen.saveState(gauge);
        press(-6);
        assertEquals(1, screen.screenState);
        // With a save present, Continue (text 22) is the third item.
        assertEquals(22, ((int[]) get("menuItems"))[2]);

        choose(22);
        waitFor(() -> screen.screenState == 2);
        // Equal bytes show that Continue restored the game as it stood.
        assertArrayEquals(left, screen.saveState(gauge));
        assertFalse(screen.paused);
        assertRunning();
        leaveToMenu();
    }

    static void assertStopped() throws Exception
    {
        waitFor(() -> !((Boolean) get("running")).booleanValue());
        // A clock that does not advance over 300 ms shows that the loop has stopped.
        int time = number("elapsedTime");
        Thread.sleep(300);
        assertEquals(time, number("elapsedTime"));
    }

    static void assertRunning() throws Exception
    {
        int time = number("elapsedTime");
        waitFor(() -> number("elapsedTime") > time);
        assertFalse(screen.paused);
    }
}
