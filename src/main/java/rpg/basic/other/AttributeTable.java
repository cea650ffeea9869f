/*
 * Holds per-id tables of names, values, levels, labels and extra slots, which subclasses fill.
 * Subclasses also supply stat and label computation and applyIndex. The getters index the
 * two-dimensional tables directly by id and by level or slot. Only getExtra checks its slot range.
 */
package rpg.basic.other;

public abstract class AttributeTable
{
	protected String[][] nameTable;
	protected int[][] valueTable;
	protected int[][] levelTable;
	protected String[][] labelTable;
	
	protected int stat;
	protected int[][] extraTable;
	
	protected int index;
	protected int count;
	protected String title;
	public int[] values = new int[3];
	
	public int getValue( int pos )
	{
		return this.values[ pos ];
	}
	
	public String getName( int id, int level )
	{
		return this.nameTable[ id ][ level ];
	}
	
	public int getLevel( int id, int index )
	{
		return this.levelTable[ id ][ index ];
	}
	
	public abstract int computeStat( int id, int level, int index );
	
	public abstract String computeLabel( int id, int level, int index, int page );
	
	public int getValueAt( int id, int level )
	{
		return this.valueTable[ id ][ level ];
	}
	
	public String getLabelAt( int id, int level )
	{
		return this.labelTable[ id ][ level ];
	}
	
	public abstract void applyIndex(int index);
	
	public int getExtra( int id, int slot )
	{
		// A slot outside the id's row returns -1 instead of throwing; the id itself is not
		// range-checked.
		if ((slot < 0) || (slot >= this.extraTable[id].length))
			return -1;
		return this.extraTable[id][slot];
	}
}
