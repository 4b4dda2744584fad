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
	        new GameScreen();
			// MidiPlayer's thread reads GameScreen.instance, so the canvas is made first.
			midiPlayer = new MidiPlayer();
	        GameScreen.instance.init();
		}
		
		// On a resume the canvas is still current, and MicroEmulator's setCurrent of the current
		// canvas queues its hideNotify after the showNotify, leaving it hidden: it is only shown.
		if(Display.getDisplay(this).getCurrent() == GameScreen.instance)
			GameScreen.instance.showNotify();
		else
		Display.getDisplay(this).setCurrent(GameScreen.instance);
	}

	
	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		GameScreen.instance.running = false;
		GameScreen.instance = null;
		notifyDestroyed();
	}

	public final void pauseApp()
	{
	    // The flag mutes MidiPlayer; hideNotify idles the run loop, pauses the play screens and
	    // stops the sounds. startApp brings showNotify back.
	    GameScreen.paused = true;
	    GameScreen.instance.hideNotify();
	}
}
