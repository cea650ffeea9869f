/*
 * Stores an id and five integer slots. Reads outside 0 to 4 give -1, and writes at index 5 or
 * above are ignored.
 */
package rpg.basic.scene;

public class SlotArray
{
	private int id;
	private int[] slots;
	
	public SlotArray( int id )
	{
		this.id = id;
		this.slots = new int[ 5 ];
	}
	
	public void setSlot( int index, int value )
	{
		if( index < 5 )
		{
			this.slots[ index ] = value;
		}
	}
	
	public int getSlot( int index )
	{
		if( index < 0 || index >= 5 )
		{
			return -1;
		}
		return this.slots[ index ];
	}
}
