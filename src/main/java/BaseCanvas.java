import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base. It holds what the screens share and moves the screen between loading, the main
 * menu and the game.
 */
public abstract class BaseCanvas extends MIDlet implements CommandListener
{
	public Object		displayable;
	public Image[]		images;
	public int		bgColor;
	public boolean		fullScreen;
	// The screenState taken when the start-up load ends
	public int		stage;
	// The main-menu item selected when the menu first opens
	public int		level;
	// Milliseconds between two repaints of the loading screen
	public int		frameDelay;
	public String[]		fontChars;
	public Image[]		fontImages;
	// Line ends are a character that no glyph index takes
	public String		lineBreak = "\uffff";
	public String		paragraphBreak = lineBreak + lineBreak;
	public Object		menuSound;
	// The tunes loaded by BaseScreen.loadResource, by name
	public Hashtable	tunes = new Hashtable();
	public boolean		sound;
	public boolean		vibration;
	// colors[0] frames the texts, colors[1] clears behind them
	public int[]		colors;

	public BaseCanvas( BaseScreen screen, boolean sound, boolean vibration, int[] colors )
	{
		displayable = screen;
		screen.listener = this;
		this.sound = sound;
		this.vibration = vibration;
		this.colors = colors;
	}

	public abstract void loadImages();

	public abstract void paintPowerGauge( Graphics g, int power );

	public void startApp()
	{
		BaseScreen screen = (BaseScreen) displayable;

		if ( BaseScreen.resources == null )
		{
			BaseScreen.resources = this;
			screen.setFullScreenMode( fullScreen );
			screen.load( 0 );
		}
		Display.getDisplay( this ).setCurrent( screen );
	}

	public void pauseApp()
	{}

	public void destroyApp( boolean unconditional )
	{}

	public void commandAction( Command c, Displayable d )
	{
		BaseScreen screen = (BaseScreen) displayable;

		// The next game loads once the game thread that sent this command has ended.
		screen.sender = Thread.currentThread();
		if ( c == screen.levelEndCommand )
		{
			screen.load( 4 );
		}
		else if ( c == screen.gameEndCommand )
		{
			screen.leaveGame( null );
		}
	}
}
