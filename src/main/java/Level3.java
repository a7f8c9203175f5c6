/**
 * Represents level 3 of the game.
 */
public class Level3 extends Game {
}
