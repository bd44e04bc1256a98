/*
 * Starts the game and answers the sound question with no, then checks that the main menu is
 * current, sound is off and soundIndex is -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartSoundOffTest {

    @Test
    public void noOpensMainMenuWithSoundOff() throws Exception {
        Emulator.startToMenu(false);
        assertSame(Emulator.get("mainMenu"), Emulator.get("currentMenu"));
        assertEquals(false, Emulator.get("soundEnabled"));
        assertEquals(-1, Emulator.getInt("soundIndex"));
    }
}
