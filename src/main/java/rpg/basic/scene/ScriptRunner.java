/*
 * Keeps at most one running script sequence in a lazily created singleton. start creates a
 * sequence only when none exists and reports whether it did. reset and clear drop the sequence.
 * step, update and handleEvent forward to it only when present.
 */
package rpg.basic.scene;

public class ScriptRunner
{
	private static ScriptRunner instance;
    private ScriptSequence current; 

    private ScriptRunner()
    {
    
    }
    
    public final static ScriptRunner getInstance()
    {
    	if( instance == null )
    	{
    		instance = new ScriptRunner();
    	}
    	return instance;
    }
    
    public final boolean start(ScriptReader[] scripts, SceneView view )
    {
        // Returns false and ignores the new scripts while a sequence is already running.
        if(current == null)
        {
            current = new ScriptSequence(scripts,  view );
            return true;
        } else
        {
            return false;
        }
    }
    
    public final void reset()
    {
        current = null;
    }
    
    public final void clear()
    {
        current = null;
    }
    
    public final void update( SceneView view )
    {
    	if( current != null )
    	{
    		current.setScene( view );
    	}
    }
    
    public final boolean isRunning()
    {
        return current != null;
    }

    public final void step()
    {
        if(current != null)
            current.advance();
    }
    
    public final void handleEvent( int mapEvent )
    {
    	if( current != null )
    		current.restartFrom( mapEvent );
    }
    
}
