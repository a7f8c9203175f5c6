import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the game the way a player does: starts it as main does, sends key and mouse events to its
 * canvas, and reads what the game holds.
 */
class GameTest {
    private JFrame frame;
    private Game game;
    private Thread loop;

    @BeforeEach
    void startGame() throws Exception {
        loop = new Thread(() -> Game.main(new String[0]));
        loop.start();
        await(() -> findGame() && get("mc") != null);
    }

    @AfterEach
    void stopGame() throws Exception {
        set("gameRunning", false);
        loop.join();
        EventQueue.invokeAndWait(frame::dispose);
    }

    @Test
    void mainOpensTheWindowOnTheStartScreen() {
        assertTrue(game instanceof Level1);
        assertEquals(1920, game.getWidth());
        assertEquals(1080, game.getHeight());
        assertTrue((boolean) get("waitingForKeyPress"));
    }

    private boolean findGame() {
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f instanceof JFrame) {
                Component c = ((JFrame) f).getContentPane().getComponent(0);
                frame = (JFrame) f;
                game = (Game) c;
                return true;
            }
        }
        return false;
    }

    private Object get(String name) {
        try {
            Field field = Game.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(String name, Object value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(10);
        }
    }
}
