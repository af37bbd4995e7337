package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in white with the device's small font. A glyph is a character's index in the glyph
 * table; wrapped text is kept as rows of glyph indexes. Anchors are MIDP's, VCENTER included.
 */
public final class TextRenderer
{
    private static Graphics graphics;
    private final Font deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String glyphs = " ";
    /**
     * Rows are 10 px apart, as the screens are laid out: a dialog shows ten rows in 100 px.
     */
    public int lineHeight = 10;
    
    public static void setGraphics(final Graphics g) {
        TextRenderer.graphics = g;
    }
    
    public static DataInputStream openStream(final InputStream in) {
        return new DataInputStream(in);
    }
    
    /**
     * Reads the glyph table: one UTF string holding every character the texts use.
     */
    public void loadFont(final String name) throws IOException {
        final DataInputStream in = openStream(this.getClass().getResourceAsStream(name));
        this.glyphs = in.readUTF();
        in.close();
    }
    
    /**
     * Breaks text into rows no wider than width, at spaces and at '\n'. Characters missing from
     * the glyph table are left out.
     */
    public byte[][] wrapText(final String text, final int width) {
        final Vector rows = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int space = -1;
            while (end < text.length() && text.charAt(end) != '\n' && (end == start || this.deviceFont.substringWidth(text, start, end + 1 - start) <= width)) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                ++end;
            }
            // a row that would grow too wide breaks at its last space
            if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' ' && space > start) {
                end = space;
            }
            rows.addElement(this.toGlyphs(text.substring(start, end)));
            start = (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) ? end + 1 : end;
        }
        final byte[][] lines = new byte[rows.size()][];
        rows.copyInto(lines);
        return lines;
    }
    
    private byte[] toGlyphs(final String text) {
        final byte[] row = new byte[text.length()];
        int count = 0;
        for (int i = 0; i < text.length(); ++i) {
            final int glyph = this.glyphs.indexOf(text.charAt(i));
            if (glyph >= 0) {
                row[count++] = (byte)glyph;
            }
        }
        final byte[] trimmed = new byte[count];
        System.arraycopy(row, 0, trimmed, 0, count);
        return trimmed;
    }
    
    public void drawString(final String text, final int x, final int y, final int anchor) {
        this.draw(text, x, y, anchor, 0, 320);
    }
    
    /**
     * Draws the rows one lineHeight apart, row i's top at y + scrollPx + i * lineHeight; anchor
     * places them sideways. With clip, only what lies within height px below y shows.
     */
    public void drawPage(final byte[][] lines, final int x, final int y, final int height, final int scrollPx, final int anchor, final boolean clip) {
        for (int i = 0; i < lines.length; ++i) {
            final StringBuffer row = new StringBuffer();
            for (int j = 0; j < lines[i].length; ++j) {
                row.append(this.glyphs.charAt(lines[i][j] & 0xFF));
            }
            this.draw(row.toString(), x, y + scrollPx + i * this.lineHeight, (anchor & (Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP, clip ? y : 0, clip ? (y + height) : 320);
        }
    }
    
    /**
     * Draws text in white, clipped to its box between the rows top and bottom whatever the clip
     * was, which it then restores.
     */
    private void draw(final String text, int x, int y, final int anchor, final int top, final int bottom) {
        final int width = this.deviceFont.stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.lineHeight / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineHeight;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= this.deviceFont.getBaselinePosition();
        }
        final Graphics g = TextRenderer.graphics;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int clipTop = Math.max(y, top);
        g.setClip(x, clipTop, width, Math.max(0, Math.min(y + this.deviceFont.getHeight(), bottom) - clipTop));
        g.setFont(this.deviceFont);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
