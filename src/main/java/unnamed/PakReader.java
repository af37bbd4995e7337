package unnamed;

import java.io.DataInputStream;

/**
 * Reads a pak: a sequence of chunks, each a 4-byte big-endian length and that many bytes. One
 * file is open at a time.
 */
public final class PakReader
{
    private DataInputStream stream;
    
    /**
     * path is relative to this class. The key decodes nothing: chunks are stored as they are.
     */
    public void open(final String path, final byte key) {
        this.stream = new DataInputStream(this.getClass().getResourceAsStream(path));
    }
    
    /**
     * The next chunk's bytes, or null past the end or on a read error.
     */
    public byte[] readChunk() {
        try {
            final byte[] chunk = new byte[this.stream.readInt()];
            this.stream.readFully(chunk);
            return chunk;
        }
        catch (Exception e) {
            System.out.println("readChunk " + e);
            return null;
        }
    }
    
    /**
     * Skips the next n chunks.
     */
    public void seek(final int n) {
        for (int i = 0; i < n; ++i) {
            this.readChunk();
        }
    }
    
    public void close() {
        try {
            this.stream.close();
        }
        catch (Exception e) {
            System.out.println("close " + e);
        }
    }
}
