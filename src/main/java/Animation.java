/*
 * Holds the frame tables of one sprite animation read from the packed game data, steps through
 * them one tick per call and draws the current frame. loadFrom fills parallel arrays indexed by
 * sequence and then frame. setSequence and setFrame pick a frame and add its offset to x and y.
 * advance counts ticks against each frame's delay, and update decides per group when to switch
 * sequences, stop, or change shared game state. The finished flag both hides the animation and
 * stops it advancing.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
    public byte flags = 0;
    public int spriteId;
    public byte layer;
    public int sequenceCount;
    public int[][] frameSrcX;
    public int[][] frameSrcY;
    public int[][] frameWidth;
    public int[][] frameHeight;
    public int[][] frameDelays;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;
    public short[][] frameAnchor;
    public int[] frameCounts;
    public boolean[] loops;
    /**
     * -1 means no sequence is chosen; draw and advance do nothing until setSequence is called.
     */
    public int sequence = -1;
    public int group;
    public int frame;
    /**
     * 0 draws normally; any other value mirrors the frame horizontally and makes move negate
     * horizontal offsets.
     */
    public int direction;
    /**
     * Counts the updates spent on the current frame, compared with that frame's delay in advance.
     */
    public short tick = 0;
    public boolean finished = false;
    /**
     * x is the anchor column, and y is the row just below the frame, since draw subtracts the
     * frame height from it.
     */
    public int x;
    public int y;

    public Animation() {
    }

    /**
     * Each sequence record is a loop byte (1 means loop) and a two-byte frame count, then 15 bytes
     * per frame: seven two-byte values and a one-byte anchor, so three frames take 1 + 2 + 45 = 48
     * bytes.
     */
    public final void loadFrom(int index) {
        int offset = PinballGame.fileOffsets[index];

        // Skips offsetCount*4+2 bytes past the entry's start before the animation data begins.
        offset += PinballGame.offsetCount * 4 + 2;
        // The two-byte sprite id is narrowed to a byte; GameObject replaces it afterwards with its
        // own spriteId.
        spriteId = (byte) PinballGame.readShort(PinballGame.fileData, offset);
        offset += 2;
        layer = PinballGame.fileData[offset];
        offset++;
        sequenceCount = PinballGame.readShort(PinballGame.fileData, offset);
        offset += 2;
        frameSrcX = new int[sequenceCount][];
        frameSrcY = new int[sequenceCount][];
        frameWidth = new int[sequenceCount][];
        frameHeight = new int[sequenceCount][];
        frameDelays = new int[sequenceCount][];
        frameOffsetX = new short[sequenceCount][];
        frameOffsetY = new short[sequenceCount][];
        frameAnchor = new short[sequenceCount][];
        frameCounts = new int[sequenceCount];
        loops = new boolean[sequenceCount];
        for (int j = 0; j < sequenceCount; j++) {
            loops[j] = (PinballGame.readUnsignedByte(PinballGame.fileData, offset) == 1);
            offset++;
            // The frame count, narrowed to short, sizes all eight per-frame arrays of this
            // sequence.
            short count = (short) (frameCounts[j] = PinballGame.readShort(PinballGame.fileData, offset));
            offset += 2;
            frameSrcX[j] = new int[count];
            frameSrcY[j] = new int[count];
            frameWidth[j] = new int[count];
            frameHeight[j] = new int[count];
            frameDelays[j] = new int[count];
            frameOffsetX[j] = new short[count];
            frameOffsetY[j] = new short[count];
            frameAnchor[j] = new short[count];
            for (int k = 0; k < count; k++) {
                frameSrcX[j][k] = PinballGame.readShort(PinballGame.fileData, offset);
                offset += 2;
                frameSrcY[j][k] = PinballGame.readShort(PinballGame.fileData, offset);
                offset += 2;
                frameWidth[j][k] = PinballGame.readShort(PinballGame.fileData, offset);
                offset += 2;
                frameHeight[j][k] = PinballGame.readShort(PinballGame.fileData, offset);
                offset += 2;
                frameDelays[j][k] = PinballGame.readShort(PinballGame.fileData, offset);
                offset += 2;
                frameOffsetX[j][k] = PinballGame.readShort(PinballGame.fileData, offset);
                offset += 2;
                frameOffsetY[j][k] = PinballGame.readShort(PinballGame.fileData, offset);
                offset += 2;
                // The anchor is a single byte, which is why offset moves by one here.
                frameAnchor[j][k] = PinballGame.fileData[offset];
                offset++;
            }

        }

    }

    /**
     * Draws only on the pass whose drawLayer equals layer, and only when a sequence is set and the
     * animation is not finished.
     */
    public final void draw(Graphics g, int drawLayer) {
        if (finished) {
            return;
        }
        if (layer != drawLayer || sequence < 0) {
            return;
        }
        int drawX;
        // With width 10 and anchor 2, the left edge is x-2 unmirrored and x-7 mirrored, keeping
        // the anchor column at x either way.
        if (direction == 0) {
            drawX = x - frameAnchor[sequence][frame];
        } else {
            // mirrored: anchor measured from the right edge
            drawX = x - ((frameWidth[sequence][frame] - 1) - frameAnchor[sequence][frame]);
        }

        int drawY = y - frameHeight[sequence][frame];
        PinballGame.drawSprite(g, (byte) spriteId, frameSrcX[sequence][frame], frameSrcY[sequence][frame], frameWidth[sequence][frame], frameHeight[sequence][frame], drawX, drawY, direction);
    }

    public final void advance() {
        // A frame whose delay is 0 is held, with no movement, until the frame or sequence is
        // changed from outside.
        if (finished || sequence == -1 || frameDelays[sequence][frame] == 0) {
            return;
        }
        // With a delay of 3, the first two calls on a frame only move by its offset again, and the
        // third switches frames.
        tick++;
        if (tick < frameDelays[sequence][frame]) {
            move(frameOffsetX[sequence][frame], frameOffsetY[sequence][frame]);
            return;
        }
        // Past the last frame, a looping sequence restarts at frame 0; otherwise the last frame
        // stays and tick is not reset.
        if (frame < frameCounts[sequence] - 1) {
            tick = 0;
            setFrame(++frame);
        } else if (loops[sequence]) {
            tick = 0;
            setFrame(0);
        }
    }

    /**
     * Starts the sequence at frame 0 with a fresh tick count, adding frame 0's offset to the
     * position once.
     */
    public final void setSequence(int index) {
        sequence = index;
        tick = 0;
        setFrame(0);
    }

    /**
     * Each frame change moves the animation by that frame's offset, so positions accumulate;
     * callers that assign frame directly skip this move.
     */
    public final void setFrame(int index) {
        frame = index;
        move(frameOffsetX[sequence][index], frameOffsetY[sequence][index]);
    }

    /**
     * Offsets are relative to facing: when mirrored, the horizontal step is negated.
     */
    public final void move(short dx, short dy) {
        if (direction != 0) {
            dx = (short) -dx;
        }
        x += dx;
        y += dy;
    }

    /**
     * Picks behaviour by group, which GameObject sets to the same index it passes to loadFrom;
     * groups not listed neither advance nor change state.
     */
    public final void update() {
        if (finished) {
            return;
        }
        switch (group) {
            case 22:
                // Group 22 restarts at frame 0 on its last frame without applying the offset or
                // clearing tick. It lowers sprites[18].repeats only while sprites[0].posY exceeds
                // sprites[38].posY, then falls through to advance.
                if (frame == frameCounts[sequence] - 1) {
                    frame = 0;
                    if (PinballGame.sprites[0].posY > PinballGame.sprites[38].posY) {
                        PinballGame.sprites[18].repeats--;
                    }
                    if (PinballGame.sprites[18].repeats <= 0) {
                        finished = true;
                    }
                }
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                advance();
                return;

            case 24:
            // One-shot groups: advance, then stop for good once the last frame is reached.
            case 3:
                advance();
                if (frame == frameCounts[sequence] - 1) {
                    finished = true;
                }
                return;

            case 10:
                // While key bit 0x100000 is held and sprites[0].type is 14, sequence 1 plays. On
                // release during sequence 1, the frame reached sets plungerCharge, so frame 4
                // gives 9 + 4 = 13, and sequence 2 starts; its last frame returns to sequence 0.
                if ((PinballGame.keyState & 0x100000) != 0 && PinballGame.sprites[0].type == 14) {
                    if (sequence == 0) {
                        setSequence(1);
                    }
                    advance();
                } else if (sequence == 1 && PinballGame.sprites[0].type == 14) {
                    PinballGame.plungerCharge = 0;
                    PinballGame.plungerCharge += 9 + frame;
                    setSequence(2);
                    frame = 0;
                    advance();
                } else {
                    if (sequence == 2 && frame == frameCounts[sequence] - 1) {
                        setSequence(0);
                    }
                    advance();
                }
                return;

            case 1:
            case 2:
                // Group 1 reacts to key bit 0x2000, group 2 to 0x8000, and both to 0x4000; nothing
                // responds while tilted.
                if ((group == 1 && (PinballGame.keyState & 0x2000) != 0 || group == 2 && (PinballGame.keyState & 0x8000) != 0 || (PinballGame.keyState & 0x4000) != 0) && !PinballGame.tilted) {
                    if (sequence == 1) {
                        setSequence(0);
                        // rotate the hidden state of objects 10, 11 and 12
                        boolean savedFinished = PinballGame.sprites[10].animation.finished;
                        PinballGame.sprites[10].animation.finished = PinballGame.sprites[11].animation.finished;
                        PinballGame.sprites[11].animation.finished = PinballGame.sprites[12].animation.finished;
                        PinballGame.sprites[12].animation.finished = savedFinished;
                    }
                    advance();
                } else if (sequence == 0 && frame != 0) {
                    int previousFrame = frame;
                    setSequence(1);
                    // Releasing part-way starts sequence 1 at the matching point from its end:
                    // with 6 frames and frame 2 reached, it resumes at frame 4, without that
                    // frame's offset.
                    frame = frameCounts[sequence] - previousFrame;
                    advance();
                } else if (sequence == 1) {
                    advance();
                }
                return;

            case 8:
                // The check comes before advancing, and advance does nothing once finished, so
                // group 8 stops on its last frame.
                if (frame == frameCounts[sequence] - 1) {
                    finished = true;
                }
                advance();
                return;
        }
    }
}
