package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Settings and the table of five best scores, kept in one record of a RecordStore.
 */
public final class SaveData
{
    /**
     * [0] sound, 0 off or 100 on; [1] unused; [2] the highest level reached.
     */
    public byte[] settings = { 100, 0, 0 };
    /**
     * Highest first.
     */
    public int[] scores = new int[5];
    /**
     * Letter codes into strings[0], one name per score.
     */
    public byte[][] names = { {}, {}, {}, {}, {} };
    
    /**
     * Keeps the defaults when nothing has been saved yet or the record cannot be read.
     */
    public void load() {
        try {
            final RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                in.readFully(this.settings);
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = in.readInt();
                    this.names[i] = new byte[in.readByte()];
                    in.readFully(this.names[i]);
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println("load " + e);
        }
    }
    
    public void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.write(this.settings);
            for (int i = 0; i < 5; ++i) {
                out.writeInt(this.scores[i]);
                out.writeByte(this.names[i].length);
                out.write(this.names[i]);
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println("save " + e);
        }
    }
    
    /**
     * Puts the score in its place among the five best, drops the sixth and saves.
     */
    public void saveScore(final int score, final byte[] name) {
        int place = 5;
        // a score equal to a stored one goes above it
        while (place > 0 && this.scores[place - 1] <= score) {
            --place;
        }
        for (int i = 4; i > place; --i) {
            this.scores[i] = this.scores[i - 1];
            this.names[i] = this.names[i - 1];
        }
        if (place < 5) {
            this.scores[place] = score;
            this.names[place] = name;
        }
        this.save();
    }
}
