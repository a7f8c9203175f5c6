import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * This class handles the game window and the main game loop.
 */
public class Game extends Canvas {
    private BufferStrategy strategy; // take advantage of accelerated graphics
    private boolean waitingForKeyPress = true; // true if game held up until a click;
    private boolean leftPressed = false; // true if A key currently pressed
    private boolean rightPressed = false; // true if D key currently pressed
    private boolean upPressed = false; // true if W key currently pressed
    private boolean downPressed = false; // true if S key currently pressed
    private volatile boolean gameRunning = true; // true if the game is currently running
    private boolean mcDead = false; // true if the player character is dead

    // Clicks and keys change this list on the AWT event thread while the loop iterates it.
    private CopyOnWriteArrayList<Entity> entities = new CopyOnWriteArrayList<Entity>(); // list of entities in the game
    private ArrayList<Entity> removeEntities = new ArrayList<Entity>(); // list of entities to remove

    private int width = 1920; // game window width
    private int height = 1080; // game window height

    private Entity mc; // Main Character (MC)
    Entity randomEnemy; // a random enemy
    private ShotEntity shot; // a shot (projectile) fired by the player character
    /**
     * Field initializers run top to bottom, so this reads height as 1080. Placed above height, it
     * would read 0.
     */
    private double moveSpeed = height; // speed to move the player character

    private long lastFire = 0; // time of last shot
    /**
     * This is compared with elapsed milliseconds, so any click in a later millisecond can fire.
     */
    private double firingInterval = 1; // interval between player character shots

    /**
     * One timestamp is shared by all enemies, so the rate limit applies to enemy fire as a whole.
     */
    private long enemyLastFire = 0; // time of last shot
    /**
     * This is 500 ms on level 1. loadNextLevel multiplies it in turn, giving 350, 227.5, 136.5 and
     * 27.3 ms on levels 2 to 5.
     */
    private double enemyFiringInterval = 1000 * 0.5; // interval between enemy shots

    private int enemyCount; // number of enemies in the game
    private boolean logicRequiredThisLoop = false; // true if the game logic needs to be processed this loop

    // cached sprite images
    Image backgroundImage;
    Image upImage;
    Image downImage;
    Image rightImage;
    Image leftImage;
    Image idleImage;
    Image currentImage;
    Image startImage;
    Image endImage;
    Image winImage;

    private int currentLevel = 1; // current level
    private int maxLevel = 5; // maximum level
    private int mcHealth = 5; // player character health

    private int mouseX; // x-coordinate of the mouse
    private int mouseY; // y-coordinate of the mouse
    /**
     * keyTyped starts play only when this is 1, so it must be 1 whenever a start or restart should
     * be accepted.
     */
    private int pressCount = 1; // count of key presses

    private int enemyHealth; // enemy health

    private boolean isTouchingDoor; // true if the player character is touching the door
    private boolean gameWon = false; // true if the player has won the game

    /**
     * Construct our game and set it running.
     */
    public Game() {
        // create a frame to contain out game
        JFrame container = new JFrame("Assassin's Greed");

        // get hold the content of the frame and set up the resolution of the game
        Container panel = container.getContentPane();
        panel.setPreferredSize(new Dimension(width, height));
        // With no layout manager, the canvas keeps only the bounds set below.
        panel.setLayout(null);

        // setup our canvas size and put it into the content of the frame
        setBounds(0, 0, width, height);
        panel.add(this);

        // tell AWT not to bother repainting our canvas since we're
        // going to do that our self in accelerated mode
        setIgnoreRepaint(true);

        // finally make the window visible
        container.pack();
        container.setResizable(false);
        // The canvas must be displayable before createBufferStrategy, so pack and setVisible have
        // to come first.
        container.setVisible(true);

        // add a listener to respond to the user closing the window. If
        // they do we'd like to exit the game
        container.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        // add a key and mouse listener to the canvas to respond to key and mouse events
        addKeyListener(new KeyInputHandler()); // respond to keys

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mouseX = e.getX();
                mouseY = e.getY();

                // This runs on the AWT event thread for every press, including while the start
                // screen is shown.
                tryToFire(mouseX, mouseY);
            }
        });

        // now I setup the canvas to take over the rendering and create
        // the buffer strategy to use for accelerated rendering
        requestFocus();
        // With two buffers, each frame is drawn off screen and strategy.show() flips it in.
        createBufferStrategy(2);
        strategy = getBufferStrategy();

        // Load sprite images
        loadImages();

        // Initialize the game entities
        initEntities();

        // Start the game loop
        gameLoop();
    }

    /**
     * Get the x-coordinate of the mouse.
     *
     * @return The x-coordinate of the mouse.
     */
    public int getMouseX() {
        return mouseX;
    }

    /**
     * Get the y-coordinate of the mouse.
     *
     * @return The y-coordinate of the mouse.
     */
    public int getMouseY() {
        return mouseY;
    }

    /**
     * Load and cache sprite images.
     */
    private void loadImages() {
        try {
            // Toolkit images are looked up relative to Game's package on the classpath and load
            // lazily. The loop redraws every frame, so a sprite that is still loading appears a
            // few frames later.
            startImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/startImage.jpg"));
            backgroundImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/Lv1.jpg"));
            upImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/up.png"));
            downImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/down.png"));
            leftImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/left.png"));
            rightImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/right.png"));
            idleImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/idle.png"));
            endImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/endImage.jpg"));
            winImage = Toolkit.getDefaultToolkit().getImage(Game.class.getResource("sprites/winImage.jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paint the game.
     * This method is called whenever the game needs to be redrawn.
     * It handles displaying the start screen or the game screen
     * based on the game state.
     *
     * @param g The Graphics object used for drawing.
     */
    @Override
    public void paint(Graphics g) {
        // While waiting, mc and randomEnemy may still be null, hence the checks. The other
        // branches expect mc to exist.
        if (waitingForKeyPress) {
            // Display mc and entity when waiting for key press
            if (mc != null) {
                g.drawImage(currentImage, mc.getX(), mc.getY(), null);
            }
            if (randomEnemy != null) {
                randomEnemy.draw(g);
            }

        } else if (mcDead) {
            // Display end image when character is dead
            g.drawImage(endImage, 0, 0, null);
        } else {
            // Display background and mc image when game is running
            g.drawImage(backgroundImage, 0, 0, null);
            g.drawImage(currentImage, mc.getX(), mc.getY(), null);
        }
    }

    /**
     * Attempt to fire the player character's shot towards the specified
     * location (mouseX, mouseY) based on the firing interval.
     *
     * @param mouseX The x-coordinate of the mouse.
     * @param mouseY The y-coordinate of the mouse.
     */
    public void tryToFire(int mouseX, int mouseY) {
        // Check if enough time has passed since the last firing
        if (System.currentTimeMillis() - lastFire < firingInterval) {
            return; // If not, return without firing
        }

        // Update the time of the last firing
        lastFire = System.currentTimeMillis();

        // Create a new shot entity at the current position of mc
        // with the target location (mouseX, mouseY)
        shot = new ShotEntity(this, "sprites/shot.png", mc.getX(), mc.getY(), mouseX, mouseY);
        // add the new shot entity to the list of entities
        entities.add(shot);
    }

    /**
     * Attempt to fire the enemy character's shot at the player character's location (mc.getX(), mc.getY())
     * based on the firing interval.
     *
     * @param enemy The enemy entity initiating the shots.
     */
    public void enemyTryToFire(Entity enemy) {
        // Check if enough time has passed since the last firing
        if (System.currentTimeMillis() - enemyLastFire < enemyFiringInterval) {
            return; // If not, return without firing
        }

        // Update the time of the last firing
        enemyLastFire = System.currentTimeMillis();

        // Create a new enemy shot entity at the current position of the enemy character
        // with the target location (mc.getX(), mc.getY())
        EnemyShotEntity enemyShot = new EnemyShotEntity(this, "sprites/enemyShot.png",
                enemy.getX() + 60, enemy.getY() + 20, mc.getX(), mc.getY());
        // add the new enemy shot entity to the list of entities
        entities.add(enemyShot);
    }

    /**
     * Initializing entities
     * Creates the player character and the enemy entity
     */
    private void initEntities() {
        // create the player character

        mc = new McEntity(this, "sprites/idle.png", 960, 540);
        // Each level starts with the idle sprite, whatever key was last pressed.
        currentImage = idleImage;
        entities.add(mc);
        // There is exactly one enemy per level, so the exit unlocks once that enemy dies.
        enemyCount = 0;

        // create the enemy entity at some random location

        randomEnemy = new EnemyEntity(this, "sprites/enemy.png", (int)(Math.random() * 1500 + 160), (int)(Math.random() * 380+ 300));
        // Hits needed to kill the enemy: 4 on level 1, rising by 2 per level to 12 on level 5.
        enemyHealth = currentLevel * 2 + 2;
        entities.add(randomEnemy);
        enemyCount++;
    }

    /**
     * Update the game logic
     */
    public void updateLogic() {
        // This only sets a flag. The loop calls doLogic on every entity once, after this frame's
        // removals.
        logicRequiredThisLoop = true;
    }

    /**
     * Remove an entity from the game. The entity removed will
     * no longer move or be drawn.
     *
     * @param entity The entity that should be removed
     */
    public void removeEntity(Entity entity) {
        // Removal is deferred to the end of the frame, so entities can request it while the loop
        // iterates. Duplicates are harmless because removeAll drops every match.
        removeEntities.add(entity);
    }

    /**
     * Notification that the player character has died
     */
    public void notifyDeath() {
        mcDead = true;
        // This lets the next typed key restart the game.
        pressCount = 1;

        for (int i = 1; i <= currentLevel; i++) {
            if(currentLevel == 5) {
                enemyHealth = 22;
            }
            enemyHealth = currentLevel * 2 + 2;
        }

        // Health is restored here so the restarted level begins with 5.
        mcHealth = 5;

        // This halts movement and movement keys, and the loop then draws the end screen.
        waitingForKeyPress = true;

    }

    /**
     * Notification that the game won
     */
    public void notifyWin() {
        waitingForKeyPress = false;
    }

    /**
     * Progresses the game to the next level
     */
    private void progressToNextLevel() {
        if (currentLevel < maxLevel) {
            currentLevel++;
            // Load next level
            loadNextLevel();
        } else {
            // Player has completed the game
            notifyWin();
            // While this is set, the loop draws winImage over everything on every frame.
            gameWon = true;

            // Start a timer task to close the game after 4 seconds
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    gameRunning = false;
                    System.exit(0);
                }
            };
            // The task runs once after 4000 ms on the timer's own thread. That thread is not a
            // daemon, so System.exit is what ends the process.
            timer.schedule(task, 4000);

        }
    }

    /**
     * Loads the next level of the game
     */
    private void loadNextLevel() {
        // Clear existing entities
        entities.clear();
        // This also drops removals queued in the previous level, so they cannot touch the new
        // list.
        removeEntities.clear();

        // Load and set level-specific assets (sprites, images, etc.)

        try {
            // The interval factors compound: each one scales whatever value the previous level
            // left.
            switch (currentLevel) {
                case 2:
                    // The file is read synchronously from a path relative to the working
                    // directory, unlike the classpath lookup in loadImages. If reading fails, the
                    // previous background stays.
                    backgroundImage = ImageIO.read(new File("sprites/Lv2.jpg"));
                    enemyFiringInterval = enemyFiringInterval * 0.7;
                    break;
                case 3:
                    backgroundImage = ImageIO.read(new File("sprites/Lv3.jpg"));
                    enemyFiringInterval = enemyFiringInterval * 0.65;
                    break;
                case 4:
                    backgroundImage = ImageIO.read(new File("sprites/Lv4.jpg"));
                    enemyFiringInterval = enemyFiringInterval * 0.6;
                    break;
                case 5:
                    backgroundImage = ImageIO.read(new File("sprites/Lv5.jpg"));
                    enemyHealth = 22;
                    enemyFiringInterval = enemyFiringInterval * 0.2;
                    break;
                default:
                    backgroundImage = ImageIO.read(new File("sprites/Lv1.jpg"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialize and add new entities for the level
        initEntities();

        // Continue the game loop
        gameRunning = true;

        // Repaint the game
        repaint();
    }

    /**
     * Notification from a game entity that the enemy has been hit.
     */
    public void notifyEnemyHit() {
        // This is called once per hit. The enemy goes only when the count lands exactly on 0.
        enemyHealth--;
        if (enemyHealth == 0) {
            // The enemy is removed from the live list directly. The loop iterates a copy, so the
            // frame is not disturbed, and enemyCount 0 opens the exit.
            entities.remove(randomEnemy);
            enemyCount--;
        }
    }

    /**
     * Notification from a game entity that the enemy has hit mc.
     */
    public void notifyMcHit() {
        // Reduce player health by one
        mcHealth--;

        // Check if player health has reached zero
        if (mcHealth == 0) {
            // Player is dead
            notifyDeath();
        }
    }

    /**
     * Try to fire a shot from mc entity to mouse's current position (with interval between shot).
     */
    public void tryToFire() {
        // Check if enough time has passed since the last firing
        if (System.currentTimeMillis() - lastFire < firingInterval) return;
        lastFire = System.currentTimeMillis(); // Update the time of the last firing

        // Create a new shot entity with the starting position at mc and target position at mouse position (getMouseX(), getMouseY())
        shot = new ShotEntity(this, "sprites/shot.gif", mc.getX(), mc.getY(), mouseX, mouseY);

        // Add the new shot entity to the entities list
        entities.add(shot);
    }

    /**
     * The main game loop.
     * This method runs as long as the game is running.
     * It updates the game logic, renders entities,
     * and processes user input.
     */
    public void gameLoop() {
        // Times are in milliseconds. delta is the time since the previous pass and is handed to
        // every move.
        long lastLoopTime = System.currentTimeMillis(); // Track the time of the last loop iteration

        while (gameRunning == true) {
            // Calculate the delta time for the current loop iteration
            long delta = System.currentTimeMillis() - lastLoopTime;
            lastLoopTime = System.currentTimeMillis();

            // Get the graphics context for accelerated rendering
            Graphics g = strategy.getDrawGraphics();

            // The background and mc are drawn first, so entities and overlays cover them.
            paint(g);

            // Move entities if the game is not waiting for key press
            if (!waitingForKeyPress) {
                // move only queues removals, so the live list does not change during this pass.
                for (Entity entity : entities) {
                    entity.move(delta);
                }
            }
            // Create a copy of the entities list to avoid concurrent modification
            ArrayList<Entity> entitiesCopy = new ArrayList<>(entities);
            // Iterate through a copy of the entities list for the game logic
            for (Entity entity : entitiesCopy) {
                // The copy is needed because collidedWith can remove the enemy and enemyTryToFire
                // adds shots. New shots join the live list and are first drawn next frame.
                entity.draw(g); // Draw the entity

                // Check for collisions between entities
                for (Entity other : entitiesCopy) {
                    // Every pair is visited twice, once in each order, and both sides are notified
                    // each time. Each collision therefore reaches each entity twice per frame,
                    // which the shots' used flags rely on.
                    if (entity != other && entity.collidesWith(other)) {
                        entity.collidedWith(other);
                        other.collidedWith(entity);
                    }
                    if (entity instanceof EnemyEntity) {
                        // This is called once per inner iteration, and the shared rate limit turns
                        // the extra calls into no-ops.
                        enemyTryToFire(entity); // Check if an enemy can fire
                    }
                }

                // Mark entities already marked for removal once more
                if (removeEntities.contains(entity)) {
                    removeEntities.add(entity);
                }
            }
            // Remove entities marked for removal
            entities.removeAll(removeEntities);
            removeEntities.clear();

            // Notify entities that the logic of the game
            // must be run if required
            if (logicRequiredThisLoop) {
                for (Entity entity : entities) {
                    entity.doLogic();
                }
                logicRequiredThisLoop = false;
            }

            // Display different screens based on game state
            if (waitingForKeyPress && !mcDead) {
                // Overlays are drawn after the entities, so they cover the play field.
                g.drawImage(startImage, 0, 0, null);
            }

            if(mcDead && waitingForKeyPress) {
                g.drawImage(endImage, 0, 0, null);
            }

            if(gameWon) {
                g.drawImage(winImage, 0, 0, null);
            }

            // mc is drawn last, so it shows on top of the start, end and win screens.
            g.drawImage(currentImage, mc.getX(), mc.getY(), null);

            g.dispose(); // Dispose of the graphics context
            strategy.show(); // Show the rendered frame

            // Handle character movement based on WASD key presses
            mc.setHorizontalMovement(0);
            // Velocity is rebuilt from the key flags every frame. Opposite keys held together
            // cancel to 0.
            mc.setVerticalMovement(0);

            if ((leftPressed) && (!rightPressed)) {
                // Each axis gets 1080, so a diagonal moves at about 1527, faster than a straight
                // line.
                mc.setHorizontalMovement(-moveSpeed);
            } else if ((rightPressed) && (!leftPressed)) {
                mc.setHorizontalMovement(moveSpeed);
            }
            if ((upPressed) && (!downPressed)) {
                mc.setVerticalMovement(-moveSpeed);
            } else if ((downPressed) && (!upPressed)) {
                mc.setVerticalMovement(moveSpeed);
            }

            // Check if player can progress to the next level
            if (enemyCount == 0 && mc.getX() > 1800 && currentLevel <= maxLevel && !gameWon) {
                // This needs the enemy dead, mc past x 1800 and the game not yet won, so the win
                // starts only one exit timer. McEntity only stops moving right beyond 1820, so the
                // door is reachable.
                isTouchingDoor = true;
                progressToNextLevel();
            }

            // Sleep to control the frame rate and prevent excessive CPU usage
            try {
                // Sleeping about a millisecond keeps the loop from spinning a core. Frame time
                // still varies, and delta absorbs that.
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Start a fresh game
     */
    private void startGame() {
        // clear entities
        entities.clear();

        // initialise the entities in our game
        initEntities();

        // blank out any keyboard settings we might currently have
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        // Clearing mcDead returns paint to the level view. currentLevel, background and
        // enemyFiringInterval are kept, so a restart replays the same level.
        mcDead = false;
    }

    /**
     * A class to handle keyboard input (private inner class).
     */
    private class KeyInputHandler extends KeyAdapter {


        @Override
        public void keyPressed(KeyEvent e) {
            // If waiting for key press, return
            if (waitingForKeyPress) {
                // Movement keys are ignored on the start and end screens, so only keyTyped can
                // leave them.
                return;
            }

            // Handle WASD key presses and set corresponding movement flags
            if (e.getKeyCode() == KeyEvent.VK_A) {
                leftPressed = true;
                // The facing sprite changes on press only and is kept after release.
                currentImage = leftImage;
            }

            if (e.getKeyCode() == KeyEvent.VK_D) {
                rightPressed = true;
                currentImage = rightImage;
            }

            if (e.getKeyCode() == KeyEvent.VK_W) {
                upPressed = true;
                currentImage = upImage;
            }

            if (e.getKeyCode() == KeyEvent.VK_S) {
                downPressed = true;
                currentImage = downImage;
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // If waiting for key press, return
            if (waitingForKeyPress) {
                return;
            }

            // Handle WASD key releases and reset movement flags
            if (e.getKeyCode() == KeyEvent.VK_A) {
                leftPressed = false;
            }

            if (e.getKeyCode() == KeyEvent.VK_D) {
                rightPressed = false;
            }

            if (e.getKeyCode() == KeyEvent.VK_W) {
                upPressed = false;
            }

            if (e.getKeyCode() == KeyEvent.VK_S) {
                downPressed = false;
            }

        }

        @Override
        public void keyTyped(KeyEvent e) {
            // Handle key press when waiting for key press
            if (waitingForKeyPress) {
                // keyTyped fires only for keys that produce a character, so keys such as the
                // arrows or Shift cannot start the game.
                if (pressCount == 1) {
                    // This assumes no other key can cause
                    // a key pressed event
                    waitingForKeyPress = false;

                    if (mcDead) {
                        startGame();
                    } else {
                        startGame();
                    }
                    // Setting this to 0 stops further typed keys during play from re-triggering a
                    // start. notifyDeath sets it back to 1.
                    pressCount = 0;
                } else {
                    pressCount++;
                }
            }
        }
    }

    /**
     * Main Program from Level1
     */
    public static void main(String[] args) {
        // The Game constructor runs the game loop itself, so this call returns only when the loop
        // ends.
        new Level1();
    }
}
