/*
 * Plays music and short tones through the Mobile Media API. The constructor loads six MIDI tracks
 * from /snd/, each with this object as its listener. playSound first stops the current player. It
 * then plays a tone for sound 5, restarts the current player when the same sound is asked again,
 * or else switches to the track that trackForSound maps. Sound 6 only sounds a beep, and other
 * values above 5 do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {

    private Player titleTrack;
    private Player startTrack;
    private Player endTrack;
    private Player prologueTrack;
    private Player gunTrack;
    private Player attackTrack;
    private Player spareTrackF;
    private Player spareTrackG;
    private Player spareTrackI;
    private Player currentPlayer = null;
    /**
     * Stays -1 until a sound plays, so the first track request goes through trackForSound.
     */
    private int currentSound = -1;
    public boolean soundEnabled = true;

    public MusicPlayer() {
        loadTracks();
    }

    public final void loadTracks() {
        titleTrack = loadTrack("M1_Title", false);
        startTrack = loadTrack("M2_Start", false);
        endTrack = loadTrack("M3_End", false);
        prologueTrack = loadTrack("M4_prologue", false);
        gunTrack = loadTrack("gun", false);
        attackTrack = loadTrack("attack", false);
    }

    private Player loadTrack(String name, boolean skip) {
        Player result = null;
        try {
            if (!skip) {
                // Example: "M1_Title" loads /snd/M1_Title.mid.
                result = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/snd/").append(name).append(".mid").toString()), "audio/midi");
                // Only a track that loaded gets the listener; a failed one stays null.
                result.addPlayerListener(this);
            }
            // Runs after each load attempt, even when skip is set.
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error with sound: ").append(name).toString());
            result = null;
            System.out.println(new StringBuffer().append("Exception: ").append(e.toString()).toString());
        }
        return result;
    }

    public final void playSound(int sound) {
        // With soundEnabled false every request does nothing, not even the stop.
        if (soundEnabled && sound == 6) playBeep();
        if (soundEnabled && sound <= 5) {
            stopCurrent();
            System.out.println(new StringBuffer().append("playSound: ").append(sound).toString());
            // Note 85 for 300 ms at volume 100; currentPlayer is left as it was.
            if (sound == 5) {
                try {
                    Manager.playTone(85, 300, 100);
                } catch (MediaException e) {
                }
            } else if (sound == currentSound) {
                try {
                    currentPlayer.start();
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("error playing: ").append(sound).toString());
                }
            } else {
                currentPlayer = trackForSound(sound);
                try {
                    currentPlayer.start();
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("error playing: ").append(sound).toString());
                }
            }
            // Recorded even when start failed.
            currentSound = sound;
        }
    }

    public final void stopAll() {
        stopCurrent();
    }

    /**
     * Before any track plays currentPlayer is null, so this lands in the catch and only prints.
     */
    public final void stopCurrent() {
        try {
            currentPlayer.stop();
            // deallocate frees the player's resources; a later start acquires them again.
            currentPlayer.deallocate();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("cant stop ").append(e.toString()).toString());
        }
    }

    /**
     * Player events are ignored.
     */
    public final void playerUpdate(Player p, String event, Object data) {
    }

    /**
     * playSound only reaches this for sounds up to 4; values outside 0..10 give null.
     */
    public final Player trackForSound(int sound) {
        if (sound == 0) return titleTrack;
        if (sound == 1) return startTrack;
        if (sound == 2) return endTrack;
        if (sound == 3) return prologueTrack;
        if (sound == 4) return attackTrack;
        if (sound == 5) return gunTrack;
        if (sound == 6) return prologueTrack;
        if (sound == 7) return spareTrackF;
        if (sound == 8) return spareTrackG;
        if (sound == 9) return gunTrack;
        if (sound == 10) return spareTrackI;
        return null;
    }

    public final void playBeep() {
        try {
            // Note 82 for 200 ms at volume 80; errors are ignored.
            Manager.playTone(82, 200, 80);
        } catch (MediaException e) {
        }
    }
}
