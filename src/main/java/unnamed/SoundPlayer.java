/*
 * Plays MIDI or tone-sequence data through one MMAPI Player shared by all instances, while each
 * instance keeps only its own data bytes. play reuses the shared player when this instance was the
 * last to prepare it. Otherwise it stops and closes the current player and builds a new one from
 * this instance's bytes. Until setData runs, enabled stays false and play and stop return false
 * without touching the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public SoundPlayer() {
        volume = 0;
        enabled = false;
    }

    public SoundPlayer(byte[] data, byte type) {
        setData(data, type);
    }

    private final void prepare(int loopCount) {
        try {
            stop(this);
            // dataType is static, so the MIME type comes from the latest setData call on any
            // instance; 0 selects MIDI and any other value a tone sequence.
            p = Manager.createPlayer(new ByteArrayInputStream(Dstream), dataType == 0 ? "audio/midi" : "audio/x-tone-seq");
            // In MMAPI, -1 makes the player loop indefinitely.
            p.setLoopCount(loopCount == -1 ? -1 : loopCount);
            if (GameConstants.useMediaTime > 0) {
                p.setMediaTime(0L);
            }
            p.prefetch();
            // Records that the shared player now holds this instance's data, so the next play can
            // skip preparing.
            lastPlayer = this;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean play(int loopCount) {
        if (!enabled) {
            return false;
        }
        try {
            if (lastPlayer != this) {
                prepare(loopCount);
            }
            p.start();
        } catch (Exception ex) {
            java.lang.System.out.println(new StringBuffer("ERR: Play sound: ").append(ex).toString());
        }

        return false;
    }

    public final boolean stop(Object caller) {
        // Stopping on behalf of another instance, or stopping the last player itself, forgets the
        // last player, forcing the next play to prepare again.
        if (caller != this || lastPlayer == this) {
            lastPlayer = null;
        }
        if (!enabled) {
            return false;
        }

        try {
            if (p != null) {
                p.stop();
                // Waits until stop has taken effect before closing.
                while (p.getState() == Player.STARTED) {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
                // deallocate and close release the player's resources. Nulling p means isPlaying
                // and the next stop see no player.
                p.deallocate();
                p.close();
                p = null;
                System.gc();
                return true;
            }
        } catch (Exception ex) {
            java.lang.System.out.println(new StringBuffer("ERR: Stop sound: ").append(ex).toString());
            return false;
        }

        return true;
    }

    public final boolean isPlaying() {
        if (p != null && p.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final boolean setData(byte[] data, byte type) {
        Dstream = data;
        dataType = type;
        enabled = true;
        return true;
    }
    private static Player p = null;
    private byte[] Dstream = null;
    private static byte dataType = 0;
    public int volume;
    public boolean enabled;
    private static SoundPlayer lastPlayer = null;
}
