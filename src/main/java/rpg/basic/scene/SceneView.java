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
		this.graphics = g;
	}
	
	/**
	 * 加载文本
	 */
	public String loadText( String path, int delment )
	{
		String text = null;
		try
		{
			text = ResourceUtils.loadString( path, delment );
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
	public Image loadImage( String path, int delment )
	{
		Image image = null;
		try
		{
			image = ResourceUtils.loadImage( path, delment );
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
		return image;
	}
	
	public SpriteAnimation getAnimation( int animationId )
	{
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
		ScriptRunner.getInstance().handleEvent( index );
	}
	
	public MapActor getActor( int index )
	{
		return null;
	}
	
	public void onScroll( int direction, int step )
	{
		
	}
	
	public abstract void onAction( int actionId, int rate, int index );
	
	public void onTouch( int x, int y )
	{
		
	}
	
	public void onSetup( int targetId, int delta, int index )
	{
		
	}
	
	public void onMove( int targetId, int delta, int index )
	{
		
	}
	
	public void onClick( int x, int y )
	{
		
	}
	
	public void drawFrame( int index, int x, int y, int w, int h )
	{
		
	}
	
	public void drawGrid( int index, int x, int y, int w, int h )
	{
		
	}
	
	public void drawCell( int index, int id, int x, int y )
	{
		
	}
	
	public void fillCell( int cols, int rows, int value, int color )
	{
		
	}
	
	public boolean isEnabled( int index )
	{
		return true;
	}
	
	public void onMapEvent( int eventId, int x, int index )
	{
		
	}
	
	public void onEnter( int actionId )
	{
		
	}
	
	public abstract void showText( int targetId, String text, int count, int index );
	
	public abstract boolean isDone();
	
	public int getState( int index )
	{
		return 0;
	}
	
	public int getCount( int index )
	{
		return 0;
	}
	
	public int getValue( int index )
	{
		return 0;
	}
	
	public void onLeave( int actionId )
	{
		
	}
	
	public void onReturn( int targetId )
	{
		
	}
	
	public void onRelease( int delta )
	{
		
	}
	
	public void onSlot( int index, int start, int end )
	{
		
	}
	
	public void onSpawn( int spawnId, int count )
	{
		
	}
	
	public boolean canMove( int offset, int delay )
	{
		return false;
	}
	
	public boolean canOpen( int actionId )
	{
		return true;
	}
	
	public abstract boolean isBusy();
	
	public void onPlace( int placeId, int x, int y, int w, int h )
	{
		
	}
	
	public boolean canSkip()
	{
		return false;
	}
	
	public boolean canContinue()
	{
		return true;
	}
	
	public boolean isSoundEnabled()
	{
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
	
	public void onResume()
	{
		
	}
	
	public abstract void setTitle( String title );
	
	public void onStart()
	{
		
	}
	
	public void onKeyEvent( int keyCode )
	{
		
	}
	
	public void onRefresh()
	{
		
	}
	
	public void showNamed( int targetId, String name, int count, int charId )
	{
		
	}
	
	public void onDrag( int x, int y, int index )
	{
		
	}
	
	public void onPress( int keyId, int targetId, int x )
	{
		
	}
	
	public void onDrop( int offset, int speed )
	{
		
	}
	
	public void onReset()
	{
		
	}
	
	public void onBack()
	{
		
	}
	
	public void onClose()
	{
		
	}
	
	public void onOpen( int actionId )
	{
		
	}
	
	public void onFocus( int start, int end, int step )
	{
		
	}
	
	public int getIndex()
	{
		return 0;
	}
	
	public int getMode()
	{
		return 0;
	}
	
	public int getCursor()
	{
		return 0;
	}
	
	public int getLength()
	{
		return 0;
	}
	
	public void onSelectAt( int index, int value, int offset )
	{
		
	}
	
	public void onUpdate()
	{
		
	}
	
	public boolean isReady()
	{
		return true;
	}
	
	public abstract int getSize();
	
	public abstract void showChoice( String title, String prompt, String warning );
	
	public void onMessage( int messageId )
	{
		
	}
	
	public void onTimer()
	{
		
	}
	
	public void onLayout()
	{
		
	}
	
	public void onEffect( int effectId )
	{
		
	}
	
	public void onGrid( int x, int y )
	{
		
	}
	
	public void onCommand( int commandId, int param2 )
	{
		
	}
	
	public void drawBox( int index, int range, int angle, int color )
	{
		
	}
	
	public void drawBlend( int id, int x, int y, int w, int h )
	{
		
	}
	
	public int keyToAction()
	{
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
        graphics.setColor(r, g, b);
    }
    
    public void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }
    
    public void drawLine(int x, int y, int width, int length)
    {
        graphics.drawLine(x, y, width, length);
    }
    
    public void drawRect(int x, int y, int width, int height)
    {
    	graphics.drawRect(x, y, width, height);
    }
    
    public void fillRect(int red, int green, int blue, int length)
    {
    	graphics.fillRect(red, green, blue, length);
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
