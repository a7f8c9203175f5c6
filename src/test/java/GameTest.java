/*
 * Drives the game end to end through its entry point and its canvas. Each test runs Game.main on a
 * fresh thread, finds the showing JFrame and its first content component as the Game, dispatches
 * synthetic key and mouse events on the AWT event thread, and reads or overwrites the Game's
 * private fields by reflection. Progress is checked by polling against a 30-second deadline, and
 * what is drawn is checked by sampling one screen pixel with Robot against a sprite file. A
 * security manager set once for the class records and refuses each exit request, so tests can
 * check which thread asked and with what status.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the game the way a player does: starts it as main does, sends key and mouse events to its
 * canvas, and reads what the game holds and what the screen shows.
 */
class GameTest {
    /** The threads that called System.exit, which is turned down so that the tests go on. */
    private static final List<String> exits = new CopyOnWriteArrayList<>();

    /**
     * The window, canvas and main-thread of the current run; startGame replaces all three on each
     * retry, and findGame fills the first two.
     */
    private JFrame frame;
    private Game game;
    private Thread loop;

    @BeforeAll
    static void catchExit() {
        // The empty checkPermission allows everything else, so only exits are caught; throwing
        // from checkExit unwinds the exiting thread instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Entries read as status, space, thread name, so tests match prefixes such as "0
                // Timer" or "0 AWT-EventQueue".
                exits.add(status + " " + Thread.currentThread().getName());
                throw new SecurityException("exit");
            }
        });
    }

    @AfterAll
    static void allowExit() {
        // Removing the manager lets System.exit work again once this class is done.
        System.setSecurityManager(null);
    }

    /** Starts the game as main does, again where the enemy happens to stand on the player. */
    @BeforeEach
    void startGame() throws Exception {
        // Cleared per test because the win and close tests accept any entry with the expected
        // prefix.
        exits.clear();
        do {
            // A retry stops and disposes the previous window first, so findGame cannot pick up the
            // old, still showing frame.
            if (loop != null) {
                stopGame();
            }
            // stopGame joins this thread after clearing gameRunning, so main is expected to run
            // the game loop here until that flag drops.
            loop = new Thread(() -> Game.main(new String[0]));
            loop.start();
            // Waits for both the window and the enemy, since the loop condition below reads
            // randomEnemy.
            await(() -> findGame() && game.randomEnemy != null);
        } while (game.randomEnemy.collidesWith(mc()));
    }

    @AfterEach
    void stopGame() throws Exception {
        set("gameRunning", false);
        // The join is bounded at 30 seconds so a stuck loop cannot hang the suite; disposal then
        // happens on the event thread.
        loop.join(30_000);
        EventQueue.invokeAndWait(frame::dispose);
    }

    @Test
    void mainOpensTheWindowOnTheStartScreen() throws Exception {
        assertTrue(game instanceof Level1);
        // The 1920 by 1080 field is what the edge limits in walk and the shot's exit past x 1800
        // rely on.
        assertEquals(1920, game.getWidth());
        assertEquals(1080, game.getHeight());
        assertTrue((boolean) get("waitingForKeyPress"));
        awaitScreen("startImage.jpg");
    }

    @Test
    void typedKeyStartsLevelOneWithPlayerAndEnemy() throws Exception {
        // The enemy is parked at 1400,100, far from the player's start at 960,540.
        play(1400, 100);
        assertEquals(960, mc().getX());
        assertEquals(540, mc().getY());
        assertSame(get("idleImage"), get("currentImage"));
        assertTrue(entities().contains(game.randomEnemy));
        assertEquals(4, get("enemyHealth"));
        awaitScreen("Lv1.jpg");
    }

    @Test
    void wasdWalkUntilTheEdgesAndOnlyDuringPlay() throws Exception {
        // Pressed before play starts, D must not register while the start screen waits for a key.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_D);
        assertFalse((boolean) get("rightPressed"));
        play(960, 100);
        // Each direction expects a speed of 1080 pixels per second and a stop near its edge: past
        // 1820 of 1920 right, past 945 of 1080 down, under 60 left and under 70 up.
        walk(KeyEvent.VK_D, "rightImage", () -> mc().dx == 1080 && mc().x > 1820);
        walk(KeyEvent.VK_S, "downImage", () -> mc().dy == 1080 && mc().y > 945);
        walk(KeyEvent.VK_A, "leftImage", () -> mc().dx == -1080 && mc().x < 60);
        walk(KeyEvent.VK_W, "upImage", () -> mc().dy == -1080 && mc().y < 70);
    }

    @Test
    void clickFiresAShotTowardThePointerThatLeavesTheField() throws Exception {
        play(960, 100);
        // The click comes while the loop is moving the entities.
        CountDownLatch moving = new CountDownLatch(1);
        CountDownLatch clicked = new CountDownLatch(1);
        // This stub blocks the loop inside move until the click has been dispatched, so the
        // click's shot is added while the loop is part-way through the entity list.
        entities().add(new Entity("sprites/shot.png", 500, 1000) {
            @Override
            public void move(long delta) {
                moving.countDown();
                try {
                    clicked.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void collidedWith(Entity other) {
            }
        });
        moving.await();
        click(1500, 540);
        clicked.countDown();
        // The pointer lies on the player's row, y 540, so the full shot speed of 1200 is
        // horizontal and dy is zero.
        ShotEntity shot = (ShotEntity) entities().stream().filter(e -> e instanceof ShotEntity).findFirst().get();
        assertEquals(1200, shot.dx, 1e-9);
        assertEquals(0, shot.dy, 1e-9);
        // Also stops if the loop thread died, so a crash fails on the next assert rather than as a
        // timeout.
        await(() -> !loop.isAlive() || !entities().contains(shot));
        assertTrue(loop.isAlive(), "the game loop ended");
        assertTrue(shot.x > 1800);
    }

    @Test
    void eachShotCostsTheEnemyOneHealthUntilItIsGone() throws Exception {
        play(1400, 540);
        int health = 4;
        // A frame slow enough lets a shot pass through the enemy, so a miss is allowed.
        for (int shots = 0; shots < 20 && health > 0; shots++) {
            // With the enemy at 1400,540, the point 1460,600 aims inside it.
            click(1460, 600);
            // Waiting until no shot remains means each shot has hit or left before health is read.
            await(() -> entities().stream().noneMatch(e -> e instanceof ShotEntity));
            int left = (int) get("enemyHealth");
            assertTrue(left == health || left == health - 1, "one shot took " + (health - left));
            health = left;
        }
        assertFalse(entities().contains(game.randomEnemy));
        assertEquals(0, get("enemyCount"));
    }

    @Test
    void enemyFiresAtTheIntervalAndFiveHitsKill() throws Exception {
        play(300, 300);
        set("enemyLastFire", 0L);
        long[] fired = {0, 0};
        // Each change of enemyLastFire counts as one shot; fired[0] holds the last time seen and
        // fired[1] the count, and gaps under 500 ms fail, so times 1000 then 1400 would break the
        // check.
        await(() -> {
            long last = (long) get("enemyLastFire");
            if (last != fired[0]) {
                assertTrue(fired[0] == 0 || last - fired[0] >= 500);
                fired[0] = last;
                fired[1]++;
            }
            return (boolean) get("mcDead");
        });
        // Player health starts at 5, so at least five enemy shots must land before death.
        assertTrue(fired[1] >= 5, "died after " + fired[1] + " shots");
        assertTrue((boolean) get("waitingForKeyPress"));
    }

    @Test
    void touchingTheEnemyKillsAtOnce() throws Exception {
        play(1400, 100);
        // Just off the player's start at 960,540, close enough for the sprites to overlap.
        game.randomEnemy.x = 1000;
        game.randomEnemy.y = 560;
        await(() -> (boolean) get("mcDead"));
        awaitScreen("endImage.jpg");
    }

    @Test
    void typedKeyRestartsTheSameLevelAfterDeath() throws Exception {
        play(1400, 100);
        // Four hits empty the level-one enemy's health of 4; holding D then walks out, and
        // enemyCount back at 1 marks the next level's enemy.
        for (int i = 0; i < 4; i++) {
            game.notifyEnemyHit();
        }
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_D);
        await(() -> (int) get("enemyCount") == 1);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_D);
        play(1400, 100);
        Entity enemy = game.randomEnemy;
        // Five hits empty the player's health of 5.
        for (int i = 0; i < 5; i++) {
            game.notifyMcHit();
        }
        assertTrue((boolean) get("mcDead"));
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
        assertFalse((boolean) get("upPressed"));
        // Restarting keeps level 2 with full player health and a new enemy at that level's health
        // of 6.
        play(1400, 100);
        assertFalse((boolean) get("mcDead"));
        assertEquals(5, get("mcHealth"));
        assertEquals(2, get("currentLevel"));
        assertEquals(6, get("enemyHealth"));
        assertNotSame(enemy, game.randomEnemy);
        awaitScreen("Lv2.jpg");
    }

    @Test
    void walkingOutAfterTheKillLeadsThroughFiveLevelsToTheWin() throws Exception {
        // Level one's firing interval of 500 ms; each later level must be strictly shorter.
        double interval = 500;
        for (int level = 1; level <= 5; level++) {
            play(960, 100);
            assertEquals(level, get("currentLevel"));
            // Enemy health rises as level times two plus two: 4, 6, 8, 10, 12.
            assertEquals(level * 2 + 2, get("enemyHealth"));
            assertTrue(level == 1 || (double) get("enemyFiringInterval") < interval);
            interval = (double) get("enemyFiringInterval");
            awaitScreen("Lv" + level + ".jpg");
            key(KeyEvent.KEY_PRESSED, KeyEvent.VK_D);
            await(() -> mc().x > 1820);
            assertEquals(level, get("currentLevel"), "the exit opens only once the enemy is dead");
            for (int i = level * 2 + 2; i > 0; i--) {
                game.notifyEnemyHit();
            }
            // After level five no new enemy appears, so gameWon ends the wait instead.
            await(() -> (int) get("enemyCount") == 1 || (boolean) get("gameWon"));
            key(KeyEvent.KEY_RELEASED, KeyEvent.VK_D);
        }
        awaitScreen("winImage.jpg");
        // No exit at the moment the win screen shows; a status-0 exit must come afterwards from a
        // thread named with a Timer prefix.
        assertTrue(exits.isEmpty());
        await(() -> exits.stream().anyMatch(exit -> exit.startsWith("0 Timer")));
    }

    @Test
    void closingTheWindowEndsTheProgram() throws Exception {
        // Posting WINDOW_CLOSING to the system queue acts like the close button; the exit is
        // expected from the event thread.
        frame.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        await(() -> exits.stream().anyMatch(exit -> exit.startsWith("0 AWT-EventQueue")));
    }

    /** Types keys until level play runs with a live player, then puts the enemy at x, y and stops its fire. */
    private void play(int x, int y) throws Exception {
        set("enemyLastFire", Long.MAX_VALUE);
        // Each poll types a key while the start screen waits and returns false, so the enemy is
        // moved only on a later poll, after play has begun and may have created a new randomEnemy.
        await(() -> {
            if ((boolean) get("waitingForKeyPress")) {
                key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED);
                return false;
            }
            game.randomEnemy.x = x;
            game.randomEnemy.y = y;
            return !(boolean) get("waitingForKeyPress");
        });
    }

    /** Holds the key until the player stands at the edge, and sees it stay there. */
    private void walk(int keyCode, String image, BooleanSupplier atEdge) throws Exception {
        key(KeyEvent.KEY_PRESSED, keyCode);
        // The image must already match after the press, since dispatch returns only once the event
        // thread has handled it.
        assertSame(get(image), get("currentImage"));
        await(atEdge);
        Point edge = new Point(mc().getX(), mc().getY());
        // Holding the key for another 100 ms must not carry the player past the edge.
        Thread.sleep(100);
        assertEquals(edge, new Point(mc().getX(), mc().getY()));
        key(KeyEvent.KEY_RELEASED, keyCode);
    }

    private void key(int id, int keyCode) {
        // Only KEY_TYPED carries a character; pressed and released events use CHAR_UNDEFINED, as
        // AWT builds them.
        char c = id == KeyEvent.KEY_TYPED ? 'x' : KeyEvent.CHAR_UNDEFINED;
        dispatch(new KeyEvent(game, id, System.currentTimeMillis(), 0, keyCode, c));
    }

    private void click(int x, int y) {
        // A left-button press at canvas coordinates, delivered to the canvas's mouse listeners.
        dispatch(new MouseEvent(game, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private void dispatch(AWTEvent event) {
        try {
            // invokeAndWait returns after the handler has run, so field reads right after a
            // dispatch see its effect.
            EventQueue.invokeAndWait(() -> game.dispatchEvent(event));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the top left of the canvas shows the colour of the named blank sprite. */
    private void awaitScreen(String sprite) throws Exception {
        // The sprite file is read relative to the working directory, and its pixel at 10,10 is
        // compared with the screen 10 pixels into the canvas.
        int colour = ImageIO.read(new File("sprites/" + sprite)).getRGB(10, 10);
        Point corner = game.getLocationOnScreen();
        Robot robot = new Robot();
        await(() -> robot.getPixelColor(corner.x + 10, corner.y + 10).getRGB() == colour);
    }

    private Entity mc() {
        return (Entity) get("mc");
    }

    @SuppressWarnings("unchecked")
    private List<Entity> entities() {
        return (List<Entity>) get("entities");
    }

    private boolean findGame() {
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f instanceof JFrame) {
                frame = (JFrame) f;
                // The Game is taken as the content pane's first component.
                game = (Game) frame.getContentPane().getComponent(0);
                return true;
            }
        }
        return false;
    }

    private Object get(String name) {
        try {
            // Field names must match Game's declarations; a renamed field fails at run time here
            // as an IllegalStateException.
            return field(name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" after 30 seconds.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(10);
        }
    }
}
