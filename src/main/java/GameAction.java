/*
 * The type of one field of GameScreen that nothing reads: the plainest class that lets it compile.
 */
public final class GameAction {
}
