/*
 * Models one object on the pinball table and holds shared fixed-point helpers. parseFixed turns
 * decimal strings into integers with a chosen number of fraction bits, and loadFixedTable fills a
 * quarter-wave table that sin and cos mirror over a full circle. The constructor sets position,
 * score value, velocity and blink settings by typeId and can load an Animation. update copies the
 * position into screen coordinates, runs the blink counters that toggle animation.finished, and
 * then lets the animation run its group logic. draw renders it on layer 0.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject {
    /**
     * Sine of 0 through 90 degrees with 24 fraction bits, indexed by degree; sin and cos read all
     * 91 entries.
     */
    public static int[] table = null;

    // Parses a decimal string into a fixed-point value with the given number of fraction bits.
    public static final int parseFixed(String s, int fractionBits) {
        // Characters other than digits, '.' and '-' are skipped. For "-2.7" with 7 fraction bits,
        // '-' sets negative and '2' gives value 2. The '.' makes each later digit multiply scale
        // by 10, so '7' gives value 27 and scale 10, and the result is -((27<<7)/10) = -345.
        long scale = 1L;
        long step = 1L;
        long value = 0L;
        // seenDigit turns true on any digit 1-9, '.' or '-', so leading zeros are skipped and a
        // later '-' no longer sets the sign.
        boolean seenDigit = false;
        boolean negative = false;
        for (int j = 0; j < s.length(); j++) {
            int k;
            if ((k = "0123456789.-".indexOf(s.charAt(j))) < 0) {
                continue;
            }
            if (k == 10) {
                step = 10L;
            }
            if (k == 11 && !seenDigit) {
                negative = true;
            }
            if (k > 0) {
                seenDigit = true;
            }
            if (seenDigit && k < 10) {
                scale *= step;
                value = value * 10L + k;
                // Stops once the scale passes 2^32, so at most ten fraction digits are used.
                if (scale > 0x100000000L) {
                    break;
                }
            }
        }

        // Division truncates toward zero before the sign is applied.
        value = (value << fractionBits) / scale;
        return !negative ? (int) value : -(int) value;
    }

    /**
     * Each entry is parsed with 24 fraction bits, so 1.0 becomes 16777216.
     */
    public static final void loadFixedTable(String[] entries) {
        table = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            table[i] = parseFixed(entries[i], 24);
        }

    }

    /**
     * Seven fraction bits, so 1.0 becomes 128; the constructor sets velocities in these units.
     */
    public final int parseFixedDefault(String s) {
        return parseFixed(s, 7);
    }

    // Sine of an angle in whole degrees, using the quarter-wave table.
    public static final long sin(int angle) {
        // Valid for 0 to 360 degrees; 200 falls in the third quadrant and returns -table[20].
        if (angle < 90) {
            return table[angle];
        }
        if (angle < 180) {
            return table[180 - angle];
        }
        if (angle < 270) {
            return -table[angle - 180];
        } else {
            return -table[360 - angle];
        }
    }

    // Cosine of an angle in whole degrees, using the quarter-wave table.
    public static final long cos(int angle) {
        // cos(200) returns -table[70], the sine of 70 degrees negated.
        if (angle < 90) {
            return table[90 - angle];
        }
        if (angle < 180) {
            return -table[angle - 90];
        }
        if (angle < 270) {
            return -table[270 - angle];
        } else {
            return table[angle - 270];
        }
    }

    public int posX = 0;
    public int posY = 0;
    public int velocity = 0;
    public int phase = 0;
    public int points = 0;
    public int param = 0;
    /**
     * type, phase and param change together through setState.
     */
    public int type = 0;
    /**
     * active enables the blink counters in update; oscillate makes them toggle forever instead of
     * counting down repeats.
     */
    public boolean active = false;
    public boolean oscillate = false;
    /**
     * counter delays the first toggle, counterReset counts updates between toggles and is reloaded
     * from counterInit, and repeats holds the toggles left when not oscillating.
     */
    public int counter = 0;
    public int counterReset = 0;
    public int repeats = 0;
    public int counterInit = 0;
    public boolean visible = true;
    public int vectors[][] = null;
    public byte tableMap[] = null;
    public byte rampMap[] = null;
    public int typeId = 0;
    public int partCount = 0;
    public boolean moving = false;
    public Animation animation = null;
    /**
     * Five (x, y) pairs, the origin and its four axis neighbours, copied into vectors by type 0.
     */
    public static final int probeOffsets[] = new int[]{0, 0, 0, 1, 1, 0, 0, -1, -1, 0};

    // The last two arguments are not used.
    public GameObject(int objectType, int group, byte spriteId, int x, int y, int reserved, int reserved2) {
        typeId = objectType;
        // A group of -1 skips the Animation; otherwise the given spriteId overrides the id read
        // from the file data.
        if (group != -1) {
            animation = new Animation();
            animation.loadFrom(group);
            animation.group = group;
            animation.setSequence(0);
            animation.finished = false;
            animation.spriteId = spriteId;
        }
        if (spriteId != -1) {
            PinballGame.loadImage(spriteId);
        }
        // Many cases fall through: 16-39 set flags and then share 10-29's hidden start and 500
        // points, and those share 19-21's position setup. Types 31 and 33 share 32's setup, and 38
        // shares that of 2 and 3.
        switch (typeId) {
            case 34:
            case 27:
                // setMode with a count of 1 turns oscillate off, and it is turned back on below,
                // so with delay 0 and interval 1 these objects toggle every second update.
                setMode(true, 0, 1, 1);
                oscillate = true;
                animation.finished = true;
                posX = x;
                posY = y;
                points = 100;
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                }
                break;

            case 33:
            case 31:
                animation.direction = 0;

            case 32:
                // The start delay is 33 - group, so group 30 waits 3 updates before its counters
                // start.
                setMode(true, 33 - group, 1, 99);
                animation.finished = true;
                posX = x;
                posY = y;
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                }
                break;

            case 30:
                posX = x;
                posY = y;
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                    setMode(true, 0, 1, 99);
                }
                break;

            case 16:
            case 18:
            case 35:
            case 36:
            case 37:
            case 39:
                animation.flags = 1;

            case 10:
            case 11:
            case 12:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
                animation.finished = true;
                points = 500;

            case 19:
            case 20:
            case 21:
                posX = x;
                posY = y;
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                }
                break;

            case 15:
            case 17:
                velocity = parseFixedDefault("-2.7");
                posX = x;
                posY = y;
                points = 1000;
                animation.finished = true;
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                }
                break;

            case 5:
            case 6:
            case 7:
                posX = x;
                posY = y;
                points = 100;
                velocity = parseFixedDefault("-2.9");
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    // Unlike other types, scrollY is not subtracted here; update recomputes
                    // animation.y with it anyway.
                    animation.y = posY;
                }
                break;

            case 8:
            case 9:
            case 13:
                posX = x;
                posY = y;
                points = 1000;
                velocity = parseFixedDefault("-1.3");
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                    animation.flags = 1;
                }
                break;

            case 38:
                // Makes sequence 2 of this animation loop regardless of the flag read from the
                // data.
                animation.loops[2] = true;

            case 2:
            case 3:
                velocity = parseFixedDefault("-1.3");
                posX = x;
                posY = y;
                if (group != -1) {
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                }
                break;

            case 1:
                posX = x;
                posY = y;
                velocity = parseFixedDefault("-1.3");
                // Type 1 loads two data resources and gets no animation position; draw and update
                // do nothing for it.
                tableMap = PinballGame.readResource("/b");
                rampMap = PinballGame.readResource("/br");
                break;

            case 0:
                partCount = 5;
                vectors = new int[2][partCount];
                posX = x;
                posY = y;
                // Type 0 starts with type 14, the value group 10 in Animation.update checks on
                // sprites[0].
                type = 14;

                for (int index = 0; index < partCount; index++) {
                    // vectors[0] gets the x of each pair and vectors[1] the y.
                    vectors[0][index] = probeOffsets[index << 1];
                    vectors[1][index] = probeOffsets[(index << 1) + 1];
                }

                if (group != -1) {
                    animation.flags = 1;
                    animation.x = posX + PinballGame.titleX;
                    animation.y = posY - PinballGame.scrollY;
                }
                break;
        }
    }

    /**
     * With any count but 99, active takes enabled and blinking ends after that many toggles.
     * startDelay becomes counter, and counterReset counts interval updates down before each
     * toggle.
     */
    public final void setMode(boolean enabled, int startDelay, int interval, int count) {
        // a count of 99 means blinking forever
        if (count != 99) {
            oscillate = false;
            active = enabled;
        } else {
            oscillate = true;
            active = true;
        }
        counter = startDelay;
        counterInit = interval;
        counterReset = counterInit;
        repeats = count;
        // Sets the frame directly, so no frame offset is added to the position.
        animation.frame = 0;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void draw(Graphics g) {
        // Type 1 and unlisted types such as 4, 9 and 14 draw nothing; type 0 keeps its direction,
        // while every other listed type is forced unmirrored.
        switch (typeId) {
            case 0:
                animation.draw(g, 0);
                return;

            case 17:
            case 31:
            case 33:
                animation.direction = 0;
                animation.draw(g, 0);
                return;

            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                animation.direction = 0;
                animation.draw(g, 0);
                return;

            case 1:
                return;
        }
    }

    public final void update() {
        switch (typeId) {
            case 0:
                // Type 0 picks sequence 1 inside two boxes, posX 7-16 with posY-3 in 41-91 or posX
                // 14-23 with posY-3 in 140-159, only while sprites[1] exists and both are visible.
                // setSequence runs on every such update, so frame and tick restart each time.
                if (visible && PinballGame.sprites[1] != null && PinballGame.sprites[1].visible) {
                    if ((posX > 6 && posX < 17 && posY - 3 > 40 && posY - 3 < 92) || (posX > 13 && posX < 24 && posY - 3 > 139 && posY - 3 < 160)) {
                        animation.setSequence(1);
                    } else {
                        animation.setSequence(0);
                    }
                }
                break;

            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                break;

            // Unlisted types, including 1, return without touching the animation.
            default:
                return;
        }
        // Screen position adds titleX and 12 and subtracts scrollY, recomputed on every update.
        animation.x = posX + PinballGame.titleX;
        animation.y = posY - PinballGame.scrollY + 12;
        if (active) {
            // Oscillating: after counter reaches 0, visibility flips every counterInit+1 updates.
            // With counter 2 and counterInit 1, the first flip comes on update 4 and the next on
            // update 6.
            if (oscillate) {
                if (counter <= 0) {
                    if (counterReset <= 0) {
                        animation.finished = !animation.finished;
                        counterReset = counterInit;
                    } else {
                        counterReset--;
                    }
                } else {
                    counter--;
                }
            } else if (counter > 0) {
                counter--;
            } else if (counterReset <= 0 && animation.frame == animation.frameCounts[animation.sequence] - 1) {
                repeats--;
                animation.frame = 0;
                animation.finished = !animation.finished;
                if (repeats <= 0) {
                    active = false;
                }
                counterReset = counterInit;
            } else {
                counterReset--;
            }
        }
        // Any offsets applied here last only until the next update overwrites x and y.
        animation.update();
    }

    /**
     * Replaces type, phase and param in one call.
     */
    public final void setState(int newType, int newPhase, int newParam) {
        type = newType;
        phase = newPhase;
        param = newParam;
    }
}
