/**
 * Represents level 1 of the game.
 */
public class Level1 extends Game {
}
