/*
 * Holds the tag string used for log output.
 */
package effects;

public final class Constants {
	public static final String logTag = "game";
}
