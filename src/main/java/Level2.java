/**
 * Represents level 2 of the game.
 */
public class Level2 extends Game {
}
