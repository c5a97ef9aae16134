import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. volume runs 0..8; current is the track playing, null where the phone has none.
 */
public final class Display {
    public static int volume = 5;
    public static Player current;

    /** Opens a looping WAV track from the resources; null where the phone cannot play it. */
    public static Player load(String path) {
        try {
            InputStream in = Display.class.getResourceAsStream(path);
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.setLoopCount(-1);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    public static void suspend() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Exception e) {
        }
    }

    /** A new track stops and closes the one before; the same track is started again. */
    public static void show(Player track) {
        if (current != null && current != track) {
            suspend();
            current.close();
        }
        current = track;
        if (track == null) {
            return;
        }
        applyVolume(track);
        try {
            track.start();
        } catch (Exception e) {
        }
    }

    public static void applyVolume(Player track) {
        if (track == null) {
            return;
        }
        VolumeControl control = (VolumeControl) track.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 100 / 8);
        }
    }
}
