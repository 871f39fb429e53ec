/*
 * Holds two mutable string buffers and a readiness flag, all package-visible.
 */
package effects;

class TextState 
{ 
	StringBuffer text = new StringBuffer(); 
	StringBuffer pending = new StringBuffer(); 
	boolean ready = false; 
}
