/*
 * Chooses the exit item, text 23, from the menu and waits until the MIDlet is gone.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Running
{
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception
    {
        choose(23);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != BaseScreen.resources);
    }
}
