/*
 * Sets up a full-screen canvas game with its background color, stage, level and frame delay, loads
 * its numbered images, and draws a power bar centered on the screen. The bar's filled length is
 * proportional to a 0–100 power value.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DMCatapultMaster extends BaseCanvas
{
	private static int	imageCount = 8;

	public DMCatapultMaster()
	{
		super( new GameScreen(), true, true, new int [] { 0xffffff, 0x000000 } );
		bgColor = 0xdfd201;
		stage = 1;
		fullScreen = true;
		level = 0;
		frameDelay = 7;
	}

	public final void loadImages()
	{
		images = new Image[imageCount];
		for ( int i = 0; i < images.length; i++ )
		{

			try
			{
				// Files are read as "/0.png" through "/7.png"; any that fail to load leave a null
				// slot.
				images[i] = Image.createImage( "/" + i + ".png" );
			}
			catch ( Exception e )
			{}
		}
	}

	public final void paintPowerGauge( Graphics g, int power )
	{
		int i;

		// limpa a regiao
		g.setColor( 0xff0000 );
		g.fillRect( 0, 0, ((Displayable) displayable).getWidth(), ((Displayable) displayable).getHeight() );

		int width = ((Displayable) displayable).getWidth() - 5;

		// Fixed-point scaling by 256 to avoid floats: power 50, width 115 gives (12800/100)=128,
		// times 115 is 14720, shifted right 8 is 57.
		int powerWidth = ((( power << 8 ) / 100 ) * width ) >> 8;
		int height = ((Displayable) displayable).getHeight() / 10;

		int x = ( ((Displayable) displayable).getWidth() - width ) / 2;
		int y = ( ((Displayable) displayable).getHeight() - height ) / 2;

		// desenha o contorno da barra
		g.setColor( 0xffffff );
		g.fillRect( x, y, width, 16 );
		// segments alternate red and black, starting with red
		boolean previousRed = false;
		// Step is width/20+1, so width 115 gives segments 6 wide starting at offset 1.
		for ( i =1; i < powerWidth; i += ( width / 20 ) + 1 )
		{
			if ( previousRed )
			{
				g.setColor( 0 );
				previousRed = false;
			}
			else if ( !previousRed )
			{
				g.setColor( 0xff0000 );
				previousRed = true;
			}
			g.fillRect( x + i, y + 1, ( width / 20 ) + 1, 14 );
		}
           
		g.setColor( 0xff0000 );
		// A red cap is drawn past the bar's right edge, then a white line marks that edge.
		g.fillRect( x + width, y + 1, (width / 20) , 14 );
		g.setColor( 0xffffff );
		g.drawLine( x + width, y, x + width, y + 15 );
	}
}
