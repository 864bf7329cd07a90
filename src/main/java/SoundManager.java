import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Plays the music tracks, track N being the MIDI file track_N.mid. */
public final class SoundManager {
    private static Player player;

    public static void play(int track, int volume) {
        play(track, volume, -1);
    }

    // count: the times the track plays, -1 for ever
    public static void play(int track, int volume, int count) {
        stop();
        if (!Pending.soundEnabled) {
            return;
        }
        try {
            InputStream in = SoundManager.class.getResourceAsStream("/track_" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.setLoopCount(count);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // the track waits while the game is paused, and goes on when it resumes
    public static void pause(boolean pause) {
        try {
            if (pause) {
                player.stop();
            } else {
                player.start();
            }
        } catch (Exception e) {
            // no track, or one that has ended
        }
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
