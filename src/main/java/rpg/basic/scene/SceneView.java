/*
 * Base for the view that scripts drive. It wraps a Graphics for drawing, loads text and images
 * through ResourceUtils, and offers hooks for actor, camera, dialog and event commands. Most hooks
 * do nothing or return fixed defaults, so a subclass overrides only what it uses. A subclass must
 * supply dialogs, messages, choices, the current turn and the busy and finished checks.
 * onPageChange hands an index to the running script sequence, and keyToAction maps the current key
 * to an action code.
 */
package rpg.basic.scene;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import module.ekernel.sptset.midp2image.SpriteSet;
import module.utils.ResourceUtils;
import rpg.basic.actor.MapActor;
import rpg.extend.game.GameScene;

public abstract class SceneView
{
	private Graphics graphics;
	
	public SceneView( Graphics g )
	{
		// Every drawing helper at the end of the class draws through this Graphics.
		this.graphics = g;
	}
	
	/**
	 * 加载文本
	 */
	public String loadText( String path, int entry )
	{
		// Returns null when loading fails, after printing the error, so callers must handle null.
		String text = null;
		try
		{
			text = ResourceUtils.loadString( path, entry );
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
		return text;
	}
	
	/**
	 * 加载图片
	 */
	public Image loadImage( String path, int entry )
	{
		// Same null-on-failure rule as loadText.
		Image image = null;
		try
		{
			image = ResourceUtils.loadImage( path, entry );
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
		return image;
	}
	
	public SpriteAnimation getAnimation( int animationId )
	{
		// Returns null unless overridden, as do getSpriteSet and getActor.
		return null;
	}
	
	public SpriteSet getSpriteSet( int spriteId )
	{
		return null;
	}
	
	public void onSelect( int x, int y )
	{
		
	}
	
	public void onPageChange( int index )
	{
		// Restarts the active script sequence from this index; nothing happens when no sequence
		// runs.
		ScriptRunner.getInstance().handleEvent( index );
	}
	
	public MapActor getActor( int index )
	{
		return null;
	}
	
	public void performAction( int i, int type )
	{
		
	}
	
	public abstract void setActorState( int i, int dir, int on );
	
	public void selectActor( int i, int var )
	{
		
	}
	
	public void moveActorBy( int i, int offX, int offY )
	{
		
	}
	
	public void setActorPosition( int i, int x, int y )
	{
		
	}
	
	public void copyActorPosition( int i, int j )
	{
		
	}
	
	public void spawnActor( int i, int tx, int ty, int type, int loops )
	{
		
	}
	
	public void spawnActorAt( int i, int x, int y, int tx, int ty )
	{
		
	}
	
	public void setActorTarget( int i, int v0, int v1, int vn )
	{
		
	}
	
	public void playActorAnim( int i, int animType, int tick, int dir )
	{
		
	}
	
	public boolean isActorReady( int i )
	{
		// Returns true unless overridden; isActorDead, canContinue and isReady default to true as
		// well.
		return true;
	}
	
	public void moveActorTo( int i, int destX, int destY )
	{
		
	}
	
	public void resetActor( int i )
	{
		
	}
	
	public abstract void showDialog( int i, String msg, int x, int y );
	
	public abstract boolean isFinished();
	
	public int getActorX( int i )
	{
		return 0;
	}
	
	public int getActorY( int i )
	{
		return 0;
	}
	
	public int getDefaultValue( int var )
	{
		return 0;
	}
	
	public void focusActor( int i )
	{
		
	}
	
	public void showActor( int i )
	{
		
	}
	
	public void hideActor( int i )
	{
		
	}
	
	public void setActorVelocity( int i, int x, int y )
	{
		
	}
	
	public void setActorEnabled( int i, int enabled )
	{
		
	}
	
	public boolean collidesWith( int a, int b )
	{
		return false;
	}
	
	public boolean isActorDead( int i )
	{
		return true;
	}
	
	public abstract boolean isBusy();
	
	public void executeCommand( int id, int a0, int a1, int a2, int a3 )
	{
		
	}
	
	public boolean isSkippable()
	{
		return false;
	}
	
	public boolean canContinue()
	{
		return true;
	}
	
	public boolean isSoundEnabled()
	{
		// True only while GameScene.paused is set.
		if( GameScene.paused )
		{
			return true;
		}
		return false;
	}
	
	public void onShow()
	{
		
	}
	
	public void onPause()
	{
		
	}
	
	public void flushState()
	{
		
	}
	
	public abstract void showMessage( String message );
	
	public void onEventB()
	{
		
	}
	
	public void onTick( int msg )
	{
		
	}
	
	public void onExit()
	{
		
	}
	
	public void onTextEvent( int type, String subID, int subSubID, int evtID )
	{
		
	}
	
	public void handleRewardCommand( int cmd, int g_id, int n )
	{
		
	}
	
	public void handleGameCommand( int cmd, int g_id, int n )
	{
		
	}
	
	public void onEventA( int type, int fileIndex )
	{
		
	}
	
	public void onReset()
	{
		
	}
	
	public void onEventC()
	{
		
	}
	
	public void onEventD()
	{
		
	}
	
	public void onEventE( int sceneID )
	{
		
	}
	
	public void setMapTile( int tx, int ty, int band )
	{
		
	}
	
	public int getCameraX()
	{
		return 0;
	}
	
	public int getCameraY()
	{
		return 0;
	}
	
	public int getCameraWidth()
	{
		return 0;
	}
	
	public int getCameraHeight()
	{
		return 0;
	}
	
	public void centerOnTile( int tx, int ty, int key )
	{
		
	}
	
	public void restoreState()
	{
		
	}
	
	public boolean isReady()
	{
		return true;
	}
	
	public abstract int getCurrentTurn();
	
	public abstract void addChoice( String item, String subitem, String extra );
	
	public void onStageEnd( int nextSceneID )
	{
		
	}
	
	public void updateScene()
	{
		
	}
	
	public void refresh()
	{
		
	}
	
	public void onEffect( int effectId )
	{
		
	}
	
	public void handleItemCode( int subID, int type )
	{
		
	}
	
	public void onSceneEvent( int type, int subID )
	{
		
	}
	
	public void onEventF( int sceneID, int npcID, int tx, int ty )
	{
		
	}
	
	public void startMenu( int x, int y, int code1, int v0, int v1 )
	{
		
	}
	
	public int keyToAction()
	{
		// Maps key codes 1, 2, 4, 8 and 16 to actions 4, 6, 2, 8 and 5. Any other key value gives
		// -1.
		int keyState = KeyState.getInstance().getCurrentKey();
		int actionId = -1;
		switch( keyState )
		{
			case 2:
				actionId = 6;
				break;
			case 4:
				actionId = 2;
				break;
			case 8:
				actionId = 8;
				break;
			case 16:
				actionId = 5;
				break;
			case 1:
				actionId = 4;
				break;
		}
		return actionId;
	}
	
	public void onSkip( int count )
	{
		
	}
	
	public void onDispose()
	{
		
	}
	
	public void onInit()
	{
		
	}
	
	public void onEnd()
	{
		
	}
	
	public void setColor(int r, int g, int b)
    {
        // The drawing helpers pass straight to the stored Graphics, so settings such as color and
        // clip carry over between calls.
        graphics.setColor(r, g, b);
    }
    
    public void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }
    
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    public void drawRect(int x, int y, int width, int height)
    {
    	graphics.drawRect(x, y, width, height);
    }
    
    public void fillRect(int x, int y, int width, int height)
    {
    	graphics.fillRect(x, y, width, height);
    }
    
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
    	graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public void drawImage(Image img, int x, int y, int anchor)
    {
    	graphics.drawImage(img, x, y, anchor);
    }
    
    public void drawString(String str, int x, int y, int anchor)
    {
    	graphics.drawString(str, x, y, anchor);
    }
	
	
}
