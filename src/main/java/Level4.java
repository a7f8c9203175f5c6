/**
 * Represents level 4 of the game.
 */
public class Level4 extends Game {
}
