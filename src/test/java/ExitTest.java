import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Each run of the game here is a child JVM, started with MicroEmulator's file record store in a
 * home of its own, so that a restart reads what the run before it saved.
 */
public class ExitTest {

    /**
     * The child: progress is reached and the game exited from the menu, which destroys the MIDlet
     * (Headless then shows its launcher); or the progress is read back after a restart and
     * Continue resumes at the saved level.
     */
    public static void main(String[] args) throws Exception {
        Emulator.start("--rms", "file");
        Emulator.answerSound(false);
        if (args[0].equals("exit")) {
            Emulator.set("currentLevel", 15);
            Emulator.set("selectedLevel", 2);
            Emulator.set("unlockedLevels", new short[]{1, 1, 1, 0, 0, 0});
            Emulator.set("money", 4321L);
            Emulator.set("lives", (byte) 6);
            Emulator.choose(28);
            Object game = MIDletBridge.getCurrentMIDlet();
            Emulator.choose(9);
            Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, "the MIDlet to be destroyed");
            System.out.println("destroyed " + MIDletBridge.getCurrentMIDlet());
            System.exit(0);
        }
        System.out.println("saved " + Emulator.get("currentLevel") + " " + Emulator.get("selectedLevel") + " "
                + ((short[]) Emulator.get("unlockedLevels"))[2] + " " + Emulator.get("money") + " " + Emulator.get("lives"));
        Emulator.choose(21);
        Emulator.waitFor(() -> Emulator.get("screenState").equals(16), "the level screen");
        System.out.println("continued at " + Emulator.get("currentLevel"));
        System.exit(0);
    }

    private static String run(File home, String job) throws Exception {
        File out = new File(home, job + ".txt");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dsun.reflect.inflationThreshold=2147483647", "-Duser.home=" + home,
                "-Dmidlet.jar=" + System.getProperty("midlet.jar"), "-cp", System.getProperty("java.class.path"), "ExitTest", job)
                .redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(out.toPath()));
        assertEquals(text, 0, p.exitValue());
        return text;
    }

    @Test
    public void exitSavesAndEndsTheGameAndContinueResumesAfterARestart() throws Exception {
        File home = Files.createTempDirectory("blb2").toFile();
        assertTrue(run(home, "exit").contains("destroyed"));
        String read = run(home, "read");
        assertTrue(read, read.contains("saved 15 2 1 4321 6"));
        assertTrue(read, read.contains("continued at 15"));
    }
}
