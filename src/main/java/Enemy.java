/*
 * Drives one map object whose kind is state[0]: kinds that load the pickups, scientist, placesign,
 * terminal, generator, tuer, enemy_lichtschranke, mine and enemy_soldier sprites. loadState must
 * run first; it fills the 44-slot state array from packed level data, turns tile coordinates into
 * pixels, loads the sprite and links the object from screen.getHero() as actor. Each tick, update
 * runs the kind's logic while the object is active (state[27] is 1) or a countdown in state[31]
 * remains, then re-anchors the sprite at map position minus map offset; paint draws the result.
 * Soldiers chain setBehavior, which picks a move sequence, advanceFrame, which steps through it,
 * and applyMove, which sets frames, speed and step count.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Component {
    /**
     * Its base is set to the middle of its bottom row, so state[2] and state[3] give the object's
     * foot point in map pixels.
     */
    protected AnimatedSprite sprite;
    /**
     * Slots 0 to 26 come from level data in loadState; higher slots are runtime counters. Key
     * ones: 0 kind, 1 entry id, 2 and 3 map x and foot y, 9 facing (1 right, -1 left), 27 active
     * flag, 31 ticks update keeps running, 35 ticks left in the current move.
     */
    protected int[] state;
    /**
     * Frame lists indexed by the move code that applyMove receives; recountFrames sums their
     * lengths. Row 3 is rebuilt per soldier in loadState, and each instance holds its own copy of
     * this array.
     */
    private int[][] frames = {{2}, {2, 3, 4, 3}, {6, 6, 6, 7, 7, 7}, {0, 1}, {0}, {8, 9, 10}};
    /**
     * Image shown above a soldier while its alarm countdown state[40] runs; created by move 2.
     */
    private SpriteImage alarm;
    /**
     * Explosion of a mine or barrier; stepped while state[42] counts down and dropped when it
     * reaches 0.
     */
    private AnimatedSprite explosion;
    private AnimatedSprite actorSprite;
    private MissionScreen actor;
    // Only GameScreen's static members are reached through this field.
    private GameScreen screen;
    private int[] singleFrame;
    private int[] sequence;
    private int[] placeFrames;
    private int[] activeFrames;
    private int[] zeroFrame;
    private int[] altFrames;
    /**
     * Passed to screen.explode with every explosion.
     */
    private int[] explosionFrames = {0, 1, 2, 3, 4};
    private int[] idleFrames;

    public Enemy() {
        // Sequences for signs, terminals and the barrier, picked in loadState and update from
        // state[22].
        this.placeFrames = new int[]{1, 1, 1, 2, 2, 2};
        this.activeFrames = new int[]{2};
        this.altFrames = new int[]{1, 2};
        this.zeroFrame = new int[]{0};
        this.singleFrame = new int[]{1};
        this.idleFrames = new int[]{0, 1};
        this.state = new int[44];
    }

    /**
     * Loads a sprite and puts its base at getExtent() / 2 and getSpan() - 1, e.g. extent 24 and
     * span 32 give (12, 31), so setAnchor places the object's foot.
     */
    private void loadSprite(String spriteFile) {
        this.sprite = new AnimatedSprite(spriteFile);

        this.sprite.setBase(
                this.sprite.getExtent() / 2,
                this.sprite.getSpan() - 1
        );
    }

    /**
     * Releases the sprites, state array, actor link and alarm image; update, paint and loadState
     * all read state, so none of them may run afterwards.
     */
    public void hide() {
        this.actorSprite = null;
        this.explosion = null;
        this.sprite = null;
        this.state = null;
        this.actor = null;
        this.alarm = null;
    }

    /**
     * Returns 0 for every kind.
     */
    @Override
    public int getNextState() {
        return 0;
    }

    /**
     * Moves to the next entry of the current move sequence, wrapping at its end, and applies it;
     * applyMove resets the tick count state[35] that update then spends. For behaviors 100 and up
     * the index is kept in state[11] so setBehavior can resume there.
     */
    private void advanceFrame() {
        this.state[29]++;
        this.state[29] %= this.sequence.length;

        if (this.state[12] >= 100) {
            this.state[11] = this.state[29];
        }

        this.applyMove(this.sequence[this.state[29]]);
    }

    public AnimatedSprite getSprite() {
        return this.sprite;
    }

    /**
     * Counts state[23] down by damage and acts once, when it drops below 1 while the object is
     * still active; clearing state[27] stops any repeat. A mine starts at 1, so its first call
     * with a damage of at least 1 fires.
     */
    @Override
    public void takeHit(int damage, int hitY) {
        this.state[23] -= damage;

        if (this.state[23] >= 1 || this.state[27] != 1) {
            return;
        }

        // Mine: hides, leaves the screen's entries and starts its explosion at its screen
        // position.
        if (this.state[0] == 23) {
            this.sprite.setHidden(true);
            this.screen.removeEntry(this.state[1]);
            this.state[27] = 0;
            this.explosion = new AnimatedSprite("/" + "explosion" + ".spr");
            this.explosion.setBase(
                    this.explosion.getExtent() / 2,
                    this.explosion.getSpan() - 1
            );
            this.screen.explode(
                    this.explosion,
                    this.explosionFrames,
                    this.state[2] - this.screen.getMapOffsetX(),
                    this.state[3] - this.screen.getMapOffsetY(),
                    2,
                    100,
                    100,
                    -1
            );
            // Both counters hold the explosion length. state[42] drives the explosion frames, and
            // state[31] keeps update running for this mine after state[27] is cleared.
            this.state[42] = this.state[31] = this.explosion.getSequence().length;
            return;
        }

        // Soldier: switches to behavior 107, whose move 5 walks away, and counts its frames into
        // state[31] (3 for frames[5]) so update keeps animating after state[27] is cleared;
        // state[40] = -1 cancels a pending alarm and its dots.
        if (this.state[0] == 24 || this.state[0] == 25) {
            this.setBehavior(107);
            this.recountFrames();

            this.state[40] = -1;
            this.state[27] = 0;
        }

        if (this.state[0] == 24 ||
                this.state[0] == 25) {
            this.actor.addScore(2, 1);
        }

        // Reached by soldiers and by any other kind whose state[23] falls below 1 while active;
        // those other kinds stay active, since here only mines and soldiers clear state[27].
        this.screen.removeEntry(this.state[1]);
    }

    @Override
    public void paint(Graphics graphics) {
        // An inactive scientist draws nothing; other inactive kinds still paint their sprite.
        if (this.state[0] == 10 &&
                this.state[27] == 0) {
            return;
        }

        this.sprite.paint(graphics);

        if (this.explosion != null) {
            this.explosion.paint(graphics);
        }

        // Markers show only for a soldier with alarm bit 0 of state[39] set, its countdown
        // state[40] running and its sprite visible.
        if ((this.state[39] & 1) != 0 && this.state[40] > -1 && !this.sprite.isHidden()) {
            if (this.alarm != null) {
                // Centres the image on top of the enemy's sprite.
                this.alarm.drawImageAt(
                        graphics,
                        this.state[2] - this.screen.getMapOffsetX(),
                        this.state[3] - this.sprite.getSpan() - this.screen.getMapOffsetY(),
                        Graphics.HCENTER | Graphics.BOTTOM
                );
            }

            // Dots sit 3 pixels above the sprite top; x is one left of the foot so the middle
            // 2-pixel dot straddles it.
            int x = this.state[2] - this.screen.getMapOffsetX() - 1;
            int y = this.state[3] - this.sprite.getSpan() - 3 - this.screen.getMapOffsetY();

            graphics.setColor(0xff0000);

            // state[40] starts at 48 in move 2, so the left dot appears at 42, the middle at 28
            // and the right at 14, one every 14 ticks, until the spawn at 0.
            if (this.state[40] <= 42) {
                graphics.fillRect(x - 5, y, 2, 2);
            }

            if (this.state[40] <= 28) {
                graphics.fillRect(x, y, 2, 2);
            }

            if (this.state[40] <= 14) {
                graphics.fillRect(x + 5, y, 2, 2);
            }
        }
    }

    /**
     * Turns the soldier toward actor.state[6] and does nothing if it already faces that way. While
     * walking (state[32] is 1) the step sign is reversed and state[36] becomes the steps to the
     * patrol bound now ahead, rounded up; e.g. 50 pixels at a step of 2 give (50 + 2 - 1) / 2 =
     * 25.
     */
    private void updateFacing() {
        if (this.state[2] <= this.actor.state[6] &&
                this.state[9] != 1) {
            this.state[9] = 1;

            if (this.state[32] == 1) {
                int remaining = this.state[6] - this.state[2];

                // This branch negates before dividing and the other divides before negating, so
                // with the step's sign matching the old facing both divide by the positive step; a
                // standing soldier (step 0) skips the division.
                if (this.state[34] != 0) {
                    this.state[34] = -this.state[34];
                    this.state[36] = (remaining + this.state[34] - 1) / this.state[34];
                }
            }
            return;
        }

        if (this.state[2] > this.actor.state[6] && this.state[9] != -1) {
            this.state[9] = -1;

            if (this.state[32] == 1) {
                int remaining = this.state[2] - this.state[5];

                if (this.state[34] != 0) {
                    this.state[36] = (remaining + this.state[34] - 1) / this.state[34];
                    this.state[34] = -this.state[34];
                }
            }
        }
    }

    /**
     * Sets runtime slots to their defaults before loadState fills slots 0 to 26: active, no hit
     * points, no countdowns, no alarm, no explosion and no behavior in state[12] unless data
     * supplies one.
     */
    private void reset() {
        this.alarm = null;
        this.explosion = null;
        this.state[27] = 1;
        this.state[39] = this.state[23] = this.state[31] = 0;
        this.state[42] = -1;
        this.state[41] = -1;
        this.state[40] = -1;
        this.state[12] = -1;
        this.state[28] = -1;
        this.state[32] = -1;
        this.state[43] = 0;
        this.state[38] = 0;
        this.state[30] = 0;
    }

    /**
     * Decides whether a soldier fires: seeing the actor along a traced line, or touching it, sets
     * behavior 3.
     */
    private void checkTrigger(int unused) {
        // Pixels from the enemy to the screen edge it faces. Without noise this is capped at
        // the sight range state[33], which is 104 for kinds 24 and 25.
        int distance = this.state[9] == 1
                ? this.screen.getMapOffsetX() + 176 - this.state[2]
                : this.state[2] - this.screen.getMapOffsetX();

        if (!this.screen.noise) {
            distance = this.state[33] > distance ? distance : this.state[33];
        }

        int[] hit = null;

        // Sight is checked only while the actor's sprite is visible and no sequence is running
        // (state[31] is 0), so a burst plays out before the next check.
        if (!this.actorSprite.isHidden() && this.state[31] == 0) {
            // On screen means x strictly inside the 176-pixel width and the sprite between the top
            // and the 204-pixel height. Traces run at 32 pixels above the foot and at half of
            // actorSprite.distanceToEdge(0) above it, the second only when the first does not give
            // 1 in hit[0].
            if (this.state[2] > this.screen.getMapOffsetX() && this.state[2] < this.screen.getMapOffsetX() + 176 && this.state[3] - this.sprite.getSpan() > this.screen.getMapOffsetY() &&
                    this.state[3] < this.screen.getMapOffsetY() + 204 &&
                    ((hit = this.screen.traceShot(0, this.state[9], this.state[2], distance, this.state[3] - 32, 6, this.sprite, true)) != null &&
                            hit[0] == 1 ||
                            (hit = this.screen.traceShot(0, this.state[9], this.state[2], distance, this.state[3] - this.actorSprite.distanceToEdge(0) / 2, 6, this.sprite, true)) != null &&
                                    hit[0] == 1)) {
                this.setBehavior(3);
                this.recountFrames();
                return;
            }
        }

        // Touch needs no sight but does need state[27] to be 1.
        if (this.sprite.overlapsSprite(this.actorSprite) &&
                this.state[2] > this.screen.getMapOffsetX() && this.state[2] < this.screen.getMapOffsetX() + 176 &&
                this.state[3] > this.screen.getMapOffsetY() &&
                this.state[3] < this.screen.getMapOffsetY() + 204 &&
                this.state[27] == 1) {
            int behavior = 3;

            // Behavior -1 drops the reaction when actor.state[0] is 6 and the enemy's foot is
            // above actor.state[7].
            if (this.actor.state[0] == 6 &&
                    this.state[3] < this.actor.state[7]) {
                behavior = -1;
            }

            if (behavior != -1) {
                // state[21] = 1 shortens move 3: applyMove sees state[21] differ from state[26],
                // runs state[21] + 1 = 2 ticks, then restores state[21].
                this.state[21] = 1;
                this.setBehavior(behavior);
                this.recountFrames();
                this.updateFacing();
            }
        }
    }

    /**
     * Sets state[31] to the ticks the sequence lasts, the sum of frames[move].length over its
     * moves; e.g. {2} gives 6, and with 3 lives {3} gives 4.
     */
    private void recountFrames() {
        this.state[31] = 0;

        for (int i = 0; i < this.sequence.length; i++) {
            int frameIndex = this.sequence[i];
            this.state[31] += this.frames[frameIndex].length;
        }
    }

    /**
     * Picks the move sequence for a behavior code and records the code in state[12]. Each sequence
     * has one move, so state[29] = length - 1 = 0 lets advanceFrame's increment wrap back to it,
     * and clearing state[35] makes the next update call advanceFrame at once. Other codes keep the
     * old sequence but still set state[12].
     */
    private void setBehavior(int behavior) {
        switch (behavior) {
            case 3:
            case 4:
                this.sequence = new int[]{behavior};

                // An interrupted walk (state[30] is 0) saves its remaining steps in state[36], and
                // state[30] = 1 tells moves 0 and 1 to resume them later; repeating the same
                // behavior keeps the running count.
                if (this.state[30] == 0) {
                    this.state[36] = this.state[35];
                    this.state[35] = 0;
                    this.state[29] = this.sequence.length - 1;
                    this.state[30] = 1;
                } else if (this.state[12] != behavior) {
                    this.state[35] = 0;
                }
                break;

            case 5:
                this.sequence = new int[]{5};
                this.state[35] = 0;
                this.state[29] = this.sequence.length - 1;
                this.state[30] = 1;
                break;

            case 100:
                this.sequence = new int[]{1};
                this.state[35] = 0;
                // Resumes at the index saved in state[11], set one before it so the increment
                // lands there; 0 or less falls back to the last index.
                this.state[29] = this.state[11] - 1 < 0 ? this.sequence.length - 1 : this.state[11] - 1;
                break;

            case 101:
                this.sequence = new int[]{0};
                this.state[35] = 0;
                this.state[29] = this.state[11] - 1 < 0 ? this.sequence.length - 1 : this.state[11] - 1;
                break;

            case 105:
                this.sequence = new int[]{0};
                this.state[35] = 0;
                this.state[29] = this.state[11] - 1 < 0 ? this.sequence.length - 1 : this.state[11] - 1;
                break;

            // Alarm behavior; its move 2 starts the countdown in state[40].
            case 106:
                this.sequence = new int[]{2};

                if (this.state[30] == 0) {
                    this.state[36] = this.state[35];
                    this.state[35] = 0;
                    this.state[29] = this.sequence.length - 1;
                    this.state[30] = 1;
                } else if (this.state[12] != behavior) {
                    this.state[35] = 0;
                }
                break;

            case 107:
                this.sequence = new int[]{5};
                this.state[35] = 0;
                this.state[29] = this.sequence.length - 1;
                this.state[30] = 1;
                break;
        }

        this.state[12] = behavior;
    }

    @Override
    public void loadState(int[] data) {
        // reset comes first, since the loop fills only slots whose mask bits are set and the rest
        // must hold defaults.
        this.reset();

        int idx = 0;

        // Only the fields whose bit is set in the kind's mask are present in the data
        for (int bit = 0; bit < 27; bit++) {
            // data[0] selects the kind's mask, so its bit 0 must be set for state[0] to be filled;
            // values are read in slot order, e.g. mask bits 0 to 3 take data[0..3] into
            // state[0..3].
            if ((this.screen.fieldMasks[data[0]] & (1L << bit)) != 0L) {
                this.state[bit] = data[idx++];
            }
        }

        // Tile column to the pixel at its centre: 3 gives (3 * 2 + 1) * 24 / 2 = 84; soldiers
        // convert x below with an offset instead.
        if (this.state[0] != 24 &&
                this.state[0] != 25) {
            this.state[2] = (this.state[2] * 2 + 1) * 24 / 2;
        }

        // Tile row to a foot pixel: row 5 gives 119, the pixel row just above the tile's top.
        this.state[3] = this.state[3] * 24 - 1;

        switch (this.state[0]) {
            case 6:
                this.loadSprite("/pickups" + ".spr");
                this.sprite.setFrame(1);
                break;

            case 9:
                this.loadSprite("/pickups" + ".spr");
                this.sprite.setFrame(0);
                break;

            case 10:
                this.loadSprite("/scientist" + ".spr");
                break;

            case 11:
                // Shifted by per-object pixel offsets in slots 4 and 13.
                this.state[2] += this.state[4];
                this.state[3] += this.state[13];
                this.loadSprite("/placesign" + ".spr");
                // state[22] from data picks the starting look; update changes it later.
                this.sprite.setSequence(this.state[22] == 1 ? this.placeFrames : this.zeroFrame);
                break;

            case 14:
                this.loadSprite("/generator" + ".spr");
                this.sprite.setFrame(this.state[22] == 1 ? 1 : 0);
                break;

            case 13:
                this.loadSprite("/terminal" + ".spr");
                this.sprite.setSequence(this.state[22] == 1 ? this.activeFrames : this.idleFrames);
                break;

            case 15:
                this.loadSprite("/tuer" + ".spr");
                this.sprite.setFrame(this.state[22] == 1 ? 1 : 0);
                this.state[2] += this.state[4];
                this.state[3] += this.state[13];
                break;

            case 21:
                this.loadSprite("/enemy_lichtschranke" + ".spr");
                this.state[2] += this.state[4];
                this.state[3] += this.state[13];
                this.sprite.setSequence(this.state[22] == 1 ? this.zeroFrame : this.altFrames);
                break;

            case 23:
                this.loadSprite("/mine" + ".spr");
                this.state[23] = 1;
                break;

            case 24:
            case 25:
                // An x offset in state[4] up to 24 is added to the tile's left pixel; above 24 the
                // tile centre is used. E.g. tile 3 with offset 10 gives 82.
                this.state[2] = this.state[4] > 24
                        ? (this.state[2] * 2 + 1) * 24 / 2
                        : this.state[2] * 24 + this.state[4];

                // Walk speed is 2 pixels per tick; state[7] is the current velocity and state[34]
                // the patrol step, both signed by facing.
                this.state[7] = 2;
                int speed = 2;

                // Facing codes 4 and 5 from data become 1 and -1.
                switch (this.state[9]) {
                    case 4:
                        this.state[9] = 1;
                        break;
                    case 5:
                        this.state[9] = -1;
                        break;
                }

                this.state[7] = this.state[34] = this.state[9] == 1 ? this.state[7] : -this.state[7];
                this.state[33] = 104;
                // state[21] and state[26] both take screen.maxLives; state[26] is what state[21]
                // is restored to after a shortened burst.
                this.state[21] = this.state[26] = this.screen.maxLives;
                this.state[23] = this.screen.soldierHealth;

                // Rebuilds row 3 with state[21] + 1 entries, the saved frame at index 1 and
                // frames[4][0] elsewhere; with maxLives 3 this gives {0, 1, 0, 0}. Frame 1 is the
                // one update fires on.
                int savedFrame = this.frames[3][1];

                this.frames[3] = new int[this.state[21] + 1];

                for (int i = 0; i < this.frames[3].length; i++) {
                    this.frames[3][i] = i == 1 ? savedFrame : this.frames[4][0];
                }

                // Patrol bounds state[5] (left) and state[6] (right) become tile-centre pixels.
                this.state[5] = (this.state[5] * 2 + 1) * 24 / 2;
                this.state[6] = (this.state[6] * 2 + 1) * 24 / 2;

                // Steps are rounded up: facing right at x 84 toward bound 156 gives dx 72 and (72
                // + 1) / 2 = 36 steps; bounds 36 and 156 give 60 steps per full leg.
                int dx = this.state[9] == 1
                        ? this.state[6] - this.state[2]
                        : this.state[2] - this.state[5];

                int distance = this.state[6] - this.state[5];

                if (distance != 0) {
                    this.state[35] = this.state[36] = (dx + speed - 1) / speed;
                    this.state[37] = (distance + speed - 1) / speed;
                } else {
                    // Equal bounds mean standing still: step counts come from state[8], speed is 0
                    // and state[38] records it.
                    this.state[35] = this.state[36] = this.state[37] = this.state[8];
                    this.state[34] = this.state[7] = 0;
                    this.state[38] = 1;
                }

                this.loadSprite("/enemy_soldier" + ".spr");
                // state[12] from data is the starting behavior; codes 100 and up mark the walk as
                // interrupted (state[30] = 1), so the first walk move resumes state[36].
                this.setBehavior(this.state[12]);

                if (this.state[12] >= 100) {
                    this.state[30] = 1;
                }

                // A soldier saved mid-alarm resumes it: 6 frames of move 2 plus 42 give 48 ticks
                // in state[31], matching the 42 + 6 countdown move 2 puts in state[40].
                if (this.state[12] == 106) {
                    this.recountFrames();
                    this.state[31] += 42;
                    this.state[39] |= 1;
                }
                break;

            default:
                break;
        }

        // Only loadState sets actor and actorSprite, so update and takeHit depend on it
        // having run first.
        this.actor = (MissionScreen) this.screen.getHero();
        this.actorSprite = this.actor.mainSprite;
    }

    /**
     * Starts one move: sets the sprite's frames and its state (0 when facing right, 4 otherwise),
     * the ticks in state[35] that update spends, and the current move in state[28].
     */
    private void applyMove(int move) {
        switch (move) {
            case 0:
                // Unless the default behavior is 105, a fresh stop turns around and loads the full
                // patrol count, while an interrupted one resumes state[36] and clears state[30].
                if (this.state[10] != 105) {
                    if (this.state[30] == 0) {
                        this.state[9] = this.state[9] == 1 ? -1 : 1;
                        this.state[35] = this.state[37];
                    } else {
                        this.state[35] = this.state[36];
                        this.state[9] = this.state[9] == 1 ? 1 : -1;
                        this.state[30] = 0;
                    }
                }

                this.sprite.setSequence(this.frames[0]);
                this.sprite.setState(this.state[9] == 1 ? 0 : 4);
                this.state[32] = 0;
                this.state[28] = 0;
                break;

            // Move 1 walks: a fresh leg reverses step and facing and takes state[37] steps; an
            // interrupted one restores the saved count and the velocity from state[34].
            case 1:
                if (this.state[30] == 0) {
                    this.state[7] = this.state[34] = -this.state[34];
                    this.state[9] = this.state[9] == 1 ? -1 : 1;
                    this.state[35] = this.state[37];
                } else {
                    this.state[35] = this.state[36];
                    this.state[7] = this.state[34];
                    this.state[9] = this.state[9] == 1 ? 1 : -1;
                    this.state[30] = 0;
                }

                this.sprite.setSequence(this.frames[1]);
                this.sprite.setState(this.state[9] == 1 ? 0 : 4);
                this.state[32] = 1;
                this.state[28] = 1;
                break;

            // Move 2 raises the alarm: stands still for 42 + 6 = 48 ticks, the same value seeding
            // the countdown state[40] that update and paint read, and creates the alarm image
            // above the sprite.
            case 2:
                this.state[7] = 0;
                this.sprite.setSequence(this.frames[2]);
                this.sprite.setState(this.state[9] == 1 ? 0 : 4);
                this.state[35] = this.state[40] = 42 + this.frames[2].length;
                this.state[28] = 2;
                this.alarm = new SpriteImage(
                        "/" + "enemy_alarm" + ".png",
                        this.state[2] - this.screen.getMapOffsetX(),
                        this.state[3] - this.sprite.getSpan() - this.screen.getMapOffsetY()
                );
                this.state[28] = move;
                break;

            // Move 3 fires in place for frames[3].length ticks, or for state[21] + 1 ticks after a
            // touch.
            case 3:
                this.state[7] = 0;
                this.sprite.setSequence(this.frames[move]);
                this.sprite.setState(this.state[9] == 1 ? 0 : 4);
                this.state[35] = this.frames[move].length;

                if (this.state[21] != this.state[26]) {
                    this.state[35] = this.state[31] = this.state[21] + 1;
                    this.state[21] = this.state[26];
                }

                this.state[28] = move;
                break;

            case 5:
                // Stands still if actor.state[0] is 15, else walks 2 pixels per tick away from
                // actor.state[6], leftward when at or left of it.
                this.state[7] = this.actor.state[0] == 15 ? 0 : this.state[2] <= this.actor.state[6] ? -2 : 2;
                this.sprite.setSequence(this.frames[5]);
                this.sprite.setState(this.state[9] == 1 ? 0 : 4);
                this.state[35] = this.frames[5].length;
                this.state[28] = move;
                break;
        }
    }

    @Override
    public void update(int pressed, int held) {
        // An inactive object keeps running here while state[31] is positive, so explosions and
        // death moves finish.
        if (this.state[27] == 1 || this.state[31] > 0) {
            int weaponType = -1;

            switch (this.state[0]) {
                case 6:
                    // A pickup is taken only when useItem returns 1; otherwise it stays and is
                    // offered again on the next overlapping tick.
                    if (this.sprite.overlapsSprite(this.actorSprite) &&
                            this.actor.useItem(6, 10) == 1) {
                        this.sprite.setHidden(true);
                        this.screen.removeEntry(this.state[1]);
                        this.state[27] = 0;
                    }

                    // Re-anchoring every tick keeps the sprite at its map position while the map
                    // scrolls.
                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );
                    break;

                case 9:
                    if (this.sprite.overlapsSprite(this.actorSprite) &&
                            this.actor.useItem(9, 2) == 1) {
                        this.sprite.setHidden(true);
                        this.screen.removeEntry(this.state[1]);
                        this.state[27] = 0;
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );
                    break;

                case 21: {
                    int cell = -1;

                    // Mirrors column 6 of this entry into state[22]: 1 shows zeroFrame, 0 the
                    // two-frame altFrames. The state[22] test avoids restarting the sequence on
                    // every tick.
                    if ((cell = this.screen.getCellValue(this.state[1], 6)) == 1 && this.state[22] != cell) {
                        this.state[22] = 1;
                        this.sprite.setSequence(this.zeroFrame);
                    } else if ((cell = this.screen.getCellValue(this.state[1], 6)) == 0 && this.state[22] != cell) {
                        this.state[22] = 0;
                        this.sprite.setSequence(this.altFrames);
                    }

                    // Touch while active and state[22] is 0 sets it off once: explosion, inactive,
                    // column 6 written as 1 so the next poll sets state[22] to 1, and noise for 50
                    // ticks.
                    if (this.sprite.overlapsSprite(this.actorSprite) && this.state[27] == 1 && this.state[22] == 0) {
                        this.explosion = new AnimatedSprite("/" + "explosion" + ".spr");
                        this.explosion.setBase(
                                this.explosion.getExtent() / 2,
                                this.explosion.getSpan() - 1
                        );
                        this.explosion.setAnchor(
                                this.state[2] - this.screen.getMapOffsetX(),
                                this.state[3] - this.screen.getMapOffsetY()
                        );
                        this.screen.explode(
                                this.explosion,
                                this.explosionFrames,
                                this.state[2] - this.screen.getMapOffsetX(),
                                this.state[3] - this.screen.getMapOffsetY(),
                                2,
                                100,
                                100,
                                -1
                        );
                        this.state[42] = this.state[31] = this.explosion.getSequence().length;
                        this.state[27] = 0;
                        this.screen.setCellValue(
                                this.screen.mapCellX,
                                this.screen.mapCellY,
                                this.state[1],
                                6,
                                1
                        );
                        this.sprite.setSequence(new int[]{0});
                        // Setting noise lifts the sight cap in checkTrigger and makes every
                        // active kind-25 enemy raise the alarm.
                        this.screen.noise = true;
                        this.screen.noiseTimer = 50;
                    }

                    // Post-decrement: with a length of n the explosion advances on n ticks, and
                    // state[42] reaches 0 on the last, where it is dropped.
                    if (this.state[42]-- > 0) {
                        this.explosion.nextFrame();
                        this.explosion.setAnchor(
                                this.state[2] - this.screen.getMapOffsetX(),
                                this.state[3] - this.screen.getMapOffsetY()
                        );
                    }

                    if (this.state[42] == 0) {
                        this.explosion = null;
                        this.state[42] = -1;
                    }

                    this.sprite.nextFrame();
                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );

                    // Keeps update running until the explosion length has passed.
                    if (this.state[31] > 0) {
                        this.state[31]--;
                    }
                    break;
                }

                case 10:
                    // Overlap sets actor.state[1] to 3 and state[43] records that; leaving resets
                    // actor.state[1] to -1 only when state[43] is set.
                    if (this.sprite.overlapsSprite(this.actorSprite)) {
                        this.actor.state[1] = 3;
                        this.state[43] = 1;

                        // actor.state[5] of 6 completes the interaction: actor.state[16] counts it
                        // and the object is removed.
                        if (this.actor.state[5] == 6) {
                            this.actor.state[16]++;
                            this.actor.state[1] = -1;
                            this.screen.removeEntry(this.state[1]);
                            this.state[27] = 0;
                        }
                    } else if (this.state[43] == 1) {
                        this.actor.state[1] = -1;
                        this.state[43] = 0;
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );
                    break;

                case 11:
                    if (this.sprite.overlapsSprite(this.actorSprite)) {
                        // Only an unused sign (state[22] is 0) reacts; use records 1 in column 6
                        // of its entry and switches to placeFrames.
                        if (this.state[22] == 0) {
                            this.actor.state[1] = 2;
                            this.state[43] = 1;

                            if (this.actor.state[5] == 6) {
                                this.actor.state[16]++;
                                this.state[22] = 1;
                                this.screen.setCellValue(
                                        this.screen.mapCellX,
                                        this.screen.mapCellY,
                                        this.state[1],
                                        6,
                                        1
                                );
                                this.sprite.setSequence(this.placeFrames);
                                this.actor.state[1] = -1;
                            }
                        }
                    } else if (this.state[43] == 1) {
                        this.actor.state[1] = -1;
                        this.state[43] = 0;
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );
                    this.sprite.nextFrame();
                    break;

                case 13:
                case 14:
                    if (this.sprite.overlapsSprite(this.actorSprite)) {
                        if (this.state[22] == 0) {
                            this.actor.state[1] = 1;
                            this.state[43] = 1;

                            if (this.actor.state[5] == 6) {
                                this.state[22] = 1;
                                // Column 8 of its own entry records the use; column 6 of entry
                                // state[16] at map cell (state[14], state[15]) is the column kinds
                                // 15 and 21 poll, so a terminal or generator switches that object.
                                this.screen.setCellValue(
                                        this.screen.mapCellX,
                                        this.screen.mapCellY,
                                        this.state[1],
                                        8,
                                        this.state[22]
                                );
                                this.screen.setCellValue(
                                        this.state[14],
                                        this.state[15],
                                        this.state[16],
                                        6,
                                        this.state[22]
                                );

                                if (this.state[0] == 13) {
                                    this.sprite.setSequence(this.activeFrames);
                                } else {
                                    this.sprite.setSequence(this.singleFrame);
                                }

                                this.actor.state[1] = -1;
                            }
                        }
                    } else if (this.state[43] == 1) {
                        this.actor.state[1] = -1;
                        this.state[43] = 0;
                    }

                    if (this.state[0] == 13) {
                        this.sprite.nextFrame();
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );
                    break;

                case 15: {
                    int state = -1;

                    // Shows frame 1 while column 6 of its entry is 1 and frame 0 while it is 0,
                    // changing only on a new value.
                    if ((state = this.screen.getCellValue(this.state[1], 6)) == 1 && this.state[22] != state) {
                        this.state[22] = 1;
                        this.sprite.setFrame(1);
                    } else if ((state = this.screen.getCellValue(this.state[1], 6)) == 0 && this.state[22] != state) {
                        this.state[22] = 0;
                        this.sprite.setFrame(0);
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );
                    break;
                }

                case 23:
                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );

                    // Touch sets the mine off: explosion, noise for 50 ticks and hidden sprite.
                    if (this.sprite.overlapsSprite(this.actorSprite)) {
                        this.explosion = new AnimatedSprite("/" + "explosion" + ".spr");
                        this.explosion.setBase(
                                this.explosion.getExtent() / 2,
                                this.explosion.getSpan() - 1
                        );
                        this.screen.explode(
                                this.explosion,
                                this.explosionFrames,
                                this.state[2] - this.screen.getMapOffsetX(),
                                this.state[3] - this.screen.getMapOffsetY(),
                                2,
                                100,
                                100,
                                -1
                        );
                        this.state[42] = this.state[31] = this.explosion.getSequence().length;
                        this.screen.noise = true;
                        this.screen.noiseTimer = 50;
                        this.sprite.setHidden(true);
                        this.state[27] = 0;
                    }

                    if (this.state[42]-- > 0) {
                        this.explosion.nextFrame();
                        this.explosion.setAnchor(
                                this.state[2] - this.screen.getMapOffsetX(),
                                this.state[3] - this.screen.getMapOffsetY()
                        );
                    }

                    if (this.state[42] == 0) {
                        this.explosion = null;
                        this.state[42] = -1;
                        this.state[27] = 0;
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );

                    if (this.state[31] > 0) {
                        this.state[31]--;
                    }
                    break;

                case 24:
                    // While state[41] is positive the soldier stays hidden and only counts it
                    // down.
                    if (this.state[41] > 0) {
                        this.sprite.setHidden(true);
                        this.state[41]--;
                        break;
                    }

                    this.sprite.setHidden(false);

                    // Bit 1 of state[39] marks a soldier parked as kind 24 for lack of spawn
                    // budget; once budget returns it becomes kind 25 again, able to raise the
                    // alarm.
                    if ((this.state[39] & 2) == 2 &&
                            this.screen.spawnBudget > 0) {
                        this.state[0] = 25;
                        this.state[39] &= ~2;
                        this.sprite.setAnchor(
                                this.state[2] - this.screen.getMapOffsetX(),
                                this.state[3] - this.screen.getMapOffsetY()
                        );
                        break;
                    }

                    // Spends the move's ticks, moving x by state[7]; when they run out
                    // advanceFrame starts the next move.
                    if (this.state[35] > 0) {
                        this.state[2] += this.state[7];
                        this.sprite.nextFrame();
                        this.state[35]--;
                    } else {
                        this.advanceFrame();
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );

                    this.checkTrigger(weaponType);

                    // Frame 1 appears only in row 3 of frames: it makes noise and traces a shot to
                    // the screen edge faced, with no sight cap, at the same two heights as
                    // checkTrigger.
                    if (this.sprite.getCurrentFrame() == 1) {
                        this.screen.noise = true;
                        this.screen.noiseTimer = 50;

                        int shootRange = this.state[9] == 1
                                ? this.screen.getMapOffsetX() + 176 - this.state[2]
                                : this.state[2] - this.screen.getMapOffsetX();

                        int[] shootHit = this.screen.traceShot(
                                0,
                                this.state[9],
                                this.state[2],
                                shootRange,
                                this.state[3] - 32,
                                6,
                                this.sprite,
                                true
                        );

                        // The lower trace runs when the first gives null or 0 in shootHit[0].
                        if (shootHit == null || shootHit != null && shootHit[0] == 0) {
                            shootHit = this.screen.traceShot(
                                    0,
                                    this.state[9],
                                    this.state[2],
                                    shootRange,
                                    this.state[3] - this.actorSprite.distanceToEdge(0) / 2,
                                    6,
                                    this.sprite,
                                    true
                            );
                        }

                        if (shootHit != null && shootHit[0] == 1) {
                            // On a hit, actor.hurt gets 5 and the y from shootHit[2] in screen
                            // space.
                            this.actor.hurt(5, 0, shootHit[2] - this.screen.getMapOffsetY());
                        }
                    }

                    // Once the current sequence has run out, falls back to the default behavior in
                    // state[10].
                    if (this.state[31] == 0 &&
                            this.state[12] != this.state[10]) {
                        this.setBehavior(this.state[10]);
                    }

                    if (this.state[31] > 0) {
                        this.state[31]--;
                    }
                    break;

                case 25: {
                    // Without spawn budget a soldier not mid-alarm (behavior 106) parks as kind
                    // 24, bit 1 noting it.
                    if ((this.state[39] & 2) == 0 &&
                            this.screen.spawnBudget < 1 &&
                            this.state[12] != 106) {
                        this.state[39] |= 2;
                        this.state[0] = 24;
                        this.sprite.setAnchor(
                                this.state[2] - this.screen.getMapOffsetX(),
                                this.state[3] - this.screen.getMapOffsetY()
                        );
                        break;
                    }

                    if (this.state[35] > 0) {
                        this.state[2] += this.state[7];
                        this.sprite.nextFrame();
                        this.state[35]--;
                    } else {
                        this.advanceFrame();
                    }

                    this.sprite.setAnchor(
                            this.state[2] - this.screen.getMapOffsetX(),
                            this.state[3] - this.screen.getMapOffsetY()
                    );

                    int distance = this.state[9] == 1
                            ? this.screen.getMapOffsetX() + 176 - this.state[2]
                            : this.state[2] - this.screen.getMapOffsetX();

                    if (!this.screen.noise) {
                        distance = this.state[33] > distance ? distance : this.state[33];
                    }

                    int[] hit = null;

                    // Raises the alarm on sight, on touch, or on any noise while active. It
                    // does so only once per enemy (bit 0 of state[39]) and only while spawn budget
                    // remains. Sight and touch are ignored when actor.state[0] is 6 and the
                    // enemy's foot is above actor.state[7].
                    if ((this.state[2] > this.screen.getMapOffsetX() &&
                            this.state[2] < this.screen.getMapOffsetX() + 176 &&
                            this.state[3] - this.sprite.getSpan() > this.screen.getMapOffsetY() &&
                            this.state[3] < this.screen.getMapOffsetY() + 204 &&
                            !this.actorSprite.isHidden() && this.state[31] == 0 &&
                            ((hit = this.screen.traceShot(0, this.state[9], this.state[2], distance, this.state[3] - 32, 6, this.sprite, true)) != null &&
                                    hit[0] == 1 ||
                                    (hit = this.screen.traceShot(0, this.state[9], this.state[2], distance, this.state[3] - this.actorSprite.distanceToEdge(0) / 2, 6, this.sprite, true)) != null &&
                                            hit[0] == 1 ||
                                    this.sprite.overlapsSprite(this.actorSprite))
                            && (this.actor.state[0] != 6 ||
                            this.state[3] >= this.actor.state[7]) ||
                            this.screen.noise && this.state[27] == 1) &&
                            (this.state[39] & 1) == 0 &&
                            this.screen.spawnBudget > 0) {
                        // Starts the alarm; state[31] of 6 + 42 = 48 keeps behavior 106 until the
                        // countdown ends.
                        this.setBehavior(106);
                        this.recountFrames();
                        this.state[31] += 42;
                        this.state[39] |= 1;
                    }

                    // Counts down the countdown from move 2; at 0 the screen spawns enemies, their
                    // returned value is added as score with code 1, and the soldier becomes kind
                    // 24 with only bit 0 of state[39] kept, so it never raises the alarm again.
                    if (this.state[40] > 0) {
                        this.state[40]--;
                    } else if (this.state[40] == 0) {
                        int points = this.screen.spawnEnemies();

                        this.actor.addScore(1, points);
                        this.state[40] = -1;
                        this.screen.noise = true;
                        this.screen.noiseTimer = 50;
                        this.state[0] = 24;
                        // state[30] = 1 and state[35] = 0 make the next tick resume the
                        // interrupted walk; facing turns toward the actor unless the default
                        // behavior is 100.
                        this.state[30] = 1;
                        this.state[39] = 1;
                        this.state[31] = 0;
                        this.state[35] = 0;

                        if (this.state[10] != 100) {
                            this.updateFacing();
                        }
                        break;
                    }

                    if (this.state[31] == 0 &&
                            this.state[12] != this.state[10]) {
                        this.setBehavior(this.state[10]);
                    }

                    if (this.state[31] > 0) {
                        this.state[31]--;
                    }
                    break;
                }
            }
        } else {
            // Finished objects still follow the scrolling map.
            this.sprite.setAnchor(
                    this.state[2] - this.screen.getMapOffsetX(),
                    this.state[3] - this.screen.getMapOffsetY()
            );
        }
    }
}
