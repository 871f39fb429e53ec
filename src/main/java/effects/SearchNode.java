/*
 * A mutable search-node record with grid coordinates, cost counters, a closed flag and parent,
 * next and child links. The constructor allocates a 24-entry neighbor array and zeroes the
 * counters.
 */
package effects;

public final class SearchNode
{
	SearchNode child;
	public int cost;
	public int heuristic;
	public int x;
	public int y;
	public int[] neighbors;
	public boolean closed;
	public int depth;
	public int generation; 
	public SearchNode parent;
	public SearchNode next;
	public Unit  unit;
	public int fCost;
	public int gCost;
	public SearchNode()
	{
		this.neighbors = new int[24];
		this.closed = false;
		this.depth = 0;
		this.generation = 0;
		this.parent = null;
		this.next = null;
		this.unit = null;
		this.fCost = 0;
		this.gCost = 0;
	}
}
