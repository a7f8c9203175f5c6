/**
 * Represents level 5 of the game.
 */
public class Level5 extends Game {
}
