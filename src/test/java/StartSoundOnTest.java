/*
 * Starts the game with an in-memory record store, moves the sound question's focus to yes and
 * confirms it. It then checks that the main menu is current with sound on and its nine items in
 * place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartSoundOnTest {

    @Test
    public void startAsksForSoundAndYesOpensMainMenuWithSound() throws Exception {
        Emulator.start("--rms", "memory");
        Emulator.waitFor(() -> Emulator.get("screenState").equals(30), "the sound question");
        assertSame(Emulator.get("soundPromptMenu"), Emulator.get("currentMenu"));
        assertEquals(false, Emulator.get("soundEnabled"));

        // The question's focus starts on "no" and wraps around to "yes".
        Emulator.press(Emulator.RIGHT);
        // One RIGHT press from the starting focus of 0 wraps to 1.
        assertEquals(1, Emulator.getInt("menuFocus"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.get("screenState").equals(29), "the main menu");

        assertSame(Emulator.get("mainMenu"), Emulator.get("currentMenu"));
        assertEquals(true, Emulator.get("soundEnabled"));
        // Turning sound on sets soundIndex to 0, where the sound-off start leaves it at -1.
        assertEquals(0, Emulator.getInt("soundIndex"));
        int[] items = (int[]) Emulator.get("mainMenu");
        assertEquals(9, items.length);
        // Menu text 19 decodes to a non-empty string.
        assertTrue(new String((byte[]) Emulator.call("getMenuText", 19)).length() > 0);
    }
}
