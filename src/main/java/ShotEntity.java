/**
 * This class represents a shot entity in the game.
 */
public class ShotEntity extends Entity {
    private boolean used = false;
    private Game game;

    /**
     * Create a new shot from mc
     *
     * @param game The game in which the shot has been created
     * @param r The sprite representing this shot
     * @param mcX The x location of the player's character
     * @param mcY The y location of the player's character
     * @param mouseX The x location of the mouse when the shot was fired
     * @param mouseY The y location of the mouse when the shot was fired
     */
    public ShotEntity(Game game, String r, int mcX, int mcY, int mouseX, int mouseY) {
        super(r, mcX, mcY);
        this.game = game;

        double dx = mouseX - mcX;
        double dy = mouseY - mcY;
        // The click sets only the direction, and speed stays 1200. For example, a click 300 left
        // and 400 up gives dx -720 and dy -960.
        double angleInRadians = Math.atan2(dy, dx);
        double speed = 1200;

        this.dx = speed * Math.cos(angleInRadians);
        this.dy = speed * Math.sin(angleInRadians);
    }

    /**
     * Request that this shot moved based on time elapsed
     *
     * @param delta The time that has elapsed since last move
     */
    @Override
    public void move(long delta) {
        super.move(delta);

        // If shot goes off screen remove this shot
        if (x < 60 || x > 1800) {
            // This only queues removal, and the shot leaves the list at frame end. It may be
            // queued twice, which removeAll absorbs.
            game.removeEntity(this);
        }

        // If shot goes off screen remove this shot
        if (y < 70 || y > 945) {
            game.removeEntity(this);
        }
    }

    /**
     * Notification that this shot has collided with something
     *
     * @param other The entity with which the shot has collided
     */
    @Override
    public void collidedWith(Entity other) {
        // Each collision is reported twice per frame and removal waits for frame end. This flag
        // keeps one shot from costing the enemy more than one health.
        if (used) {
            return;  // Do nothing if the shot has already been used
        }

        // Remove the affected entities
        if (other instanceof EnemyEntity) {
            game.notifyEnemyHit();
            game.removeEntity(this);
            used = true;
        }
    }
}
