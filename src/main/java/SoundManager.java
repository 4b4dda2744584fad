import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time on a background thread. Callers only set the static request flags, and
 * the run loop acts on them.
 */
public final class SoundManager implements Runnable {

    private static GameScreen gameScreen = null;
    // Indique si le gestionnaire est en pause (les demandes d'arrêt sont alors ignorées)
    public static boolean paused = false;
    // Only ids 14 to 19 play while this is set; nothing sets it in this program.
    public static boolean ambientMusic;
    // Propriété statique pour le lecteur de son
    public static Player sfxPlayer = null;

    // Instance du lecteur principal
    public static Player player;
    // Taille en octets du fichier son à charger
    public static int sampleSize;
    // Indique si une lecture est en attente
    public static volatile boolean playPending = false;

    // Indique si l'arrêt est demandé
    public static volatile boolean stopRequested = false;
    // Identifiant du son demandé
    public static int soundId = 0;
    // Son actuellement en cours de lecture
    public static int currentSound = -1;
    // Thread pour la gestion des sons
    public Thread thread = null;
    // Temps de la dernière lecture
    public static long lastPlayTime = 0L;
    public static InputStream selectStream;
    public static InputStream confirmStream;
    public static byte[] selectData;
    public static byte[] confirmData;

    // Constructeur : démarre le thread si non déjà démarré et charge les sons de menu
    public SoundManager() {
        // The field belongs to this new instance, so it is always null here. Every construction
        // starts its own thread and reloads the menu sounds.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
            loadMenuSounds();
        }
    }

    // Pause le gestionnaire de son
    public final void pause() {
        paused = true;
    }

    public final void loadMenuSounds() {
        try {
            selectStream = "a".getClass().getResourceAsStream("/menu_select.mid");
            confirmStream = "a".getClass().getResourceAsStream("/menu_confirm.mid");
            selectData = new byte[131];
            confirmData = new byte[262];
            // Each stream gets a single read into a fixed buffer. The sizes 131 and 262 match the
            // sampleSize values listed for the menu files in getResourcePath.
            selectStream.read(selectData);
            confirmStream.read(confirmData);
            selectStream.close();
            confirmStream.close();
            selectStream = null;
            confirmStream = null;
        } catch (Exception _ex) {
        }
        // Runs even if loading failed, so any partly filled buffers stay referenced.
        System.gc();
    }

    // Boucle principale exécutée dans le thread
    public final void run() {
        do {
            // The loop runs until GameScreen.instance.running becomes false. There is no sleep inside
            // it, so it polls continuously.
            if (!GameScreen.instance.running) {
                break;
            }
            // A stop request closes the players and cancels any pending play in the same pass.
            if (stopRequested) {
                stopPlayers(1);
                stopRequested = false;
                playPending = false;
            }
            // State 0 is Player.CLOSED. Once the current player has been closed, leftover requests
            // are dropped.
            if (currentSound != -1 && player.getState() == 0) {
                stopRequested = false;
                playPending = false;
            }
            // Zero means nothing has played yet, so the timeout check is skipped.
            if (lastPlayTime != 0L) {
                // Values below 500 are raised to 500 before the elapsed-time comparison.
                if (lastPlayTime < 500L) {
                    lastPlayTime = 500L;
                }
                // Requests are cleared once the current sound's timeout has passed. For example,
                // sound 20 started at time T clears pending flags from T + 10000 ms onward.
                if (System.currentTimeMillis() - lastPlayTime > (long) getSoundTimeout(currentSound)) {
                    stopRequested = false;
                    playPending = false;
                }
            }
            if ((GameScreen.musicOn || GameScreen.gameStarted) && playPending) {
                // playSound always returns true, so a request is consumed after a single attempt,
                // even when it was skipped.
                playPending = !playSound();
            }
        } while (true);
        Thread.yield();
    }

    // Retourne le chemin du fichier MIDI selon l'identifiant et fixe sa taille
    public static final String getResourcePath(int id) {
        // An id outside 0..34 returns "" and leaves sampleSize at its previous value.
        String path = "";
        switch (id) {
            case 0:
                path = "/fx_stat_beauty.mid";
                sampleSize = 337;
                break;

            case 1:
                path = "/fx_stat_health.mid";
                sampleSize = 212;
                break;

            case 2:
                path = "/fx_stat_humor.mid";
                sampleSize = 98;
                break;

            case 3:
                path = "/fx_stat_culture.mid";
                sampleSize = 346;
                break;

            case 4:
                path = "/fx_blocked.mid";
                sampleSize = 343;
                break;

            case 5:
                path = "/fx_loosing_point.mid";
                sampleSize = 190;
                break;

            case 6:
                path = "/fx_zap.mid";
                sampleSize = 1685;
                break;

            case 7: // DANSE
                path = "/m_dance.mid";
                sampleSize = 546;
                break;

            case 8: // CONCERT
                path = "/m_concert.mid";
                sampleSize = 1293;
                break;

            case 9: // QUETE
                path = "/quest_complete.mid";
                sampleSize = 423;
                break;

            case 10: // SAUVEGARDE
                path = "/game_saved.mid";
                sampleSize = 310;
                break;

            case 11: // EVOLUTION
                path = "/m_level_up.mid";
                sampleSize = 294;
                break;

            case 12: // DODO
                path = "/m_sleep.mid";
                sampleSize = 365;
                break;

            case 13: // FIN MJ
                path = "/m_end_miniGame.mid";
                sampleSize = 226;
                break;

            case 14: // MAISON
                path = "/m_home.mid";
                sampleSize = 608;
                break;

            case 15: // SPORT
                path = "/m_gym.mid";
                sampleSize = 1330;
                break;

            case 16: // RESTO BAR
                path = "/m_restobar.mid";
                sampleSize = 793;
                break;

            case 17: // STYLING
                path = "/m_style_salon.mid";
                sampleSize = 716;
                break;

            case 18: // DISCO
                path = "/m_night_club.mid";
                sampleSize = 923;
                break;

            case 19: // THEATRE
                path = "/m_theatre.mid";
                sampleSize = 660;
                break;

            case 20: // PLAN
                path = "/m_citymap.mid";
                sampleSize = 1804;
                break;

            case 21: // TITLE
                path = "/m_title.mid";
                sampleSize = 1745;
                break;

            case 22: // CELLPHONE
                path = "/fx_Ringtone.mid";
                sampleSize = 176;
                break;

            case 23: // SPEAK
                path = "/fx_Speak.mid";
                sampleSize = 164;
                break;

            case 24: // REACTION POSITIVE
                path = "/reaction_positive.mid";
                sampleSize = 238;
                break;

            case 25: // REACTION NEGATIVE
                path = "/reaction_negative.mid";
                sampleSize = 887;
                break;

            case 26: // REACTION NEUTRE
                path = "/reaction_neutre.mid";
                sampleSize = 219;
                break;

            // Sons de menu
            case 27: // confirm.mid
                path = "/menu_confirm.mid";
                sampleSize = 262;
                break;

            case 28: // select.mid
                path = "/menu_select.mid";
                sampleSize = 131;
                break;

            case 29: // Buzz
                path = "/buzz.mid";
                sampleSize = 131;
                break;

            case 30: // cash
                path = "/cash.mid";
                sampleSize = 184;
                break;

            case 31: // select bis
                path = "/menu_select.mid";
                sampleSize = 131;
                break;

            case 32: // green
                path = "/green.mid";
                sampleSize = 98;
                break;

            case 33: // yellow
                path = "/yellow.mid";
                sampleSize = 98;
                break;

            case 34: // blue
                path = "/blue.mid";
                sampleSize = 106;
                break;
        }
        return path;
    }

    // Retourne la durée du timeout pour chaque son
    public static final int getSoundTimeout(int id) {
        // Any id not listed, such as 0, 5, 13 or 22 to 34, falls to the 200 ms default.
        int timeout = 0;
        switch (id) {
            default:
                timeout = 200;
                break;

            case 15:
            case 19:
                timeout = 5000;
                break;

            case 18:
                timeout = 3000;
                break;

            case 8:
            case 17:
                timeout = 4000;
                break;

            case 7:
                timeout = 6000;
                break;

            case 3:
                timeout = 3000;
                break;

            case 4:
            case 10:
            case 12:
            case 26:
                timeout = 2000;
                break;

            case 11:
                timeout = 3000;
                break;

            case 2:
                timeout = 1000;
                break;

            case 9:
                timeout = 2000;
                break;

            case 6:
                timeout = 5000;
                break;

            case 1:
                timeout = 2000;
                break;

            case 14:
                timeout = 5000;
                break;

            case 20:
                timeout = 10000;
                break;

            case 16:
                timeout = 4000;
                break;

            case 21:
                timeout = 9000;
                break;
        }
        return timeout;
    }

    // Retourne le type MIME du son (toujours "audio/midi" ici)
    public static final String getMimeType(int id) {
        return "audio/midi";
    }

    // Arrête et ferme tous les lecteurs de son
    public static final void stopPlayers(int id) {
        try {
            if (sfxPlayer != null) {
                sfxPlayer.stop();
                sfxPlayer.close();
                sfxPlayer = null;
            }
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Exception _ex) {
        }
        // Frees the released player's memory and lets other threads run right after the stop.
        System.gc();
        Thread.yield();
    }

    // Joue le son demandé selon les paramètres
    public static final boolean playSound() {
        // Si les effets sonores sont désactivés, on ne joue rien
        if (!GameScreen.musicOn) {
            // Returning true here drops the request instead of retrying it.
            return true;
        }
        // With ambient music on, only ids 14 to 19 pass. All other requests are discarded.
        if (GameScreen.musicOn && ambientMusic)
        // Dans ce mode, seuls les sons 14 à 19 sont joués
        {
            if (soundId < 14 || soundId > 19) {
                return true;
            }
        }
        // On ne joue que certains identifiants
        if ((soundId < 35 && soundId >= 0) || (soundId <= 35)) {
            // Vérifie le temps écoulé depuis la dernière lecture
            if (System.currentTimeMillis() - lastPlayTime < 200L) {
                return true;
            }

            // Ferme le lecteur précédent si besoin
            if (currentSound != -1) {
                // The previous player is released before a new one replaces the static reference.
                player.close();
            }
            // Crée le nouveau lecteur
            createPlayer(soundId);
            try {
                if (GameScreen.paused) {
                    System.out.println("Volum 0");
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(0); // Mute
                } else {
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(100); // Volume max
                }
                player.start();
                // Only set after start returns. A failed start leaves the previous timestamp in
                // place.
                lastPlayTime = System.currentTimeMillis();
            } catch (Exception _ex) {
            }
            // Recorded even when creation or start failed.
            currentSound = soundId;
            return true;
        } else {
            return true;
        }
    }

    // Crée et initialise le lecteur de son à partir du fichier MIDI
    private static final void createPlayer(int id) {
        InputStream is = null;
        try {
            ByteArrayInputStream byteArrayInputStream;
            if (id == 27) {
                byteArrayInputStream = new ByteArrayInputStream(confirmData);
            } else if (id == 28) {
                byteArrayInputStream = new ByteArrayInputStream(selectData);
            } else {
                is = "a".getClass().getResourceAsStream(getResourcePath(id));
                byte[] songData = new byte[sampleSize];
                // A single read into a buffer of exactly sampleSize bytes.
                is.read(songData);
                byteArrayInputStream = new ByteArrayInputStream(songData);
            }
            try {
                player = Manager.createPlayer(byteArrayInputStream, getMimeType(id));
                // If creation or realization fails, the previous player reference stays in player.
                player.realize();
            } catch (Exception _ex_inner) {
            }
            is.close();
            is = null;
            // Collects the temporary byte arrays right after each load.
            System.gc();
        } catch (Exception _ex) {
            return;
        }
    }

    // Demande la lecture d'un son (thread-safe)
    public static final synchronized void requestSound(boolean shouldPlay, int id) {
        // The first request wins. Later ones are ignored until the run loop clears playPending.
        if (!playPending) {
            // Passing false records the id without scheduling playback.
            playPending = shouldPlay;
            soundId = id;
        }
    }

    // Demande l'arrêt du son (thread-safe)
    public static final synchronized void requestStop(boolean shouldStop) {
        // While paused, stop requests are ignored. This class never resets paused.
        if (!paused) {
            stopRequested = shouldStop;
        }
    }
}
