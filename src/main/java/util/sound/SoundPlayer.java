/*
 * Plays one of six loaded sound clips through a single shared Player, stopping the current sound
 * before starting another. loadSound must first fill the bytes and MIME type for an id. play skips
 * a restart when the same id is still started, honors the canvas music switch, and records a
 * progress step as the player is built. Each construction replaces the shared tables.
 */
package util.sound;

import game.GameFonts;
import game.GameText;
import game.MainCanvas;
import util.GameDrawer;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements GameFonts, GameText {

    public static int volume = 100;
    private static Player player;

    /**
     * Clip bytes per sound id; a null entry makes play only stop the current sound.
     */
    private static byte[][] soundData;
    private static String[] mimeTypes;
    public int soundId = 0;
    /**
     * Last step reached in play: 11 after stopping, then 22 and 33, then 1 to 4 as each player
     * call succeeds.
     */
    public int progress;

    public SoundPlayer() {
        soundData = new byte[6][];
        mimeTypes = new String[6];
    }

    public void play(int soundID, int loop, MainCanvas canvas) {
        if (soundID < 0 || soundID >= 6) {
            GameDrawer.printDebug("ERR playing SoundID " + soundID, 0);
            return;
        }
        // 400 is Player.STARTED: the same sound is already playing
        if (soundID == soundId && player != null && player.getState() == 400) {
            return;
        }

        stop(canvas);
        progress = 11;
        soundId = soundID;
        if (!canvas.musicOn) {
            GameDrawer.printDebug("sound off ,can't play", 0);
            return;
        }
        ByteArrayInputStream is = null;
        if (soundData[soundID] != null) {
            progress = 22;
            try {
                is = new ByteArrayInputStream(soundData[soundID]);
            } catch (Exception e) {
                GameDrawer.printDebug("--------------newSoundData  error ", 0);
                e.printStackTrace();
            }
            progress = 33;
            try {


                player = Manager.createPlayer(is, mimeTypes[soundID]);
                progress = 1;

                player.realize();
                progress = 2;

                // loop goes straight to setLoopCount, where -1 repeats indefinitely.
                player.setLoopCount(loop);
                progress = 3;

                player.start();
                soundId = soundID;

                progress = 4;
            } catch (Exception ex) {
                // Close a partly built player so the next call starts from null.
                if (player != null)
                    player.close();
                player = null;
                ex.printStackTrace();
            }
        }
    }

    public void stop(MainCanvas canvas) {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;

            } catch (Exception err) {
                GameDrawer.printDebug("stop sound error ", 0);
                err.printStackTrace();
            }
        }
        // Cleared even when stop or close threw.
        player = null;
    }

    public void loadSound(String filename, int id) {
        // Keeps the dot, so "Theme.MID" gives ".mid".
        String ext = filename.substring(filename.lastIndexOf('.')).toLowerCase();

        // ".amr" maps to "audio/amr"; the type is stored even when no bytes are loaded.
        mimeTypes[id] = ext.equals(".mid") ? "audio/midi" : "audio/" + ext.substring(1);
        if (ext.equals(".wav") || ext.equals(".amr") || ext.equals(".mid")) {
            soundData[id] = GameDrawer.readResourceBytes(filename);
            return;
        }
    }
}
