/*
 * Singleton holding 60 switch values and 3 variables for scripts. setSwitch takes a packed code,
 * so 237 sets switch 23 to 7.
 */
package rpg.basic.scene;

public class SwitchStore
{
	private static SwitchStore instance;
	public int[] switches = new int[ 60 ];
	public int[] vars = new int[ 3 ];
	
	public static SwitchStore getInstance()
	{
		if( instance == null )
		{
			instance = new SwitchStore();
		}
		return instance;
	}
	
	public int[] getSwitches()
	{
		return switches;
	}
	
	// id holds the switch slot in its tens and the value in its units
	public void setSwitch( int id )
	{
		this.switches[id / 10] = id % 10;
	}
	
	public final void setVar( int id, int val )
    {
        // Only id 0 writes a variable; any other id treats val as a packed switch code.
        if(id == 0)
            vars[id] = val;
        else
            setSwitch(val);
    }

    public final int[] getVars()
    {
        return vars;
    }
	
    public final int getFirstVar()
    {
    	return vars[0];
    }
	
	private SwitchStore()
	{
		
	}
	
	
}
