package rpg.basic.scene;

public class ScriptRunner
{
	private static ScriptRunner instance;
    private ScriptExecutor current; 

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
        if(current == null)
        {
            current = new ScriptExecutor(scripts,  view );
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
    		current.update( view );
    	}
    }
    
    public final boolean isRunning()
    {
        return current != null;
    }

    public final void step()
    {
        if(current != null)
            current.run();
    }
    
    public final void handleEvent( int mapEvent )
    {
    	current.handleEvent( mapEvent );
    }
    
}
