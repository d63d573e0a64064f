/*
 * Wraps one MMAPI Player built from a bundled resource: its first byte picks the audio format, and
 * the remaining bytes are the sound, kept in memory. GameCanvas calls prepare() and then play()
 * for each playback. release() frees the player, after which prepare() returns false.
 */
package app.display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundClip {
    public Player player;
    private VolumeControl volumeControl;
    private byte[] data;

    public SoundClip(String name) {
        try {
            // Loads /<name>.b from the application's resources; a missing resource leaves stream
            // null, so the read below fails and is rethrown unchecked.
            InputStream stream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".b").toString());
            int type = stream.read();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = stream.read(); b >= 0; b = stream.read()) {
                bytes.write(b);
            }
            this.data = bytes.toByteArray();
            stream.close();
            ByteArrayInputStream buffer = new ByteArrayInputStream(this.data);
            // Type byte 0 to 3 selects WAV, MIDI, AMR or MPEG; any other value leaves player null,
            // so prepare() returns false.
            switch (type) {
                case 0:
                    this.player = Manager.createPlayer(buffer, "audio/x-wav");
                    break;
                case 1:
                    this.player = Manager.createPlayer(buffer, "audio/midi");
                    break;
                case 2:
                    this.player = Manager.createPlayer(buffer, "audio/amr");
                    break;
                case 3:
                    this.player = Manager.createPlayer(buffer, "audio/mpeg");
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Realizes and prefetches the player so start() does not have to acquire resources, then
     * applies the current volume. Media errors are rethrown unchecked.
     */
    public final boolean prepare() {
        if (this.player == null) {
            return false;
        }
        try {
            this.player.realize();
            this.player.prefetch();
        } catch (MediaException e) {
            throw sneakyThrow(e);
        }
        this.applyVolume();
        return true;
    }

    public final boolean play() {
        // Plays once; prepare() must have returned true first, since player may be null.
        this.player.setLoopCount(1);
        try {
            this.player.start();
        } catch (MediaException e) {
            throw sneakyThrow(e);
        }
        return true;
    }

    /**
     * Looks up the VolumeControl once, caches it, and sets its level to GameCanvas.volume on that
     * control's 0 to 100 scale. Players without a volume control are left unchanged.
     */
    public final void applyVolume() {
        try {
            if (this.volumeControl == null) {
                this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            }
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(GameCanvas.volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the data and control, then stops, deallocates and closes the player; errors are
     * printed and ignored.
     */
    public final void release() {
        try {
            this.data = null;
            this.volumeControl = null;
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
