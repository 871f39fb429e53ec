/*
 * One item kind, DEFAULT; the enum has no other constants.
 */
package effects;

public enum ItemKind {
	DEFAULT
}
