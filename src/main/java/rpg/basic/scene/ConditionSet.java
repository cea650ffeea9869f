/*
 * Loads a block of conditions from a stream and tests them against one variable and a switch
 * array. read fills a three-by-three grid of enable flags, reading a short parameter only for each
 * enabled entry. It then reads a mode, a priority and a counted list of ScriptReader events.
 * checkAll compares the variable against row 0 thresholds and switch slots against row 1 codes. In
 * both rows the column picks greater, equal or less. Row 2 is read but not tested here.
 */
package rpg.basic.scene;

import java.io.DataInputStream;

public class ConditionSet
{
	private boolean[][] flags = new boolean[3][3];
	private short[][] params = new short[3][3];
	private byte mode;
	private byte priority;
	private ScriptReader[] events;
	
	public final byte getPriority()
	{
		return this.priority;
	}
	
	/**
	 * Disabled entries are skipped, so a set with no flags in rows 0 and 1 passes. The first
	 * enabled test that fails returns false.
	 */
	public final boolean checkAll( int firstVar, int[] switches )
	{
		for(int i = 0; i < 3; ++i)
			if(this.flags[0][i] && !this.compareValue(firstVar, this.params[0][i], i))
				return false;
		for(int i = 0; i < 3; ++i)
			if(this.flags[1][i] && !checkIndexed(this.params[1][i], i, switches))
				return false;
		return true;
	}
	
	// param holds the slot in its tens and the compared value in its units
	public boolean checkIndexed(int param, int op, int[] values)
	{
		switch(op)
		{
			case 0:
				// Example: param 47 with op 0 tests values[4] > 7.
				return values[param / 10] > param % 10;
			case 1:
				return values[param / 10] == param % 10;
			case 2:
				return values[param / 10] < param % 10;
		}
		return false;
	}
	
	private final boolean compareValue( int value, int threshold, int op )
	{
		switch ( op )
		{
			case 0:
				return value > threshold;
			case 1:
				return value == threshold;
			case 2:
				return value < threshold;
			default:
		}
		return false;
	}
	
	public final ScriptReader[] getEvents()
	{
		return this.events;
	}
	
	public static ConditionSet read( DataInputStream stream )
    {
        ConditionSet set = new ConditionSet();
        boolean[][] flags = set.flags;
        short[][] params = set.params;
        try
        {
            for(int i = 0; i < 3; ++i)
                for(int j = 0; j < 3; ++j)
                {
                    // Each parameter short is present in the stream only when its flag is true, so
                    // flags and params alternate.
                    flags[i][j] = stream.readBoolean();
                    if(flags[i][j])
                        params[i][j] = stream.readShort();
                }

            set.mode = stream.readByte();
            set.priority = stream.readByte();
            byte count = stream.readByte();
            set.events = new ScriptReader[count];
            for(int i = 0; i < count; ++i)
                set.events[i] = ScriptReader.read(stream);

            return set;
        }
        catch(Exception ex)
        {
            // Any read failure, such as a truncated stream, yields null instead of a partly filled
            // set.
            return null;
        }
    }
    
	
	private ConditionSet()
	{
		
	}
}
