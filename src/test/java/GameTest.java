/*
 * Plays the level and timed games through the menu and checks hooking, penalties, misses, level
 * passes and fails, the final summary and the timed end, reading GameScreen's fields after key
 * presses. Each test ends back in the menu, which leaves the shared MIDlet ready for the next
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0's first group: figure 1 (type 1), figure 2 (the penalty type 5) and figure 3 (type 0)
 * cross row 2 from alternate sides, a second apart.
 */
public class GameTest extends Running
{
    @Test
    public void aShotThatMeetsAFigureHooksItScoresAndCountsInTheHud() throws Exception
    {
        choose(20);
        skipIntro();
        // Charges for 520 ms so that the shot reaches row 2 while figure 1 stands at the middle.
        shoot(1, 520);
        waitFor(() -> number("hookPhase") == 3);

        assertEquals(2, ((int[][]) get("entities"))[1][9]);
        assertEquals(1, number("hitCount"));
        assertEquals(200, screen.score);
        assertEquals(2, number("multiplier"));
        waitFor(() -> !((Boolean) get("topBarDirty")).booleanValue() && !((Boolean) get("scoreDirty")).booleanValue());
        leaveToMenu();
    }

    @Test
    public void aPenaltyTakesBackAHitAndResetsTheMultiplierAsAMissDoes() throws Exception
    {
        choose(20);
        skipIntro();
        set("hitCount", 2);
        set("multiplier", 3);
        screen.score = 1000;
        shoot(2, 520);
        waitFor(() -> number("hookPhase") == 3);

        assertEquals(1, number("hitCount"));
        assertEquals(1, number("multiplier"));
        assertEquals(400, screen.score);

        // A shot too weak to reach the first row misses.
        waitFor(() -> screen.isPlaying());
        set("multiplier", 3);
        // Two quick presses give almost no charge, so the shot stops short of the first row and
        // counts as a miss.
        press(fire);
        waitFor(() -> number("hookPhase") == 1);
        press(fire);
        waitFor(() -> number("hookPhase") == 4);
        assertEquals(1, number("multiplier"));
        assertEquals(400, screen.score);
        leaveToMenu();
    }

    @Test
    public void aPassLoadsTheNextLevelWithTheScoreKeptAndAFailReplaysItWithTheScoreOfItsStart() throws Exception
    {
        choose(20);
        skipIntro();
        screen.score = 700;
        // The pass moves to level 1 and keeps 700; the fail that follows replays level 1 and
        // restores its starting 700 over the 900 set before it.
        cheat(3);
        fireUntil(() -> screen.screenState == 2 && number("gameState") == 0);
        assertEquals(1, number("levelIndex"));
        assertEquals(700, screen.score);

        skipIntro();
        screen.score = 900;
        cheat(1);
        fireUntil(() -> screen.screenState == 2 && number("gameState") == 0);
        assertEquals(1, number("levelIndex"));
        assertEquals(700, screen.score);
        skipIntro();
        leaveToMenu();
    }

    @Test
    public void passingTheLastLevelShowsTheGameSummaryThenTheMenuAndDeletesTheSavedGame() throws Exception
    {
        choose(20);
        skipIntro();
        leaveToMenu();
        // Leaving the game saved it, so Continue appears and the menu has four items.
        assertEquals(4, ((int[]) get("menuItems")).length);
        choose(20);
        skipIntro();
        cheat(4);
        fireUntil(() -> number("gameState") == 4 && ((String[]) get("resultTexts"))[0] != null);
        assertTrue(((String[]) get("resultTexts"))[0].startsWith(StartTest.mapped("Rating: ")));
        fireUntil(() -> screen.screenState == 1);
        // Back to three items: the game's end deleted the saved game, so Continue is gone.
        assertEquals(3, ((int[]) get("menuItems")).length);
    }

    @Test
    public void theTimedGameEndsAfter300SecondsWithItsRatingThenTheMenu() throws Exception
    {
        choose(21);
        skipIntro();
        set("elapsedTime", 307000);
        waitFor(() -> number("gameState") == 4);
        fireUntil(() -> ((String[]) get("resultTexts"))[0] != null);
        assertTrue(((String[]) get("resultTexts"))[0].startsWith(StartTest.mapped("Rating: ")));
        fireUntil(() -> screen.screenState == 1);
    }
}
