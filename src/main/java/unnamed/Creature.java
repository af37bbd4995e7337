/*
 * Runs fixed map objects placed on a 20 px tile grid, each kind with its own hitbox, animation and
 * effect. An effect fires when the player's point (luntik.posX, luntik.posY - 10) falls inside the
 * object's box. Kinds 4, 5 and 6 add 50, 500 and 100 to the score and are marked collected. Kinds
 * 1 and 3 hide for 10000 units of game.now and then come back. Kind 0 shows a dialog, kind 7 hurts
 * on one animation frame, and kind 2 holds game.exitVisible while the player is inside it.
 * animFrame counts in hundredths of a frame, so +50 per tick moves one frame every two ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature implements Tickable
{
    public int posX;
    public int posY;
    public LuntikGameCanvas game;
    public int kind;
    public int index;
    public int animFrame;
    public int width;
    public int height;
    public boolean collected;
    public boolean visible;
    public long expireTime;
    public int[] frameOffsets;
    public int[] frameIndices;
    public int frameCount;
    
    /**
     * col and row are tile coordinates at 20 px per tile. Each kind then shifts its origin and sets
     * its hitbox size.
     */
    public Creature(final int col, final int row, final int kind, final LuntikGameCanvas game) {
        this.index = 0;
        this.animFrame = 0;
        this.collected = false;
        this.visible = true;
        this.expireTime = 0L;
        // Vertical bob offsets, picked by animFrame / 100, for kinds 1, 3, 4, 5 and 6. With seven
        // entries at +50 per tick, one bob cycle takes 14 ticks.
        this.frameOffsets = new int[] { 0, -2, -4, -5, -5, -4, -2 };
        // Maps animFrame / 100 to a plat2Frames image for kind 7. After the first six entries all
        // are 0, so the object rests on frame 0 for most of its cycle. Twenty entries at +25 per
        // tick make the cycle 80 ticks long.
        this.frameIndices = new int[] { 0, 1, 2, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Number of frames in kind 0's horizontal sprite strip.
        this.frameCount = 4;
        this.game = game;
        this.posX = 20 * col;
        this.posY = 20 * row;
        this.kind = kind;
        switch (this.kind) {
            case 0: {
                this.posY -= 15;
                this.width = 17;
                this.height = 33;
                break;
            }
            case 2: {
                this.posX -= 27;
                this.posY -= 46;
                this.width = 70;
                this.height = 70;
                break;
            }
            case 7: {
                this.width = 26;
                this.height = 26;
                this.posX -= 3;
                // Starts each kind 7 object at a random whole frame, in the same hundredths units,
                // so objects of this kind do not animate in step.
                this.animFrame = LuntikGameCanvas.randomInt(this.frameIndices.length - 1) * 100;
                break;
            }
            default: {
                this.posX -= 4;
                this.posY -= 5;
                this.width = 23;
                this.height = 20;
                break;
            }
        }
    }
    
    public void update() {
        // hidden while the respawn time has not passed yet
        this.visible = !(this.expireTime > this.game.now);
        switch (this.kind) {
            case 0: {
                this.animFrame += 50;
                if (this.animFrame / 100 == this.frameCount) {
                    this.animFrame = 0;
                }
                // Setting collected makes contains return false from then on, so the dialog opens
                // only once.
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10)) {
                    this.game.showDialog(this.index);
                    this.collected = true;
                    break;
                }
                break;
            }
            case 7: {
                this.animFrame += 25;
                if (this.animFrame / 100 == this.frameIndices.length) {
                    this.animFrame = 0;
                }
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10)) {
                    // Damage needs animFrame / 100 == 3, the point where frameIndices gives image
                    // 3. At +25 per tick that phase covers animFrame 300 to 375, so an overlapping
                    // player in state 1 or 2 can lose 10 energy on each of four ticks in a row.
                    if (this.animFrame / 100 == 3 && (this.game.luntik.state == 2 || this.game.luntik.state == 1)) {
                        this.game.luntik.energy -= 10;
                        this.game.luntik.bump(-5);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                this.animFrame += 50;
                if (this.animFrame / 100 == this.frameOffsets.length) {
                    this.animFrame = 0;
                }
                // Once collected is set, contains fails, so each of these pickups scores one time
                // only.
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10) && this.visible) {
                    this.game.scoreTotal += 50;
                    this.collected = true;
                    break;
                }
                break;
            }
            case 6: {
                this.animFrame += 50;
                if (this.animFrame / 100 == this.frameOffsets.length) {
                    this.animFrame = 0;
                }
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10) && this.visible) {
                    this.game.scoreTotal += 500;
                    this.collected = true;
                    break;
                }
                break;
            }
            case 1: {
                this.animFrame += 50;
                if (this.animFrame / 100 == this.frameOffsets.length) {
                    this.animFrame = 0;
                }
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10) && this.visible) {
                    // Kind 1 is never marked collected. expireTime hides it instead, and visible
                    // is recomputed at the start of the next update, so the object still draws on
                    // this tick.
                    this.game.countdown = 10L;
                    this.expireTime = this.game.now + 10000L;
                    break;
                }
                break;
            }
            case 3: {
                this.animFrame += 50;
                if (this.animFrame / 100 == this.frameOffsets.length) {
                    this.animFrame = 0;
                }
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10) && this.visible) {
                    this.expireTime = this.game.now + 10000L;
                    // Gives 60 more units on game.levelTimer, then hides the object for 10000
                    // units of game.now like kind 1.
                    this.game.levelTimer += 60L;
                    break;
                }
                break;
            }
            case 5: {
                this.animFrame += 50;
                if (this.animFrame / 100 == this.frameOffsets.length) {
                    this.animFrame = 0;
                }
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10) && this.visible) {
                    this.game.scoreTotal += 100;
                    this.collected = true;
                    break;
                }
                break;
            }
            case 2: {
                // The flag is cleared on every tick and set again only while the player is inside.
                // With more than one kind 2 object, one updated later clears a flag an earlier one
                // has set.
                this.game.exitVisible = false;
                if (this.contains(this.game.luntik.posX, this.game.luntik.posY - 10)) {
                    this.game.exitVisible = true;
                    break;
                }
                break;
            }
        }
    }
    
    public void draw(final Graphics graphics) {
        // Hidden objects (visible false) are skipped for every kind.
        if (!this.visible) {
            return;
        }
        switch (this.kind) {
            case 5: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.game.creatureImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY + this.frameOffsets[this.animFrame / 100], 0);
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.game.bonusImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY + this.frameOffsets[this.animFrame / 100], 0);
                break;
            }
            case 3: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.game.selectorImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY + this.frameOffsets[this.animFrame / 100], 0);
                break;
            }
            case 6: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.game.creatureMoveImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY + this.frameOffsets[this.animFrame / 100], 0);
                break;
            }
            case 4: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.game.kukaMoveImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY + this.frameOffsets[this.animFrame / 100], 0);
                break;
            }
            case 0: {
                // Kind 0 clips to a 17 by 33 window and shifts its strip left by 17 px per frame.
                // animFrame 250 gives frame 2, so the strip is drawn 34 px to the left.
                graphics.setClip(this.posX - this.game.cameraX, this.posY - this.game.cameraY, 17, 33);
                graphics.drawImage(this.game.arrowLeftImage, this.posX - this.game.cameraX - this.animFrame / 100 * 17, this.posY - this.game.cameraY, 0);
                break;
            }
            case 2: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.game.emptyImage, this.posX - this.game.cameraX, this.posY - this.game.cameraY, 0);
                break;
            }
            case 7: {
                graphics.setClip(0, 0, 240, 320);
                // Chooses the image for kind 7 through frameIndices, so many phases share frame 0.
                graphics.drawImage(this.game.plat2Frames[this.frameIndices[this.animFrame / 100]], this.posX - this.game.cameraX, this.posY - this.game.cameraY, 0);
                break;
            }
        }
    }
    
    /**
     * The bounds are strict, so a point exactly on an edge misses. With posX 36 and width 23, x
     * values 37 to 58 fall inside. After collected is set, every test fails.
     */
    private boolean contains(final int x, final int y) {
        return !this.collected && x > this.posX && x < this.posX + this.width && y > this.posY && y < this.posY + this.height;
    }
}
