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
		if(GameCanvas.instance == null)
		{
			midiPlayer = new MidiPlayer();
	        new GameCanvas();
	        GameCanvas.instance.init();
		}
		
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	
	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		GameCanvas.instance.active = false;
		GameCanvas.instance = null;
		notifyDestroyed();
	}

	public final void pauseApp()
	{
	    // Pausing only sets this flag and does not stop playback.
	    GameCanvas.paused = true;
	}
}
