package effects;

/**
 * The unit a SearchNode stands on.
 */
public final class Unit {
}
