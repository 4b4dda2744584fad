import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftNYN extends MIDlet
{
	public static MidiPlayer midiPlayer;
	public static GloftNYN instance;

	public final void startApp()
	{
		instance = this;
		
		// startApp runs again on every resume, so only the first call builds the player and
		// canvas.
		if(GameScreen.instance == null)
		{
			midiPlayer = new MidiPlayer();
	        new GameScreen();
	        GameScreen.instance.init();
		}
		
		Display.getDisplay(this).setCurrent(GameScreen.instance);
	}

	
	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		GameScreen.instance.active = false;
		GameScreen.instance = null;
		notifyDestroyed();
	}

	public final void pauseApp()
	{
	    // Pausing only sets this flag and does not stop playback.
	    GameScreen.paused = true;
	}
}
