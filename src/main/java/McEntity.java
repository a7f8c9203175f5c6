/**
 * This class represents the player character in the game.
 */
public class McEntity extends Entity {
    private Game game;

    /**
     * Constructs an McEntity object with the specified parameters.
     *
     * @param game      The game instance.
     * @param resource  The sprite resource reference.
     * @param newX      The initial x-coordinate of the player character.
     * @param newY      The initial y-coordinate of the player character.
     */
    public McEntity(Game game, String resource, int newX, int newY) {
        super(resource, newX, newY);
        this.game = game;
    }

    /**
     * Moves the player character and checks for boundary collisions.
     *
     * @param delta The time since the last update (in milliseconds).
     */
    @Override
    public void move(long delta) {
        // Each check stops the move only toward an edge already passed, so the player can always
        // walk back. A blocked direction also cancels the other axis for that frame.
        if (dx < 0 && x < 60) {
            return;
        }

        if (dx > 0 && x > 1820) {
            return;
        }

        if (dy < 0 && y < 70) {
            return;
        }

        if (dy > 0 && y > 945) {
            return;
        }

        super.move(delta);
    }

    /**
     * Notification that the player character has collided with something.
     *
     * @param other The entity with which the player character has collided.
     */
    @Override
    public void collidedWith(Entity other) {
        if (other instanceof EnemyEntity) {
            // Touching the enemy ends the life at once, whatever mcHealth remains.
            game.notifyDeath();
        }
    }
}
