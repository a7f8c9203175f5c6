/**
 * This class represents a shot fired by an enemy entity in the game.
 */
public class EnemyShotEntity extends Entity {
    private boolean used = false;
    private Game game;

    /**
     * Constructs an EnemyShotEntity object with the specified parameters.
     *
     * @param game      The game instance.
     * @param resource  The sprite resource reference.
     * @param enemyX    The x-coordinate of the enemy.
     * @param enemyY    The y-coordinate of the enemy.
     * @param newX      The x-coordinate of the shot's destination.
     * @param newY      The y-coordinate of the shot's destination.
     */
    public EnemyShotEntity(Game game, String resource, int enemyX, int enemyY, int newX, int newY) {
        super(resource, enemyX, enemyY);

        this.game = game;

        double dx = newX - enemyX;
        double dy = newY - enemyY;
        // Only the direction to the target is kept, and the speed is fixed whatever the distance.
        // A target equal to the start gives atan2(0, 0) = 0, so the shot flies right.
        double angleInRadians = Math.atan2(dy, dx);
        double speed = 1200;

        // Splits 1200 into components. For example, a target 300 right and 400 down gives dx 720
        // and dy 960.
        this.dx = speed * Math.cos(angleInRadians);
        this.dy = speed * Math.sin(angleInRadians);
    }

    /**
     * Moves the shot and checks for boundary collisions.
     *
     * @param delta The time since the last update (in milliseconds).
     */
    @Override
    public void move(long delta) {
        super.move(delta);

        // If shot goes off screen remove this shot
        if (x < 60 || x > 1800) {
            // This only queues removal. If both axes are out of range, the shot is queued twice,
            // and the batch removeAll absorbs that.
            game.removeEntity(this);
        }

        // If shot goes off screen remove this shot
        if (y < 70 || y > 945) {
            game.removeEntity(this);
        }
    }

    /**
     * Notification that the enemy shot has collided with something.
     *
     * @param other The entity with which the enemy shot has collided.
     */
    @Override
    public void collidedWith(Entity other) {
        // The loop reports each collision in both orders and removes entities only at frame end.
        // This flag stops one hit from costing the player more than one health.
        if (used) {
            return;  // Do nothing if the shot has already been used
        }

        if (other instanceof McEntity) {
            // Remove the enemy shot if it collides with the player character
            game.removeEntity(this);
            game.notifyMcHit();
            used = true;
        }
    }
}
