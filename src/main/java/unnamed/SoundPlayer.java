/*
 * Holds one realized MIDI player per slot and one shared volume level. load builds a player from
 * bytes and applies the current level, and setVolume stores a new level and applies it to every
 * loaded slot. play, stop and stopAll act on slots by index, and each call logs its own failure
 * instead of throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI player per slot. Errors from the device are logged and the game goes on silent.
 */
public final class SoundPlayer
{
    public Player[] players;
    /**
     * Level applied to each player's VolumeControl, on the 0 to 100 scale that control uses.
     */
    private int volume;
    
    public SoundPlayer(final int count, final int volume) {
        this.players = new Player[count];
        this.volume = volume;
    }
    
    public void load(final byte[] bytes, final int slot) {
        try {
            // If creation or realize fails, the slot keeps its old value, null if never loaded;
            // play or stop on a null slot throws NullPointerException, which their catch logs.
            this.players[slot] = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
            this.players[slot].realize();
            // Applied here so a player loaded after a setVolume call still gets the current level.
            this.applyVolume(this.players[slot]);
        }
        catch (Exception e) {
            System.out.println("sound " + e);
        }
    }
    
    public void setVolume(final int level) {
        this.volume = level;
        for (int i = 0; i < this.players.length; ++i) {
            this.applyVolume(this.players[i]);
        }
    }
    
    private void applyVolume(final Player player) {
        if (player != null) {
            // A device may offer no VolumeControl; then the player keeps its own level.
            final VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
        }
    }
    
    /**
     * Starts slot i; a player that has reached its end starts over.
     */
    public void play(final int i) {
        try {
            this.players[i].start();
        }
        catch (Exception e) {
            System.out.println("play " + e);
        }
    }
    
    public void stop(final int i) {
        try {
            this.players[i].stop();
        }
        catch (Exception e) {
            System.out.println("stop " + e);
        }
    }
    
    public void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.stop(i);
        }
    }
}
