/*
 * Plays two MIDI tracks through MMAPI players created up front: slot 0 from /rambo_thema.MID plays
 * once, and slot 1 from /loop_ingame.MID loops without end. playTrack honours the sound setting
 * and a priority per slot, so a started track is replaced only by one of higher priority, and
 * currentPlayer records which slot was last prefetched. A failure while building the players turns
 * music off for the life of the object.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    private int volume = 100;
    private Player[] players;
    private int[] priorities;
    private boolean musicEnabled = false;
    private int currentPlayer = -1;
    /**
     * Pairs of resource path and MIME type, where slot i uses entries 2i and 2i + 1.
     */
    static String[] TRACKS = new String[]{
            "/rambo_thema.MID",
            "audio/midi",
            "/loop_ingame.MID",
            "audio/midi"
    };

    public MusicPlayer(Operation game) {
        // The stored volume is applied to each player as read, without the 0 to 100 clamp that
        // setVolume applies.
        int vol = SettingsStore.getVolume();
        this.musicEnabled = true;
        try {
            this.players = new Player[2];
            this.priorities = new int[2];

            for (int i = 0; i < 2; i++) {
                this.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(TRACKS[i * 2]), TRACKS[i * 2 + 1]);
                this.players[i].realize();
                ((VolumeControl) ((Controllable) this.players[i]).getControl("VolumeControl")).setLevel(vol);
            }

            // Slot 1 has the higher priority, so playTrack lets the in-game loop cut off the theme
            // but not the reverse.
            this.priorities[0] = 1;
            this.priorities[1] = 2;
            this.players[1].setLoopCount(-1);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.musicEnabled = false;
        }
    }

    /**
     * Returns the first slot whose player is STARTED, or -1 when no player is started or both are
     * null.
     */
    private int findPlayingSlot() {
        for (int i = 0; i < 2; i++) {
            if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
                return i;
            }
        }
        return -1;
    }

    /**
     * After this, slot 0 is null and is skipped by findPlayingSlot, setVolume and stopAllPlayers.
     */
    public void stopTheme() {
        if (this.players[0] != null) {
            try {
                this.players[0].stop();
                this.players[0].deallocate();
                this.players[0] = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public boolean isMusicEnabled() {
        return this.musicEnabled;
    }

    public boolean isPaused() {
        return false;
    }

    public void stopAll() {
        this.stopAllPlayers();
    }

    /**
     * id must be 0 or 1. When nothing is playing, or id is already current, the track starts;
     * otherwise it starts only if its priority beats the playing slot's. Example: with the theme
     * (priority 1) playing, playTrack(1) (priority 2) stops all, prefetches slot 1 and starts it,
     * while with the loop playing, playTrack(0) does nothing.
     */
    public void playTrack(int id) {
        if (SettingsStore.isSound() && this.musicEnabled) {
            try {
                int playingSlot = this.findPlayingSlot();
                if (playingSlot == -1 || id == this.currentPlayer) {
                    // Stopping the others and prefetching happen only on a change of track, and a
                    // repeat call for the current id just calls start again.
                    if (id != this.currentPlayer) {
                        this.stopAllPlayers();
                        this.players[id].prefetch();
                        this.currentPlayer = id;
                    }

                    this.players[id].start();
                } else if (this.priorities[playingSlot] < this.priorities[id]) {
                    if (id != this.currentPlayer) {
                        this.stopAllPlayers();
                        this.players[id].prefetch();
                        this.currentPlayer = id;
                    }

                    this.players[id].start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public void playIngame() {
        this.playTrack(1);
    }

    /**
     * Clamps to 0 to 100, so 130 becomes 100, and skips slots released by stopTheme. The level is
     * not written back to SettingsStore here.
     */
    public void setVolume(int level) {
        if (level < 0) {
            level = 0;
        }

        if (level > 100) {
            level = 100;
        }

        for (int i = 0; i < 2; i++) {
            if (this.players[i] != null) {
                ((VolumeControl) ((Controllable) this.players[i]).getControl("VolumeControl")).setLevel(level);
            }
        }
    }

    /**
     * Stops and deallocates each player but keeps the objects, so they can be prefetched again,
     * and an exception in one slot is printed without skipping the other. Resetting currentPlayer
     * to -1 makes the next playTrack treat any id as a change.
     */
    private void stopAllPlayers() {
        for (int i = 0; i < 2; i++) {
            try {
                if (this.players[i] != null) {
                    this.players[i].stop();
                    this.players[i].deallocate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        this.currentPlayer = -1;
    }
}
