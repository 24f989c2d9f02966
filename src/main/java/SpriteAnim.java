/**
 * Plays one animation from a Sprite's tables. setFrame picks animation n, stored as frameIndex 2n.
 * animTable[frameIndex] holds the sub-frame count and animTable[frameIndex+1] the first row in
 * animFrameData, with 4 bytes per row. draw calls advance, which selects the current sub-frame and
 * steps subFrame whenever ticks reaches that row's delay byte, wrapping and setting finished after
 * the last. It then renders at posX/posY, given in 8.8, either plain or from the flipped half of
 * the frame table.
 */
public class SpriteAnim 
{  
    public Sprite sprites; 
    public int posX, posY;
    public int frameIndex;
    public int frameOffset;
    public int subFrame;
    public int ticks;
    public int dataIndex;
    public int speed, overrideType, scale;
    public boolean needsReset, finished, hidden;
    /**
     * Static scratch value shared by all instances. It holds the delay last read by advance.
     */
    public static int frameDelay;

    public SpriteAnim(Sprite sprites)
    {
        this.sprites = sprites;
        this.needsReset = true;
        this.speed = 1;
        this.scale = 1;
    }

    public void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public void setFrame(final int frame)
    {
        // Progress resets only when needsReset is set and a different animation is chosen, so
        // setting the same animation again keeps playing it.
        if (this.needsReset && frame * 2 != this.frameIndex)
        {
            this.ticks = 0;
            this.subFrame = 0;
            this.finished = false;
        }
        this.frameIndex = frame * 2;
        this.dataIndex = 0;
    }

    public void advance(final boolean animate) {
        try {
            this.sprites.selectFrame(this.frameIndex, this.subFrame);
            this.dataIndex = this.sprites.hudIndex;
            if (!animate) {
                return;
            }
            SpriteAnim.frameDelay = (this.sprites.animFrameData[(this.sprites.animTable[this.frameIndex + 1] + this.subFrame) * 4 + 1]&0xff);
            // A delay of 0 holds the current sub-frame indefinitely.
            if (SpriteAnim.frameDelay == 0) {
                return;
            }
            // speed is added per call. With a delay of 4 and 3 sub-frames, subFrame changes every
            // 4 calls, and finished is set after 12.
            this.ticks += this.speed;
            if (this.ticks < SpriteAnim.frameDelay) {
                return;
            }
            this.ticks = 0;
            this.frameOffset = (this.sprites.animTable[this.frameIndex + 1] + this.subFrame) * 4;
            ++this.subFrame;
            if (this.subFrame < this.sprites.animTable[this.frameIndex]) {
                this.sprites.selectFrame(this.frameIndex, this.subFrame);
                this.dataIndex = this.sprites.hudIndex;
                return;
            }
            // The animation loops back to its first sub-frame and marks itself finished.
            this.subFrame = 0;
            this.finished = true;
            this.sprites.selectFrame(this.frameIndex, this.subFrame);
            this.dataIndex = this.sprites.hudIndex;
        }
        catch (Exception ex) {}
    }

    public int getWidth() {
        // frameData has 4 unsigned bytes per frame: byte 0 is the width and byte 1 the height.
        return this.sprites.frameData[this.dataIndex << 2]&0xff;
    }

    public int getHeight() {
        return this.sprites.frameData[(this.dataIndex << 2) + 1]&0xff;
    }

    public void draw(final int offsetX, final int offsetY, final int flip, final boolean animate, final boolean ignored) {
        if (animate) {
            this.advance(animate);
        }
        else {
            this.sprites.selectFrame(this.frameIndex, this.subFrame);
        }
        // A hidden animation disappears only once it has finished a pass.
        if (this.hidden && this.finished) {
            return;
        }
        int overrideType = flip;
        // A nonzero overrideType on the instance replaces the flip argument. scale multiplies only
        // x.
        if (this.overrideType != 0) {
            overrideType = this.overrideType;
        }
        if (overrideType == 0) {
            this.sprites.drawFrame(-1, this.scale * (this.posX >> 8) - offsetX, (this.posY >> 8) - offsetY, 0);
        }
        else {
            final int savedFrame = this.sprites.hudIndex;
            
            // the second half of the frame table holds the flipped frames
            this.sprites.drawFrame(savedFrame + (this.sprites.frameData.length >> 3), this.scale * (this.posX >> 8) - offsetX, (this.posY >> 8) - offsetY,0);
            // hudIndex is put back to the unflipped frame index.
            this.sprites.hudIndex = savedFrame;
        }
    }
}
