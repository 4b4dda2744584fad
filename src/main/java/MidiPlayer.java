/*
 * MidiPlayer plays MIDI effects and music on a background thread that polls shared static state.
 * Other code posts work through setPendingSound and requestStop, which store an id or a flag under
 * the MidiPlayer class lock. Every 10 ms or so, run takes the same lock and does three things in
 * order: it handles a stop request, cuts off a sound whose table duration has passed since
 * startTime, and starts any pending id through playPending. playPending filters ids by GameScreen
 * flags, builds a Player in prepareSound, sets its volume from GameScreen.paused and starts it.
 * The constructor must run after GameScreen.instance exists.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable
{
	public MidiPlayer()
	{
		if(thread == null)
		{
			// The canvas is captured before the thread starts, because run reads canvas.running
			// from its first pass and destroyApp later nulls GameScreen.instance.
			canvas = GameScreen.instance;
			thread = new Thread(this);
			thread.start();
			
			// The two menu sounds are kept in memory so that prepareSound can build their players
			// from byte arrays instead of opening a resource each time.
			loadMenuSounds();
		}
	}
	
	private static GameScreen canvas = null;
    public static Player previewPlayer = null;
    public static Player currentPlayer;
	public static boolean stopRequested = false;
	/**
	 * -1 means no request; run resets it to -1 after every playPending call.
	 */
	public static int pendingSoundId = -1;
    /**
     * This is the id last handed to prepareSound; run uses it to look up how long the current
     * sound may play.
     */
    public static int currentSoundId = -1;

    public Thread thread = null;
	/**
	 * This is the start time in milliseconds of the timed sound, or 0 when nothing is timed, which
	 * turns off the duration cut-off in run.
	 */
	public static long startTime = 0;
	
	public static InputStream selectStream;
	public static InputStream confirmStream;
	
	public static byte[] selectData;
	public static byte[] confirmData;

	public final void loadMenuSounds()
	{
		try
		{
			selectStream = "a".getClass().getResourceAsStream("/menu_select.mid");
			confirmStream = "a".getClass().getResourceAsStream("/menu_confirm.mid");
			
			// Each fixed-length array is filled by a single read call, which may return fewer
			// bytes than asked; any unfilled tail stays zero.
			selectData = new byte[131];
			confirmData = new byte[262];
			
			selectStream.read(selectData);
			confirmStream.read(confirmData);
			
			selectStream.close();
			confirmStream.close();
			
			selectStream=null;
			confirmStream=null;
		}
		catch(Exception exception)
		{}
		
		System.gc();
	}


	public final void run()
	{
		// The polling loop ends once the canvas' running turns false (destroyApp then nulls
		// GameScreen.instance, so the canvas is kept here).
		while (canvas.running)
		{
			// The class lock, which the static request setters take too.
			synchronized (MidiPlayer.class)
			{
				// A stop is handled before the duration check and the pending request, so a stop
				// and a new id posted in the same pass end with the new sound playing.
				if (stopRequested)
				{
                    stopPlayback(1);
					stopRequested = false;
				}

			// stop the current sound once its expected duration has elapsed
            if(startTime != 0 && System.currentTimeMillis() - startTime > getSoundDuration(currentSoundId))
				stopPlayback(1);

			// Example: id 28 started at time t is stopped on the first pass after t+400 ms. The
			// pending id is cleared even when playPending declined it, so a declined request is
			// dropped and never retried.
			if( pendingSoundId != -1 )
			{
                playPending();
                pendingSoundId = -1;
			}
			}

            // Yield and sleep happen outside the lock, so the synchronized setters can take it
            // between passes.
            Thread.yield();

            try
			{
                Thread.sleep(10);
            }
            catch (Exception exception)
			{
			}
		}
	}


    /**
     * Ids 0..34 map to resource paths, and ids 28 and 31 share one file. Any other id yields an
     * empty string.
     */
    public static final String getSoundPath(int soundId)
	{
		String path = "";
		
		switch( soundId )
		{
			case 0:
				path = "/fx_stat_beauty.mid";
				break;
			case 1:
				path = "/fx_stat_health.mid";
				break;
			case 2:
				path = "/fx_stat_humor.mid";
				break;
			case 3:
				path = "/fx_stat_culture.mid";
			 	break;
			case 4:
				path = "/fx_blocked.mid";
				break;
			case 5:
				path = "/fx_loosing_point.mid";
				break;
			case 6:
				path = "/fx_zap.mid";
				break;
			case 7:
				path = "/m_dance.mid";
				break;
			case 8:
				path = "/m_concert.mid";
				break;
			case 9:
				path = "/quest_complete.mid";
				break;
			case 10:
				path = "/game_saved.mid";
				break;
			case 11:
				path = "/m_level_up.mid";
				break;
			case 12:
				path = "/m_sleep.mid";
				break;
			case 13:
				path = "/m_end_miniGame.mid";
				break;
			case 14:
				path = "/m_home.mid";
				break;
			case 15:
				path = "/m_gym.mid";
				break;
			case 16:
				path = "/m_restobar.mid";
				break;
			case 17:
				path = "/m_style_salon.mid";
				break;
			case 18:
				path = "/m_night_club.mid";
				break;
			case 19:
				path = "/m_theatre.mid";
				break;
			case 20:
				path = "/m_citymap.mid";
				break;
			case 21:
				path = "/m_title.mid";
				break;
			case 22:
				path = "/fx_Ringtone.mid";
				break;
			case 23:
				path = "/fx_Speak.mid";
				break;
            case 24:
				path = "/reaction_positive.mid";
				break;
			case 25:
				path = "/reaction_negative.mid";
				break;
			case 26:
				path = "/reaction_neutre.mid";
				break;
			case 27:
				path = "/menu_confirm.mid";
				break;
			case 28:
				path = "/menu_select.mid";
				break;
			case 29:
				path = "/buzz.mid";
				break;
			case 30:
				path = "/cash.mid";
				break;
			case 31:
				path = "/menu_select.mid";
				break;
			case 32:
				path = "/green.mid";
				break;
			case 33:
				path = "/yellow.mid";
				break;
			case 34:
				path = "/blue.mid";
				break;
		} 
		
		return path;
	}
	
    /**
     * These durations are in milliseconds and bound how long run lets a sound play; ids outside
     * 0..34 get 400.
     */
    public static final int getSoundDuration( int soundId )
	{
        int duration = 0;

		switch( soundId )
		{
			case 0:
				duration = 1400;
				break;
			case 1:
				duration = 2000;
				break;
			case 2:
				duration = 1400;
				break;
			case 3:
				duration = 2500;
			 	break;
			case 4:
				duration = 1600;
				break;
			case 5:
				duration = 1000;
				break;
			case 6:
				duration = 3600;
				break;
			case 7:
				duration = 6000;
				break;
			case 8:
				duration = 5000;
				break;
			case 9:
				duration = 2000;
				break;
			case 10:
				duration = 2000;
				break;
			case 11:
				duration = 3000;
				break;
			case 12:
				duration = 2100;
				break;
			case 13:
				duration = 1000;
				break;
			case 14:
				duration = 5400;
				break;
			case 15:
				duration = 5000;
				break;
			case 16:
				duration = 4100;
				break;
			case 17:
				duration = 4000;
				break;
			case 18:
				duration = 4000;
				break;
			case 19:
				duration = 4500;
				break;
			case 20:
				duration = 9000;
				break;
			case 21:
				duration = 9500;
				break;
			case 22:
				duration = 1200;
				break;
			case 23:
				duration = 1000;
				break;
            case 24:
				duration = 1000;
				break;
			case 25:
				duration = 800;
				break;
			case 26:
				duration = 1500;
				break;
			case 27:
				duration = 1000;
				break;
			case 28:
				duration = 400;
				break;
			case 29:
				duration = 600;
				break;
			case 30:
				duration = 1200;
				break;
			case 31:
				duration = 400;
				break;
			case 32:
				duration = 600;
				break;
			case 33:
				duration = 600;
				break;
			case 34:
				duration = 600;
				break;

			default:
				duration = 400;
				break;
		}
		
		return duration;
	}
	
    public static final String getMimeType( int soundId )
	{ 
		return "audio/midi";
	} 

    /**
     * The preview player is released and nulled. currentPlayer is closed, but the field keeps the
     * reference until prepareSound assigns a new one.
     */
    public static final void stopPlayback(int type)
    {
        try{
            if (previewPlayer != null)
            {
                previewPlayer.stop();
                previewPlayer.close();
                previewPlayer = null;
            }

            if (currentPlayer != null)
            {
                currentPlayer.stop();
                currentPlayer.close();
             }
        }
        catch (Exception e)
        {}

        startTime = 0;
        System.gc();
        Thread.yield();
    }

    /**
     * Ids 14 to 19 depend on musicOn and the other ids from 0 to 34 on gameStarted. Ids
     * outside 0..34 never play. The method always returns true.
     */
    public static final boolean playPending()
	{
		// Example: id 15 is skipped while musicOn is false, id 5 while gameStarted is false, and
		// id 40 always.
		if(pendingSoundId >= 14 && pendingSoundId <= 19)
		{
			if(!GameScreen.musicOn)
			return true;
		}
		else if(pendingSoundId <= 34 && pendingSoundId >= 0)
		{
			if(!GameScreen.gameStarted)
			return true;
		}
		else
		return true;
		
		// A request arriving within 200 ms of the last start is dropped. After stopPlayback,
		// startTime is 0, so the difference is large and the check passes.
		if (System.currentTimeMillis() - startTime < 200) 
			return true;
		
        stopPlayback(1);

		if(currentSoundId != -1)
        currentPlayer.close();
		prepareSound(pendingSoundId);

		try {
			// A sound started while paused plays at volume 0 but is still timed and cut off as
			// usual.
			if(GameScreen.paused)
			((VolumeControl)currentPlayer.getControl("VolumeControl")).setLevel(0);
			else
			((VolumeControl)currentPlayer.getControl("VolumeControl")).setLevel(100);
			
			currentPlayer.start();
			startTime = System.currentTimeMillis();
		} 
		catch (Exception exception) 
		{
        }

		// The id is recorded even if creating or starting the player failed.
		currentSoundId = pendingSoundId;
		return true;
	}
	
	private static final void prepareSound( int soundId )
	{
		InputStream resourceStream = null;
		
        try {
			
			ByteArrayInputStream midiInput = null;
			
			// Ids 27 and 28 use the preloaded arrays. Other ids read up to 3000 bytes from their
			// resource in one read call.
			if(soundId == 27)
			midiInput = new ByteArrayInputStream(confirmData);
			else if(soundId == 28)
			midiInput = new ByteArrayInputStream(selectData);
			else
			{
				resourceStream	= "a".getClass().getResourceAsStream(getSoundPath(soundId));
				byte[] fileData = new byte[3000];
				resourceStream.read(fileData);
				midiInput	= new ByteArrayInputStream(fileData);
			}
			try
			{
				currentPlayer = Manager.createPlayer(midiInput, getMimeType(soundId));
				currentPlayer.realize();
			}
			catch(Exception e)
			{
			}
			
			resourceStream.close();
			midiInput = null;
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * The preview flag is not read. Only the latest id survives, so two calls before the thread's
	 * next pass play only the second id.
	 */
	public static final synchronized void setPendingSound(boolean preview, int soundId)
	{
		pendingSoundId = soundId;
	}
	
	/**
	 * The stop takes effect on the thread's next pass, not during this call.
	 */
	public static final synchronized void requestStop(boolean preview) 
	{
		stopRequested = true;
    }

}
