/*
 * Checks the start-up load: the menu opens with the first item selected, there is one font image
 * per glyph set and all 24 texts are mapped. It also checks the level goal with both placeholders
 * filled, the transparency of the palette image and how the timed goal wraps. mapped builds
 * expected texts in the same glyph form the game uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Running
{
    @Test
    public void theMidletStartsIntoItsMenuWithTheFontAndTextsLoaded()
    {
        assertEquals(1, screen.screenState);
        assertEquals(BaseScreen.resources.fontChars.length, BaseScreen.resources.fontImages.length);
        // Texts 0 to 23, of which 20 to 23 are the menu items.
        assertEquals(24, screen.texts.length);
        assertEquals(screen.mapChars("Level game", BaseScreen.resources.fontChars), screen.texts[20]);
        assertEquals(0, number("menuItem"));
    }

    @Test
    public void theLevelGoalFillsBothPlaceholdersAndLoadsThePaletteImage() throws Exception
    {
        choose(20);
        skipIntro();
        assertEquals(mapped("Get ready!|Hit 4 of 9 targets"), get("message"));

        // The palette image: index 0 is transparent, the others opaque.
        Image dennis = ((Image[]) get("hudImages"))[4];
        int[] corner = new int[1];
        int[] middle = new int[1];
        dennis.getRGB(corner, 0, 1, 0, 0, 1, 1);
        dennis.getRGB(middle, 0, 1, dennis.getWidth() / 2, dennis.getHeight() / 2, 1, 1);
        // Palette index 0 decodes to alpha 0, and the other indices are opaque.
        assertEquals(0, corner[0] >>> 24);
        assertEquals(0xff, middle[0] >>> 24);
        leaveToMenu();
    }

    @Test
    public void theTimedGoalWrapsAtSpacesToTheWidestLinesThatFit() throws Exception
    {
        choose(21);
        skipIntro();
        String message = (String) get("message");

        // 154 pixels hold 22 glyphs of 7 pixels.
        assertEquals(154, screen.getWidth() - screen.getWidth() / 8);
        // The line breaks after "targets" because adding " you" would pass 154 pixels.
        assertEquals(mapped("Get ready!|Hit all the targets|you can in 300 seconds"), message);
        assertEquals(154, screen.textWidth(message));
        assertEquals(screen.textHeight("") * 3, screen.textHeight(message));
        leaveToMenu();
    }

    // A mapped text, with | for a line end
    static String mapped(String text)
    {
        String result = "";

        for (int i = 0; i < text.length(); i++) {
            // Each character is mapped on its own, and | becomes resources.lineBreak.
            result += text.charAt(i) == '|' ? BaseScreen.resources.lineBreak : screen.mapChars(text.substring(i, i + 1), BaseScreen.resources.fontChars);
        }

        return result;
    }
}
