/**
 * This class represents the enemy of a level. It stands still and Game makes it fire.
 */
public class EnemyEntity extends Entity {

    /**
     * Constructs an EnemyEntity object with the specified parameters.
     *
     * @param game      The game instance.
     * @param resource  The sprite resource reference.
     * @param x         The x-coordinate of the enemy.
     * @param y         The y-coordinate of the enemy.
     */
    public EnemyEntity(Game game, String resource, int x, int y) {
        super(resource, x, y);
    }

    /**
     * Notification that the enemy has collided with something. The shot and the player act on
     * their own side, so the enemy does nothing.
     *
     * @param other The entity with which the enemy has collided.
     */
    @Override
    public void collidedWith(Entity other) {
    }
}
