import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds, one at a time, from the WAV resources /3.wav to /8.wav: 3 pick up or
 * move, 4 no path, 5 drop or undo, 6 line removed, 7 game start, 8 game over.
 */
final class SoundPlayer {
    /** The sound now playing, which GameMidlet.stopSounds stops. */
    static Player player;

    /** Stops the sound before it and starts this one without waiting for it to end. */
    static void play(final int id) {
        // The last sound is stopped first, so only one Player holds the audio device.
        GameMidlet.stopSounds();
        try {
            // A missing resource gives a null stream, which createPlayer rejects; the catch below
            // swallows that.
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.start();
        }
        catch (Exception ex) {
            // A phone without sound plays the game silently.
        }
    }
}
