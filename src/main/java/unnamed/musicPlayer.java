package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 背景音乐（MIDI，MMAPI）。stopped 表示音乐被关闭；stop() 只是暂停播放，可重复调用。
 */
public class musicPlayer {
    public Player player = null;
    /** Music switched off. */
    public boolean stopped = false;
    /** The last played data, buffered so play can replay it. */
    public InputStream stream = null;
    public int loopCount = -1;

    /**
     * Plays in (type e.g. "audio/midi") loops times (-1 forever); the third argument is unused.
     * With music off only the data is kept, for a later replay.
     */
    public void play(InputStream in, String type, Object unused, int loops) throws IOException, MediaException {
        if (player != null) {
            player.close();
            player = null;
        }
        // The same stream passed again is not re-read: it is already the buffered copy, so a
        // replay only rewinds it.
        if (in != stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The data is copied in full and the source closed, so it can be played again after
            // the caller's stream is gone.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            stream = new ByteArrayInputStream(out.toByteArray());
        }
        // Rewinds to the start, so each play begins the tune from the beginning.
        stream.reset();
        loopCount = loops;
        // With music off, the data and loop count are still kept and no player exists until a
        // later play.
        if (stopped) {
            return;
        }
        player = Manager.createPlayer(stream, type);
        player.setLoopCount(loops);
        player.start();
    }

    public void stop() throws MediaException {
        // Only a started player is stopped, so repeated calls do nothing.
        if (player != null && player.getState() == Player.STARTED) {
            player.stop();
        }
    }
}
