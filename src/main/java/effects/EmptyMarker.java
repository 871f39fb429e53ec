/*
 * Declares a package-private class with no fields or methods, only the default constructor.
 */
package effects;

class EmptyMarker 
{ 
}
