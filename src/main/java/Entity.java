import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

/**
 * The base of every entity in the game: a sprite with a position and a speed.
 */
public abstract class Entity {
    protected double x; // current x location of this entity
    protected double y; // current y location of this entity
    protected double dx; // current horizontal speed of this entity (pixels/sec)
    protected double dy; // current vertical speed of this entity (pixels/sec)
    private Image image; // the image that represents this entity

    /**
     * Construct an entity based on a sprite image and a location.
     *
     * @param resource The classpath reference to the image for this entity
     * @param x The initial x location of this entity
     * @param y The initial y location of this entity
     */
    public Entity(String resource, int x, int y) {
        // ImageIcon waits until the image is loaded, so its size is known for collisions.
        this.image = new ImageIcon(Entity.class.getResource(resource)).getImage();
        this.x = x;
        this.y = y;
    }

    /**
     * Request that this entity move itself based on a certain amount of time passing.
     *
     * @param delta The amount of time that has passed in milliseconds
     */
    public void move(long delta) {
        x += (delta * dx) / 1000;
        y += (delta * dy) / 1000;
    }

    /**
     * Set the horizontal speed of this entity.
     *
     * @param dx The horizontal speed of this entity (pixels/sec)
     */
    public void setHorizontalMovement(double dx) {
        this.dx = dx;
    }

    /**
     * Set the vertical speed of this entity.
     *
     * @param dy The vertical speed of this entity (pixels/sec)
     */
    public void setVerticalMovement(double dy) {
        this.dy = dy;
    }

    /**
     * Draw this entity to the graphics context provided.
     *
     * @param g The graphics context on which to draw
     */
    public void draw(Graphics g) {
        g.drawImage(image, (int) x, (int) y, null);
    }

    /**
     * Do the logic associated with this entity. No entity has any yet.
     */
    public void doLogic() {
    }

    /**
     * @return The x location of this entity
     */
    public int getX() {
        return (int) x;
    }

    /**
     * @return The y location of this entity
     */
    public int getY() {
        return (int) y;
    }

    /**
     * Check if this entity collides with another.
     *
     * @param other The other entity to check collision against
     * @return True if the images of the two entities overlap
     */
    public boolean collidesWith(Entity other) {
        Rectangle me = new Rectangle(getX(), getY(), image.getWidth(null), image.getHeight(null));
        Rectangle him = new Rectangle(other.getX(), other.getY(), other.image.getWidth(null), other.image.getHeight(null));
        return me.intersects(him);
    }

    /**
     * Notification that this entity collided with another.
     *
     * @param other The entity with which this entity collided
     */
    public abstract void collidedWith(Entity other);
}
