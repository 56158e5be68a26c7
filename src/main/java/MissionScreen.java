/*
 * Runs the player's soldier for one mission screen. update asks chooseAction and updateAction to
 * turn key bits into an action, and changeState moves the player through the state table. The
 * per-state step tables then move the position, followed by wall and ground corrections,
 * checkpoints and hint zones. Methods share their data through the state array, and chooseAction
 * caches tile probes in tileTypes for changeState. paintWorld and paintHud draw from that array,
 * getNextState reports death, timeout or completion, and progress goes to numbered save records
 * through GameScreen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's soldier in the action scene: movement and collision against the
 * TileMap, weapons and aiming, checkpoints and their save records, hint zones,
 * mission objectives and the HUD (health, ammo count, objective counter or timer,
 * soft buttons).
 *
 * State slots: 0 current state, 2 previous state, 4 chosen action, 6/7 position,
 * 8/9 previous position, 11 animation step, 12 facing, 13 vertical direction,
 * 14 health, 16 collected objective items, 21 next checkpoint, 22 ammo,
 * 23 selected weapon, 24 aim angle, 27 score, 28 mission score.
 */
public class MissionScreen extends Component {
    /**
     * Health is clamped to this value by addHealth, and the HUD bar assumes a range of 0 to 100
     * when it scales to 40 px.
     */
    public static final int MAX_HEALTH = 100;
    public static final int MAX_AMMO = 99;
    /**
     * addScore awards this per type 2 count and subtracts multiples of it for type 1.
     * getStatusText counts type 2 times this as the soldier score.
     */
    public static final int SCORE_KILL = 25;
    public static final int SCORE_BARREL = 50;
    public static final int SCORE_LEVEL = 500;

    public int hudTopPad;
    public int ammoX;
    public int ammoY;
    public int digitGap;
    public int hudRight;
    public int hudTextY;
    public int fontSize = Font.SIZE_SMALL;
    public int messageHeight;
    public int messageWidth;
    public int timerX;
    public int timerY;
    public int hintHeight;
    public int hintWidth;

    /**
     * Holds the 33 slots beyond those in the class comment: 1 ladder flag (0 on a ladder, -1 off),
     * 3 state-changed result, 5 direction-key action, 10 extra horizontal speed, 15 fall start y,
     * 17 required item count, 18 HUD mode (1 counter, 2 timer), 19/20 timer minutes and seconds,
     * 25 blood offset, 26 blood frames left, 29 end flag, 30 facing at the last animation, 31
     * facing before a turn, 32 blink counter.
     */
    protected int[] state;
    private SpriteImage leftButton;
    private SpriteImage rightButton;

    /**
     * Indexed by (tier - 1) * 3 + stageVariant - 1, and each row starts with tier and variant. A
     * length 3 row needs an item count, a length 4 row needs a cell (x, y), and a length 5 row
     * needs a cell plus an item count, so the last element of a 3 or 5 row is the count.
     */
    private int[][] objectives = {{1, 1, 82, 7}, {1, 2, 4}, {1, 3, 94, 12}, null, null, null, {3, 1, 82, 13, 6}, {3, 2, 71, 36, 8}, {3, 3, 106, 12}};

    protected AnimatedSprite armSprite;
    protected AnimatedSprite mainSprite;
    private AnimatedSprite bloodSprite;
    protected static AnimatedSprite checkpointSprite;

    private Image[] digitImages = null;

    protected TextBox messageBox;
    protected TileMap map;
    protected TextBox hintBox;

    private int[][] frameSequences;
    private int[] idleFrames;
    private int[] jumpFrames;
    private int[] spriteOffsets;

    /**
     * Each row is {tier, variant, xCell, yCell, ...}, and state[21] indexes the next one to reach.
     * Rows longer than 5 add a required item count at 4, a marker cell at 5/6 and a respawn cell
     * at 7/8. Length 5 rows show a save message, and length 4 rows save without one.
     */
    private int[][] events = {
            {1, 1, 61, 21, -1},
            {1, 2, 1, 9},
            {1, 2, 58, 21, 1, 58, 19, 58, 18},
            {1, 3, 1, 24},
            {1, 3, 37, 30, -1},
            {1, 3, 80, 34, -1},
            {3, 1, 1, 2},
            {3, 1, 59, 14, 3, 59, 12, 59, 11},
            {3, 2, 1, 2},
            {3, 2, 61, 21, -1},
            {3, 3, 1, 4}
    };

    /**
     * Per-type tallies kept by addScore: 0 completion, 1 the penalties shown as warnings, 2 kills,
     * 3 barrels. getStatusText reads them, and save record 5 holds them as 4 bytes each.
     */
    private int[] counters;
    private int[] tileTypes;

    /**
     * Each row is {tier, variant, xCell, yCell}. checkHintZones shows hintTexts at the same index
     * and nulls the row, so each zone fires once per screen object.
     */
    private int[][] hintZones = {
            {1, 1, 13, 24},
            {1, 1, 68, 17},
            {1, 1, 66, 10},
            {1, 2, 6, 8},
            {1, 2, 16, 9},
            {3, 1, 54, 15}
    };

    private int[][] stepX;
    private int[][] stepY;
    private int[][] actionTable;
    /**
     * Percentages of the 32 px cross-hair radius, indexed by |aim| / 5. Aim runs from -50 to 50,
     * so indexes 0 to 10 are used.
     */
    private int[] arcX;
    private int[] actionMask;
    private int[] arcY;

    private String statusText;
    protected TextBox timerBox;

    private String[] hintTexts = {
            "你可以摧毁地雷。用 切换按钮 选择适当的武器，瞄准射击。 \n\n取消键：\n关闭",
            "利用射击和爆炸来吸引敌人的注意。\n\n取消键：\n关闭",
            "在起跳前进行助跑，你将跳的更远。\n\n取消键：\n关闭",
            "在敌人呼叫援助之前杀了他。\n\n取消键:\n关闭",
            "使用星号在做了标记的地方安放C4。\n\n取消键：\n关闭",
            "找到最近的触发器来解除陷阱。\n\n取消键：\n关闭"
    };

    public MissionScreen(int startX, int startY) {
        hudTopPad = 2;
        messageWidth = 160;
        messageHeight = 140;
        hintWidth = 170;
        hintHeight = 170;
        digitGap = 1;
        ammoX = 33;
        ammoY = 173;
        hudRight = 166;
        hudTextY = 2;
        timerX = 135;
        timerY = 2;

        // Shows hintTexts, the checkpoint refusal and the save-in-progress message. It is built
        // before any state exists.
        hintBox = new TextBox(new String[]{""}, TextBox.AUTO_POSITION, TextBox.AUTO_POSITION, hintWidth, hintHeight, 0, true, false, false, true, fontSize);
        state = new int[33];
        counters = new int[4];
        spriteOffsets = new int[]{-3, -9, 0, -19, 0, -18, -3, -15, -3, -19, -2, -23, 6, -4, 11, -16, 10, -17, 7, -12, 9,
                -17, 9, -20, 14, -23};
        arcY = new int[]{0, 9, 17, 26, 34, 42, 50, 57, 64, 71, 77, 82, 87};
        arcX = new int[]{100, 99, 98, 97, 94, 91, 87, 82, 77, 71, 64, 57, 50};
        stepX = Constants.stepXTable;
        stepY = Constants.stepYTable;
        frameSequences = Constants.frameSequences;
        idleFrames = new int[]{1, 1};
        jumpFrames = new int[]{3};
        tileTypes = new int[7];
        actionTable = Constants.transitionTable;
        // Slots 0 to 9 are the digits that drawNumber and paintHud draw. Slots 10, 11 and 12 are
        // the separator glyphs that paintHud puts between timer fields and between the counter
        // values.
        digitImages = new Image[13];
        for (int n = 0; n < 13; n++) {
            digitImages[n] = Operation.loadImage("/n" + n + ".png");
        }
        map = GameScreen.getTileMap();
        messageBox = new TextBox(new String[]{""}, TextBox.AUTO_POSITION, TextBox.AUTO_POSITION, messageWidth, messageHeight, 0, true, false, false, true, fontSize);
        checkpointSprite = new AnimatedSprite("/chkpnt_limiter.spr");
        checkpointSprite.setBase(0, 0);
        bloodSprite = new AnimatedSprite("/blood.spr");
        bloodSprite.setBase(bloodSprite.getExtent() / 2, bloodSprite.getSpan() / 2);
        leftButton = new SpriteImage("/hud_unten_l.png", 3, 188);
        rightButton = new SpriteImage("/hud_unten_r.png", 3, 187);
        rightButton.setX(176 - rightButton.getImageWidth() - 3);
        mainSprite = new AnimatedSprite("/main_basic.spr");
        // The base sits at the horizontal centre and the bottom row, so state[6]/[7] name the
        // centre of the feet. The collision code measures height upward from there with
        // distanceToEdge.
        mainSprite.setBase(mainSprite.getExtent() / 2, mainSprite.getSpan() - 1);
        armSprite = new AnimatedSprite("/main_arm.spr");
        armSprite.setBase(armSprite.getExtent() / 2, armSprite.getSpan() - 1);

        // The player starts in state 2, facing right (12 = 1) and moving down (13 = 1), with full
        // health, 5 ammo and weapon 0. loadSaveData may then overwrite any of these.
        state[0] = 2;
        actionMask = actionTable[2];
        state[12] = 1;
        state[13] = 1;
        state[14] = MAX_HEALTH;
        state[22] = 5;
        state[23] = 0;
        loadSaveData();
        // With no checkpoint passed, the caller's start cell is used. If the last passed event is
        // a plain length 4 row, the objective counts, HUD mode, mission score and tallies start
        // again from zero.
        if (state[21] == 0) {
            setStartCell(startX, startY);
        } else if (events[state[21] - 1].length == 4) {
            state[29] = 0;
            state[18] = 0;
            state[16] = 0;
            state[28] = 0;
            counters = new int[4];
        }
        // applyAnimation must come before updateCamera, because the arm anchor reads the frame and
        // state[30] that it sets.
        applyAnimation();
        setupTimerBox();
        focusCheckpoint();
        updateCamera();
    }

    private void setStartCell(int cx, int cy) {
        // Centres x in the cell and puts y 2 px above the cell's top edge. Example: cell (3, 10)
        // gives x = 7 * 24 / 2 = 84 and y = 238, which is the bottom of row 9. This is why save
        // records store yCell + 1.
        state[6] = state[8] = (cx * 2 + 1) * 24 / 2;
        state[7] = state[9] = cy * 24 - 2;
    }

    /**
     * Puts the player back at a cell in state 2 facing right. When saveData is given, its five
     * values go to slots 21, 14, 23, 22 and 27 in that order.
     */
    public void restoreState(int cx, int cy, int[] saveData) {
        map = GameScreen.getTileMap();
        state[0] = 2;
        actionMask = actionTable[2];
        state[12] = 1;
        state[13] = 1;
        setStartCell(cx, cy);
        updateCamera();

        state[29] = 0;

        if (saveData != null) {
            state[21] = saveData[0];
            state[14] = saveData[1];
            state[23] = saveData[2];
            state[22] = saveData[3];
            state[27] = saveData[4];
        }
    }

    /**
     * Record 1 holds 14 bytes: x cell, y cell, health, weapon, 4 score bytes, 4 mission-score
     * bytes, item count and next event index. A shorter record is ignored, so the constructor
     * defaults remain.
     */
    private void loadSaveData() {
        byte[] progress = GameScreen.readSaveRecord(1);
        if (progress.length >= 14) {
            setStartCell(progress[0], progress[1]);
            state[14] = progress[2];
            state[23] = progress[3];
            byte[] score = {progress[4], progress[5], progress[6], progress[7]};
            state[27] = Operation.bytesToInt(score);
            byte[] missionScore = {progress[8], progress[9], progress[10], progress[11]};
            state[28] = Operation.bytesToInt(missionScore);
            state[16] = progress[12];
            state[21] = progress[13];
        }
        // -100 marks an unwritten byte in a record
        byte[] ammo = GameScreen.readSaveRecord(2);
        // A value is restored only when all four of its bytes are written. Otherwise state[22]
        // keeps its default of 5.
        if (ammo[0] != -100 && ammo[1] != -100 && ammo[2] != -100 && ammo[3] != -100) {
            byte[] value = {ammo[0], ammo[1], ammo[2], ammo[3]};
            state[22] = Operation.bytesToInt(value);
        }
        byte[] counterBytes = GameScreen.readSaveRecord(5);
        // The counters are read only if the record length matches counters.length * 4, which is 16
        // bytes for 4 counters.
        if (counterBytes.length / 4 == counters.length) {
            for (int n = 0; n < counters.length; n++) {
                if (counterBytes[n * 4] != -100 && counterBytes[n * 4 + 1] != -100 && counterBytes[n * 4 + 2] != -100
                        && counterBytes[n * 4 + 3] != -100) {
                    byte[] value = {counterBytes[n * 4], counterBytes[n * 4 + 1], counterBytes[n * 4 + 2],
                            counterBytes[n * 4 + 3]};
                    counters[n] = Operation.bytesToInt(value);
                }
            }
        }
    }

    /**
     * Points the checkpoint marker at the nearest checkpoint row of the current stage. It first
     * searches backward from state[21] to index 1, then forward. If state[21] has run past the end
     * of events, the marker is left where it was.
     */
    private void focusCheckpoint() {
        if (state[21] < events.length) {
            int index = state[21];
            boolean found = false;
            // The test index > 0 means row 0 is never examined by the backward search.
            while (index > 0 && !found) {
                if (events[index].length > 5 && events[index][0] == GameScreen.tier && events[index][1] == GameScreen.stageVariant) {
                    checkpointSprite.setAnchor(events[index][5] * 24, events[index][6] * 24);
                    found = true;
                }
                index--;
            }
            if (!found) {
                index = state[21];
                while (index < events.length && !found) {
                    if (events[index].length > 5 && events[index][0] == GameScreen.tier && events[index][1] == GameScreen.stageVariant) {
                        checkpointSprite.setAnchor(events[index][5] * 24, events[index][6] * 24);
                        found = true;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Draws the value right-aligned so that its last digit ends at x. Example: 27 draws 7 ending
     * at x, then 2 ending at x - width(7) - digitGap. Zero draws a single 0.
     */
    private void drawNumber(Graphics g, int value, int x, int y) {
        if (value == 0) {
            g.drawImage(digitImages[0], x - digitImages[0].getWidth(), y,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            // digits are drawn right to left
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                int drawX = x - digitImages[digit].getWidth();
                g.drawImage(digitImages[digit], drawX, y, Graphics.TOP | Graphics.LEFT);
                x = drawX - digitGap;
            }
        }
    }

    public void cancelBlood() {
        // paintWorld decrements state[26] and draws only while it is above 0, so -1 stops any
        // pending blood frame.
        state[26] = -1;
    }

    /**
     * Releases the screen's resources. state becomes null, so no other method of this object may
     * run afterwards.
     */
    public void hide() {
        state = null;
        if (messageBox != null) {
            messageBox.hide();
            messageBox = null;
        }
        if (timerBox != null) {
            timerBox.hide();
            timerBox = null;
        }

        bloodSprite = null;
        armSprite = null;
        mainSprite = null;

        rightButton = null;
        leftButton = null;
    }

    private void animateArm() {
        // Flips between weapons 0 and 1. Arm frames come in pairs per weapon, hence weapon * 2,
        // and sprite state 4 is the mirrored pose used when facing left.
        state[23] = (state[23] + 1) % 2;
        armSprite.setFrame(state[23] * 2);
        armSprite.setState(state[12] == -1 ? 4 : 0);
    }

    /**
     * The player is stepped back one pixel at a time against the facing. This repeats while the
     * point just ahead is in an isWall tile at any 24 px row up the body, or lies outside the
     * map width.
     */
    private void pushOutOfWall() {
        // front is the first pixel beyond the sprite's right offset in the facing direction.
        int front = state[6] + (mainSprite.rightOffset(mainSprite.getCurrentFrame()) + 1) * state[12];
        // Checks one probe every 24 px up the current frame's height, so each tile row the body
        // spans is tested.
        for (int dy = 0; dy < mainSprite.distanceToEdge(mainSprite.getCurrentFrame()); dy += 24) {
            while (map.isWall(map.getPassableTile(front, state[7] - 1 - dy)) || front < 0
                    || front > map.getMapWidth() * 24) {
                front = state[6] + (mainSprite.rightOffset(mainSprite.getCurrentFrame()) + 1) * state[12];
                state[6] -= state[12];
            }
        }
    }

    /**
     * When moving up, the player is pushed down out of isWall tiles or the map top. States 7
     * and 8 are exempt. When moving down, the player is pushed up out of isWall or isPlatform
     * tiles or the map bottom. An isLadder tile stops this, except in state 15 with state[1] != 0.
     */
    private void snapToGround() {
        if (state[0] != 7 && state[0] != 8) {
            int height = mainSprite.distanceToEdge(mainSprite.getCurrentFrame());
            if (state[9] > state[7]) {
                while (map.isWall(map.getPassableTile(state[6], state[7] - mainSprite.distanceToEdge(mainSprite.getCurrentFrame())))
                        || state[7] - height < 0) {
                    state[7]++;
                }
            }
        }
        if (state[0] != 8 && state[9] < state[7]) {
            while ((!map.isLadder(map.getPassableTile(state[6], state[7])) || state[0] == 15 && state[1] != 0)
                    && (map.isWall(map.getPassableTile(state[6], state[7]))
                            || map.isPlatform(map.getPassableTile(state[6], state[7]))
                            || state[7] > map.getMapHeight() * 24)) {
                state[7]--;
            }
        }
    }

    private void alignToCell(int rows) {
        // Snaps y to the last pixel of the cell row reached after adding rows, and x to the centre
        // of its column. Example: y = 250 and rows = 1 give 251 / 24 = 10, so y = 239, and x = 100
        // becomes 4 * 24 + 12 = 108.
        state[7] = (state[7] + rows) / 24 * 24 - 1;
        state[6] = state[6] / 24 * 24 + 12;
        // In state 14, if the head's tile is not a ladder, the player drops one more row.
        if (state[0] == 14
                && !map.isLadder(map.getPassableTile(state[6], state[7] - mainSprite.distanceToEdge(mainSprite.getCurrentFrame() - 1)))) {
            state[7] += 24;
        }
    }

    /**
     * Weapon 0 reaches 30 px and uses no ammo. Any other weapon spends one ammo and reaches 10 px
     * past the screen edge ahead, in a view 176 px wide. Only weapon 1 raises GameScreen.noise for
     * 100 ticks.
     */
    private void fireShot() {
        int dist;
        if (state[23] == 0) {
            dist = 30;
        } else {
            state[22]--;
            dist = state[12] == 1 ? map.getCameraX() + 176 + 10 - state[6] : state[6] - (map.getCameraX() - 10);
            if (state[23] == 1) {
                GameScreen.noise = true;
                GameScreen.noiseTimer = 100;
            }
        }
        // The shot leaves 24 px above the feet and follows the aim angle state[24]. A result whose
        // first element is 1 names the entity index at 3 and passes element 2 to takeHit.
        int y = state[7] - 24;
        int[] entity = GameScreen.traceShot(state[24], state[12], state[6], dist, y, 6, mainSprite, false);
        if (entity != null && entity[0] == 1) {
            GameScreen.entities[entity[3]].takeHit(1, entity[2]);
        }
    }

    public void paintHud(Graphics g) {
        // A hidden main sprite means the screen is paused, so nothing of the HUD is drawn.
        if (mainSprite.isHidden()) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 15);
        g.fillRect(0, 185, 176, 19);

        leftButton.paint(g);
        rightButton.paint(g);

        // Every soft-button slot is first framed in dark red. The red frame drawn later over the
        // left button marks the selected weapon: the left half for weapon 0 and the right half for
        // weapon 1.
        g.setColor(0x880000);
        g.fillRect(68, 5, 40, 3);
        g.drawRect(state[23] == 1 ? leftButton.getX() - 2
                : leftButton.getX() + leftButton.getImageWidth() / 2 + 1, 186,
                16, 15);
        g.drawRect(rightButton.getX() - 2, 186, 16, 15);
        g.drawRect(rightButton.getX() + rightButton.getImageWidth() / 2 + 1, 186,
                16, 15);
        g.setColor(0xFF0000);
        // The bar scales health to 40 px. Example: health 50 gives 40 * 50 / 100 = 20 px.
        g.fillRect(68, 5, 40 * state[14] / 100, 3);
        g.fillRect(68, 3, 40, 1);
        g.fillRect(68, 9, 40, 1);
        g.drawRect(state[23] == 0 ? leftButton.getX() - 2
                : leftButton.getX() + leftButton.getImageWidth() / 2 + 1, 186,
                16, 15);

        // state[32] cycles from 0 to 5, and the frame is drawn only at 0 to 2, so it blinks three
        // frames on and three off. Ladder flag 2 blinks the left half of the right button, and 1
        // or 3 blinks the right half.
        if (state[1] == 2) {
            state[32] = (state[32] + 1) % 6;
            if (state[32] < 3) {
                g.drawRect(rightButton.getX() - 2, 186, 16,
                        15);
            }
        } else if (state[1] == 1 || state[1] == 3) {
            state[32] = (state[32] + 1) % 6;
            if (state[32] < 3) {
                g.drawRect(rightButton.getX() + rightButton.getImageWidth() / 2 + 1,
                        186, 16, 15);
            }
        }

        drawNumber(g, state[22], ammoX, ammoY);
        if (timerBox != null) {
            // Counter mode draws the required count at hudRight, then image 12, then the collected
            // count, each from right to left. Each value indexes digitImages directly, so both
            // must be single digits.
            if (state[18] == 1) {
                int prevX = hudRight - digitImages[state[17]].getWidth();
                g.drawImage(digitImages[state[17]], prevX, hudTextY,
                        Graphics.TOP | Graphics.LEFT);
                prevX = prevX - (digitImages[12].getWidth() + digitGap);
                g.drawImage(digitImages[12], prevX, hudTextY, Graphics.TOP
                        | Graphics.LEFT);
                prevX = prevX - (digitImages[state[16]].getWidth() + digitGap);
                g.drawImage(digitImages[state[16]], prevX, hudTextY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (state[18] == 2) {
                // bossTimer counts tenths of a second. When its last digit reads 9, one second is
                // taken from state[20], which wraps from 0 to 59 and borrows a minute from
                // state[19].
                int temp = GameScreen.bossTimer % 10;
                if (temp == 9 && state[20] == 0) {
                    state[20] = 59;
                    state[19]--;
                } else if (temp == 9) {
                    state[20]--;
                }
                // The timer is laid out left to right from timerX as minutes, image 10, two second
                // digits, image 11 and the tenths digit.
                int prevX = timerX;
                g.drawImage(digitImages[state[19]], prevX, timerY,
                        Graphics.TOP | Graphics.LEFT);
                prevX = prevX + (digitImages[state[19]].getWidth() + digitGap);
                g.drawImage(digitImages[10], prevX, timerY,
                        Graphics.TOP | Graphics.LEFT);
                prevX = prevX + (digitImages[10].getWidth() + digitGap);
                g.drawImage(digitImages[state[20] / 10], prevX, timerY, Graphics.TOP
                        | Graphics.LEFT);
                prevX = prevX + (digitImages[state[20] / 10].getWidth() + digitGap);
                g.drawImage(digitImages[state[20] % 10], prevX, timerY, Graphics.TOP
                        | Graphics.LEFT);
                prevX = prevX + (digitImages[state[20] % 10].getWidth() + digitGap);
                g.drawImage(digitImages[11], prevX, timerY,
                        Graphics.TOP | Graphics.LEFT);
                prevX = prevX + (digitImages[11].getWidth() + digitGap);
                g.drawImage(digitImages[temp % 10], prevX, timerY, Graphics.TOP
                        | Graphics.LEFT);
                prevX = prevX + (digitImages[temp % 10].getWidth() + digitGap);
            }
        }

        g.setColor(0xFFFFFF);
        // This help text is drawn bottom-aligned at y = 204, the bottom edge of the lower bar, in
        // white.
        g.drawString("按7或9获得支援", 50, 204, Graphics.LEFT | Graphics.BOTTOM);
    }

    public void paintWorld(Graphics g) {
        mainSprite.paint(g);
        armSprite.paint(g);
        // State 17 is aiming. The dot sits on a 32 px circle around a point 24 px above the feet.
        // Example: aim 25 gives index 5, so x = 32 * 91 / 100 = 29 px ahead and y = 32 * 42 / 100
        // = 13 px up, because a positive aim draws above.
        if (state[0] == 17) {
            // aiming cross-hair
            g.setColor(0xFF0000);
            g.drawRect(
                    32 * arcX[Math.abs(state[24]) / 5] / 100 * state[12]
                            + (state[6] - map.getCameraX()),
                    32 * arcY[Math.abs(state[24]) / 5] / 100
                            * (state[24] > 0 ? -1 : 1)
                            + state[7] - 24 - map.getCameraY(),
                    1, 1);
        }
        // The post-decrement means one frame per unit of state[26]. hurt sets it to 1, so the
        // blood shows once, state[25] px above the feet.
        if (state[26]-- > 0) {
            bloodSprite.setAnchor(state[6] - map.getCameraX(), state[7] - map.getCameraY()
                    - state[25]);
            bloodSprite.paint(g);
        }
    }

    public void updateCamera() {
        // The anchor is in screen coordinates, so this must run again whenever the position or the
        // camera changes.
        mainSprite.setAnchor(state[6] - map.getCameraX(), state[7] - map.getCameraY());
        // Frames at or above Constants.armFrameCount carry no arm, so the arm is hidden for them.
        if (mainSprite.getCurrentFrame() < Constants.armFrameCount) {
            armSprite.setHidden(false);
            if (state[0] == 16 && state[23] == 0) {
                // spriteOffsets holds (dx, dy) pairs, first for each frame with weapon 0 and then
                // for each frame with weapon 1. dx is mirrored by state[30]. State 16 with weapon
                // 0 uses the final pair instead.
                armSprite.setAnchor(state[6] - map.getCameraX()
                                + spriteOffsets[spriteOffsets.length - 2] * state[30],
                        state[7] - map.getCameraY() + spriteOffsets[spriteOffsets.length - 1]);
            } else {
                armSprite.setAnchor(
                        state[6] - map.getCameraX()
                                + spriteOffsets[state[23] * Constants.armFrameCount * 2 + mainSprite.getCurrentFrame() * 2]
                                        * state[30],
                        state[7] - map.getCameraY()
                                + spriteOffsets[state[23] * Constants.armFrameCount * 2 + mainSprite.getCurrentFrame() * 2 + 1]);
            }
        } else {
            armSprite.setHidden(true);
        }
    }

    /**
     * Key bits are tested in a fixed priority and only the first one whose action the current
     * state allows is taken. Bits 0x10000 and 8 are read from keys only, never from held. The
     * tile probes below can then override that choice. An accepted 11, 15, 16 or 13 returns at
     * once, while later checks overwrite earlier ones.
     */
    private int chooseAction(int keys, int held) {
        int action = -1;

        // Once the current sequence has played out, action 10 is offered first. Any key choice
        // below replaces it.
        if (state[11] >= frameSequences[state[0]].length) {
            action = updateAction(state[4], 10);
        }

        if (((keys | held) & 4) != 0 && actionMask[0] != 0) {
            // state[31] keeps the facing before the key. changeState compares it with state[12] to
            // detect a turn.
            state[31] = state[12];
            state[12] = -1;
            action = updateAction(state[4], 0);
            state[5] = 0;
        } else if (((keys | held) & 0x20) != 0 && actionMask[1] != 0) {
            state[31] = state[12];
            state[12] = 1;
            action = updateAction(state[4], 1);
            state[5] = 1;
        } else if (((keys | held) & 0x40) != 0 && actionMask[2] != 0) {
            // The up key keeps the vertical direction in states 13 and 14, and the down key keeps
            // it in state 15, so those states keep their own vertical motion.
            if (state[0] != 13 && state[0] != 14) {
                state[13] = 1;
            }
            action = updateAction(state[4], 2);
            state[5] = 2;
        } else if (((keys | held) & 2) != 0 && actionMask[3] != 0) {
            if (state[0] != 15) {
                state[13] = -1;
            }
            action = updateAction(state[4], 3);
            state[5] = 3;
        } else if (((keys | held) & 0x100) != 0 && actionMask[4] != 0) {
            action = updateAction(state[4], 4);
            state[5] = 4;
        } else if ((keys & 0x10000) != 0 && actionMask[7] != 0) {
            action = updateAction(state[4], 7);
            state[5] = 7;
        } else if (((keys | held) & 0x20000) != 0 && actionMask[8] != 0) {
            state[12] = -1;
            if (state[0] != 15) {
                state[13] = -1;
            }
            action = updateAction(state[4], 8);
            state[5] = 8;
        } else if (((keys | held) & 0x80000) != 0 && actionMask[9] != 0) {
            state[12] = 1;
            if (state[0] != 15) {
                state[13] = -1;
            }
            action = updateAction(state[4], 9);
            state[5] = 9;
        } else if ((keys & 8) != 0 && actionMask[5] != 0) {
            action = updateAction(state[4], 5);
            state[5] = 5;
        } else if ((keys & 0x400) != 0 && actionMask[6] != 0) {
            action = updateAction(state[4], 6);
            state[5] = 6;
        } else {
            state[5] = -1;
        }

        // The probe ahead lies 5 px beyond the sprite's right offset. It reaches further than the
        // 1 px used by pushOutOfWall, so a wall is seen before contact.
        int front = state[6] + (mainSprite.rightOffset(mainSprite.getCurrentFrame()) + 5)
                * state[12];
        int frontOffset = mainSprite.distanceToEdge(mainSprite.getCurrentFrame());
        // probe points: ahead (feet, head, above head), below, feet, head, above head
        int[] sensors = {front, state[7] - 1, front, state[7] - frontOffset, front, state[7] - frontOffset - 24,
                state[6], state[7] + 1, state[6], state[7] - 1, state[6], state[7] - frontOffset - 1,
                state[6], state[7] - frontOffset - 6};
        // tileTypes codes are 1 for isLadder, 0 for isWall, 2 for isPlatform and -1 for anything
        // else. The probe order is 0-2 ahead (feet, head, above head), 3 below, 4 feet, 5 head and
        // 6 above the head.
        for (int k = 0, i = 0; i < 7; i++) {
            int tile = map
                    .getPassableTile(sensors[k], sensors[k + 1]);
            if (map.isLadder(tile)) {
                tileTypes[i] = 1;
            } else if (map.isWall(
                    tile)) {
                tileTypes[i] = 0;
            } else if (map.isPlatform(tile)) {
                tileTypes[i] = 2;
            } else {
                tileTypes[i] = -1;
            }
            k += 2;
        }

        // Head in a wall or above the map top: action 11.
        if (tileTypes[5] == 0 || state[7] - frontOffset < 0) {
            action = updateAction(state[4], 11);
            if (action == 11) {
                return action;
            }

        }
        // Wall ahead at the feet but not at the head: action 15, a one-step rise. updateAction
        // applies the rise itself.
        if (tileTypes[0] == 0 && tileTypes[1] != 0) {
            action = updateAction(action, 15);
            if (action == 15) {
                return action;
            }

        }
        // Wall ahead at head height with open space above it and above the head: action 16, which
        // climbs onto the ledge.
        if (tileTypes[1] == 0 && tileTypes[2] != 0 && tileTypes[6] != 0) {
            action = updateAction(action, 16);
            if (action == 16) {
                return action;
            }
        }

        // Feet and head both on a ladder: action 17, and the ladder flag is set to 0. Coming into
        // state 14 from state 9 cancels this instead.
        if (tileTypes[4] == 1 && tileTypes[5] == 1) {
            action = updateAction(action, 17);
            state[1] = 0;

            if (state[0] == 14 && state[2] == 9) {
                state[1] = -1;
                action = -1;
            }
        }

        // While moving horizontally, a wall ahead or a probe outside the map width gives action
        // 13.
        if (state[6] != state[8] && (tileTypes[0] == 0
                || tileTypes[1] == 0 || front < 0 || front > map.getMapWidth() * 24)) {

            action = updateAction(action, 13);
            if (action == 13) {
                return action;
            }
        }

        // Ground below, a platform below unless already standing inside one, or a ladder below
        // during a fall or jump off a ladder: action 12.
        if (tileTypes[3] == 0 || tileTypes[3] == 2 && tileTypes[4] != 2
                || tileTypes[3] == 1 && (state[0] == 15 || state[0] == 14)
                        && state[1] != 0 && state[2] != 9) {
            action = updateAction(action, 12);
        }
        // Nothing below: action 14.
        if (tileTypes[3] != 0 && tileTypes[3] != 2 && tileTypes[3] != 1) {
            action = updateAction(action, 14);
        }

        // Leaving the ladder while the flag is 0 gives action 20 and clears the flag to -1.
        if (state[1] == 0 && (tileTypes[4] != 1 || tileTypes[5] != 1)) {
            action = updateAction(action, 20);
            state[1] = -1;
        }

        return action;
    }

    /**
     * Shows a tutorial hint when the player is in a zone's column and within the three rows ending
     * at its row. Example: zone row 24 covers y cells 22, 23 and 24. At most one zone fires per
     * call.
     */
    private void checkHintZones() {

        // While a pause is already requested, no new hint can open.
        if (GameScreen.pauseRequested) {
            return;
        }
        int xCell = state[6] / 24;
        int yCell = state[7] / 24;
        for (int i = 0; i < hintZones.length; i++) {
            if (hintZones[i] != null && hintZones[i][0] == GameScreen.tier && hintZones[i][1] == GameScreen.stageVariant
                    && xCell == hintZones[i][2] && yCell <= hintZones[i][3]
                    && yCell > hintZones[i][3] - 3) {
                GameScreen.requestPause();
                GameScreen.pauseGame();
                hintBox.setText(hintTexts[i]);
                hintZones[i] = null;
                return;
            }
        }
    }

    /**
     * This runs every update but only acts when the player stands in the cell of the next event.
     * GameScreen.checkpointRefused is set when the item check fails, so the message is not reopened
     * while the player stays on the cell. It is cleared as soon as the player is elsewhere.
     */
    private void triggerEvent() {
        int xCell = state[6] / 24;
        int yCell = state[7] / 24;
        if (state[21] < events.length) {
            if (events[state[21]][0] == GameScreen.tier
                    && events[state[21]][1] == GameScreen.stageVariant
                    && events[state[21]][2] == xCell && events[state[21]][3] == yCell) {
                int saveX = events[state[21]][2];
                // saveX and saveY name the cell row below the event, so that setStartCell later
                // puts the player back in the event's row.
                int saveY = events[state[21]][3] + 1;
                if (GameScreen.checkpointRefused) {
                    return;
                }
                if (events[state[21]].length > 5 && !GameScreen.checkpointRefused) {
                    GameScreen.requestPause();
                    GameScreen.pauseGame();
                    // The checkpoint needs exactly events[4] collected items. Otherwise the player
                    // is told to go back and nothing is saved.
                    if (events[state[21]][4] != state[16]) {
                        GameScreen.checkpointRefused = true;
                        hintBox.setText("你忘记了\n一些该做的事情！\n请返回！\n\n取消键：\n关闭");
                        // On a ladder below the marker, the player is also moved 13 px down.
                        if (state[1] == 0 && state[7] > checkpointSprite.getPosY()) {
                            state[7] += 13;
                        }
                        return;
                    }
                    hintBox.setText("游戏正在保存中，\n请稍后……\n\n取消键继续游戏:\n关闭");
                    // Repainting at once shows the message before the record writes below.
                    GameScreen.canvas.repaint();
                    GameScreen.canvas.serviceRepaints();

                    // A checkpoint respawns at its own cell from slots 7/8. The marker moves
                    // off-screen until focusCheckpoint places it again.
                    saveX = events[state[21]][7];
                    saveY = events[state[21]][8] + 1;
                    checkpointSprite.setAnchor(-100, -100);
                    alignToCell(0);
                } else if (events[state[21]].length == 5) {
                    GameScreen.requestPause();
                    GameScreen.pauseGame();
                    hintBox.setText("游戏正在保存中，\n请稍后……\n\n取消键继续游戏:\n关闭");
                    GameScreen.canvas.repaint();
                    GameScreen.canvas.serviceRepaints();
                }

                int nextEvent = state[21] < events.length ? state[21] + 1 : state[21];
                byte[] score = Operation.intToBytes(state[27]);
                byte[] missionScore = Operation.intToBytes(state[28]);
                // The layout matches what loadSaveData reads. Each value is cast to a single byte,
                // and nextEvent makes a reload resume at the following event.
                byte[] progress = {(byte) saveX, (byte) saveY, (byte) state[14], (byte) state[23], score[0], score[1],
                        score[2], score[3], missionScore[0], missionScore[1], missionScore[2], missionScore[3],
                        (byte) state[16], (byte) nextEvent};
                byte[] ammo = Operation.intToBytes(state[22]);
                byte[] counterBytes = new byte[counters.length * 4];
                for (int n = 0; n < counters.length; n++) {
                    byte[] value;
                    // Counter 0, the completion tally, is always stored as 0. Counters 1 to 3 keep
                    // their values.
                    if (n == 0) {
                        value = Operation.intToBytes(0);
                    } else {
                        value = Operation.intToBytes(counters[n]);
                    }
                    for (int b = 0; b < 4; b++) {
                        counterBytes[n * 4 + b] = value[b];
                    }
                }
                byte[] stage = {(byte) GameScreen.tier, (byte) GameScreen.stageVariant};
                GameScreen.saveRecord(progress, 1);
                GameScreen.saveRecord(ammo, 2);
                GameScreen.saveRecord(stage, 3);
                GameScreen.saveRecord(counterBytes, 5);
                // Advancing state[21] means the same event cannot save twice in this screen.
                state[21]++;
                return;
            }
            // Reached only when the player is off the event cell, which allows a refused
            // checkpoint to be tried again.
            GameScreen.checkpointRefused = false;
        }
    }

    /**
     * Every action must pass actionMask, the current state's row of Constants.transitionTable,
     * where 0 means refused. Returning current keeps the earlier choice. A return of -1 cancels
     * all action for this update.
     */
    private int updateAction(int current, int action) {
        if (actionMask[action] == 0) {
            return current;
        }

        if (action == 16) {
            // Climbing is refused after state 6 or while the chosen action is already 16.
            // Otherwise y moves to the top of the row holding the head, plus the height of frame
            // 6, minus 2. Facing right, x becomes the start of the next cell: x = 100 becomes 4 *
            // 24 + 24 = 120.
            if (state[2] == 6 || state[4] == 16) {
                return current;
            }
            state[7] = (state[7] - mainSprite.distanceToEdge(mainSprite.getCurrentFrame())) / 24 * 24
                    + mainSprite.distanceToEdge(6) - 2;
            if (state[12] == 1) {
                state[6] = state[6] / 24 * 24 + 24;
            } else {
                state[6] = state[6] / 24 * 24;
            }
        } else if (action == 15) {
            // The step rise is the current state's first y step. State 14 allows it only at
            // animation step 1.
            int drop = stepY[state[0]][0];
            if (state[0] == 14 && state[11] != 1) {
                return current;
            }
            state[7] += drop;
        } else {
            // In state 5, actions 3, 4 and 7 are cancelled outright when a wall is above the head.
            if (state[0] == 5 && (action == 3 || action == 4 || action == 7) && tileTypes[6] == 0) {
                return -1;
            }
            // State 9 cancels sideways actions when the cell one column over is a wall at the feet
            // or at the head.
            if (state[0] == 9) {
                int height = mainSprite.distanceToEdge(mainSprite.getCurrentFrame());
                if ((action == 1 || action == 9)
                        && (map.isWall(map.getPassableTile(state[6] + 24, state[7] - 1))
                                || map.isWall(map.getPassableTile(state[6] + 24, state[7] - height)))
                        || (action == 0 || action == 8)
                        && (map.isWall(map.getPassableTile(state[6] - 24, state[7] - 1))
                                || map.isWall(map.getPassableTile(state[6] - 24, state[7] - height)))) {
                    return -1;
                }
            } else if (action == 17) {
                alignToCell(0);
            } else if (state[0] == 15) {
                if (action == 1 || action == 0) {
                    pushOutOfWall();
                }
                // fall damage once the drop exceeds three tiles
                if (action == 12 && state[7] - state[15] > 72) {
                    int damage = (state[7] - state[15] - 72) / 24 * 16;
                    hurt(damage < 50 ? damage : 100, 0, 999);
                }
            } else if (action == 7) {
                // Weapon 0 cannot aim. Action 7 toggles aiming on, and in state 17 it toggles it
                // off.
                if (state[23] == 0) {
                    return current;
                }
                if (state[0] == 17) {
                    state[24] = 0;
                    // This writes into the shared Constants.transitionTable array, not a copy. It
                    // decides whether state 16 ends (action 10) back in state 2 or in aiming state
                    // 17, and it persists beyond this screen.
                    actionTable[16][10] = 2;
                } else {
                    actionTable[16][10] = 17;
                }
            } else if (state[0] == 17 && (action == 3 || action == 2)) {
                moveAim();
            } else if (state[0] == 17 && (action == 1 || action == 0 || action == 8 || action == 9)) {
                state[24] = 0;
                actionTable[16][10] = 2;
            } else if (action == 4) {
                // Weapon 0 always fires. Other weapons need ammo above 0, or the action is
                // dropped.
                if (state[22] <= 0 && state[23] != 0) {
                    return current;
                }
                fireShot();
            }
        }

        // Action 5 switches the weapon and action 6 is accepted, but both return current, so
        // neither changes the player's state.
        if (action == 5) {
            animateArm();
            return current;
        }
        if (action == 6) {
            return current;
        }
        return action;
    }

    /**
     * hurtY of 999 means no blood. Otherwise the blood offset above the feet is capped at the body
     * height minus the blood sprite's height, so the blood stays within the body.
     */
    public void hurt(int damage, int range, int hurtY) {

        applyDamage(damage);
        if (hurtY != 999) {
            bloodSprite.setAnchor(state[6] - map.getCameraX(), hurtY);
            state[25] = state[7] - map.getCameraY() - hurtY;
            int maxOffset = mainSprite.distanceToEdge(mainSprite.getCurrentFrame())
                    - bloodSprite.distanceToEdge(bloodSprite.getCurrentFrame());
            state[25] = state[25] > maxOffset ? maxOffset : state[25];
            state[26] = 1;
        }
    }

    public int getState() {
        return state[0];
    }

    public void addHealth(int amount) {
        state[14] = state[14] + amount > MAX_HEALTH ? MAX_HEALTH : state[14] + amount;
    }

    private void applyDamage(int amount) {

        state[14] = state[14] - amount > 0 ? state[14] - amount : 0;
    }

    /**
     * Also clears state[29], so the end flag from getNextState does not outlast a pause toggle.
     */
    public void setPaused(boolean p) {
        state[29] = 0;

        mainSprite.setHidden(p);
        if (mainSprite.getCurrentFrame() < 5) {
            armSprite.setHidden(p);
        }
    }

    /**
     * Type 0 is scored only the first time. Type 1 subtracts 25 * (target + 1), so target 2 gives
     * -75. Type 2 adds 25 and type 3 adds 50. Other types only count. The score goes to both the
     * total and the mission score.
     */
    public void addScore(int type, int target) {
        // counters has four slots, so type must be 0 to 3. The tally is counted before the switch,
        // and type 0 takes it back when it is a repeat.
        int i = 0;
        counters[type]++;
        switch (type) {
            case 0:
                if (counters[type] > 1) {
                    counters[type]--;
                    return;
                }
                i = SCORE_LEVEL;
                break;
            case 1:
                i = -(SCORE_KILL * target + SCORE_KILL);
                break;
            case 2:
                i = SCORE_KILL;
                break;
            case 3:
                i = SCORE_BARREL;
                break;
            default:
                break;
        }
        state[27] += i;
        state[28] += i;
    }

    public void setupTimerBox() {
        boolean used = false;
        // Example: tier 3, variant 2 gives index 7. Counter mode takes the required count from the
        // row's last element and starts at 0/count.
        int index = (GameScreen.tier - 1) * 3 + GameScreen.stageVariant - 1;
        String s = null;
        int x = 0;
        if (objectives[index].length == 3 || objectives[index].length == 5) {
            state[17] = objectives[index][objectives[index].length - 1];
            s = "0/" + state[17];
            state[18] = 1;
            x = 140;
            used = true;
        } else if (GameScreen.tier == 3 && GameScreen.stageVariant == 3) {
            s = "0:00:00";
            // bossTimer is in tenths of a second. Example: 1234 gives 2 minutes and (1234 - 1200)
            // / 10 = 3 seconds.
            state[19] = GameScreen.bossTimer / 600;
            state[20] = (GameScreen.bossTimer - state[19] * 600) / 10;
            state[18] = 2;
            x = 111;
            used = true;
        }

        if (used) {
            timerBox = new TextBox(new String[]
                    {
                            s
                    },
                    x, 0, 100, 100, 0, false, false, true,
                    true, Font.SIZE_SMALL);
        }
    }

    /**
     * Type 6 heals and type 9 adds ammo up to MAX_AMMO. The result is 1 when the item was used and
     * 0 when the value was already full or the type is unknown, so the caller can decide whether
     * to consume it.
     */
    public int useItem(int itemType, int amount) {
        int value = 0;
        switch (itemType) {
            case 6:
                if (MAX_HEALTH - state[14] > 0) {
                    addHealth(amount);
                    value = 1;
                }
                break;

            case 9:
                if (MAX_AMMO - state[22] > 0) {
                    state[22] = state[22] + amount > MAX_AMMO ? MAX_AMMO : state[22] + amount;
                    value = 1;
                }
                break;

            default:
                break;
        }
        return value;
    }

    public void applyAnimation() {
        // The step counter restarts, so the new state's step tables are read from index 0.
        state[11] = 0;
        if (state[0] == 16) {
            if (state[23] == 0) {
                // This replaces the state-16 entry in the shared Constants.frameSequences, so the
                // sequence follows the weapon.
                frameSequences[state[0]] = idleFrames;
            } else {
                frameSequences[state[0]] = jumpFrames;
            }
        }
        mainSprite.setSequence(frameSequences[state[0]]);
        mainSprite.setFrame(0);
        mainSprite.setState(state[12] == -1 ? 4 : 0);
        // Arm frames come in pairs per weapon, and state 16 uses the second frame of the pair.
        armSprite.setFrame(state[0] != 16 ? state[23] * 2 : state[23] * 2 + 1);
        armSprite.setState(state[12] == -1 ? 4 : 0);
        // Keeps the facing at the moment of the change. updateCamera mirrors arm offsets by this
        // slot rather than by the live facing.
        state[30] = state[12];
    }

    /**
     * The mask value for an action is the next state number: 0 refuses and 1 keeps the current
     * state. Returns 1 when the state changed or a mask-1 sequence ended, which makes update call
     * applyAnimation. force ignores the mask and uses action itself as the state.
     */
    public int changeState(int action, boolean force) {
        if (action != -1) {
            // A mask of 4 combined with a turn puts the player back in state 2 after clearing the
            // wall.
            if (actionMask[action] == 4 && state[12] != state[31]) {
                pushOutOfWall();
                state[2] = state[0];
                state[0] = 2;
                actionMask = actionTable[state[0]];
                state[10] = 0;
                state[15] = 0;
                return 1;
            }
            // A mask of 11 leads to state 5 unless a ladder is below.
            if (actionMask[action] == 11 && tileTypes[3] != 1) {
                state[2] = state[0];
                state[0] = 5;
                actionMask = actionTable[state[0]];
                state[10] = 0;
                state[15] = 0;
                return 1;
            }
            // A mask of 12 reached by a sideways key starts a fall in state 15. The body shifts
            // past its left offset, and state[15] records the start height for fall damage.
            if (actionMask[action] == 12 && (state[5] == 1 || state[5] == 0)) {
                state[6] += (mainSprite.leftOffset(mainSprite.getCurrentFrame()) + 1) * state[12];
                state[2] = state[0];
                state[0] = 15;
                actionMask = actionTable[state[0]];
                state[15] = state[7];
                state[10] = 0;
                state[13] = 1;
                return 1;
            }
            if (actionMask[action] != 0 && actionMask[action] != 1 && actionMask[action] != state[0] || force) {
                state[2] = state[0];
                if (!force) {
                    state[0] = actionMask[action];
                } else {
                    state[0] = action;
                }
                actionMask = actionTable[state[0]];
                state[10] = 0;
                state[15] = 0;
                // State 11 snaps to the cell one row down. State 15 records the fall start. State
                // 14 entered from state 4 gets 1 px extra speed per step.
                if (state[0] == 11) {
                    alignToCell(1);
                } else if (state[0] == 15) {
                    state[15] = state[7];
                    pushOutOfWall();
                } else if (state[0] == 14 && state[2] == 4) {
                    state[10] = 1;
                }
                state[13] = state[0] == 15 ? 1 : state[13];
                return 1;
            }
            if (actionMask[action] == 1 && state[11] >= frameSequences[state[0]].length) {
                return 1;
            }
        }
        return 0;
    }

    private void moveAim() {
        // Aim moves 5 against the vertical direction and stays within ±50. Example: 45 becomes 50,
        // but 50 cannot reach 55.
        int step = -5 * state[13];
        if (Math.abs(state[24] + step) < 51) {
            state[24] += step;
        }
    }

    public void update(int keys, int held) {
        // Each update runs in this order: choose the action, change state, restart the animation
        // on a change, take one step, correct the position, then check events and hints, stomps
        // and the camera.
        state[4] = chooseAction(keys, held);
        state[3] = 0;
        state[3] = changeState(state[4], false);
        if (state[3] == 1) {
            applyAnimation();
        }
        // The previous position is kept before the step, and snapToGround and pushOutOfWall
        // compare against it. x moves by the table step plus state[10], mirrored by facing, and y
        // moves by the table step times the vertical direction.
        if (state[11] < frameSequences[state[0]].length) {
            state[8] = state[6];
            state[9] = state[7];
            if (stepX[state[0]] != null) {
                state[6] += (stepX[state[0]][state[11]] + state[10]) * state[12];
            }
            if (stepY[state[0]] != null) {
                state[7] += stepY[state[0]][state[11]] * state[13];
            }
            state[11]++;
            mainSprite.nextFrame();
        }
        // In state 14, the head probe decides the order: with a wall ahead at the head, the player
        // is pushed sideways first, and otherwise snapped vertically first.
        if (state[0] != 14) {
            if (actionMask[13] != 0 && state[8] != state[6]) {
                pushOutOfWall();
            }
            snapToGround();
        } else if (tileTypes[1] == 0) {
            pushOutOfWall();
            snapToGround();
        } else {
            snapToGround();
            pushOutOfWall();
        }
        triggerEvent();
        if (GameScreen.tutorialOn) {
            checkHintZones();
        }
        // An entity is hit only if the fall began above the top of its sprite (state[3] minus
        // sprite height).
        if (state[15] > 0) {
            // landing on an enemy from a fall
            for (int n = 0; n < GameScreen.entityCount; n++) {
                AnimatedSprite sprite = GameScreen.entities[n].getSprite();
                if (GameScreen.entities[n].state[0] >= 24 && mainSprite.overlapsSprite(sprite)
                        && state[15] < GameScreen.entities[n].state[3] - sprite.getSpan()
                        && GameScreen.entities[n].state[27] == 1 && !sprite.isHidden()) {
                    GameScreen.entities[n].takeHit(100, -1);
                }
            }
        }
        updateCamera();
    }

    /**
     * Returns 0 to keep playing, 5 on death or when the boss timer reaches 0, 8 for a completed
     * stage, 7 for a completed variant 3, and 6 for tier 3 variant 3. yTile is the row below the
     * feet.
     */
    public int getNextState() {
        int scene = 0;
        int xTile = state[6] / 24;
        int yTile = state[7] / 24 + 1;
        if (state[14] <= 0 || GameScreen.tier == 3 && GameScreen.stageVariant == 3 && GameScreen.bossTimer == 0) {
            state[29] = 1;

            if (state[14] == 0) {
                messageBox.setText(" 游戏结束 \n 还是再来一次吧！ ");
                GameScreen.getSoundManager().stopAll();
            } else if (GameScreen.bossTimer == 0) {
                messageBox.setText("太晚了！！！");
                GameScreen.getSoundManager().stopAll();
            }

            GameScreen.canvas.repaint();
            GameScreen.canvas.serviceRepaints();
            scene = 5;
            // After the save is cleared, a fresh record is written for the last passed event with
            // health 100, weapon 0 and zero scores. For a checkpoint row the item count is set to
            // its requirement, so its check passes on retry.
            GameScreen.deleteSaveData();

            if (state[21] > 0) {
                int saveX = events[state[21] - 1][2];
                int saveY = events[state[21] - 1][3] + 1;
                state[16] = 0;
                if (events[state[21] - 1].length > 5) {
                    saveX = events[state[21] - 1][7];
                    saveY = events[state[21] - 1][8] + 1;
                    state[16] = events[state[21] - 1][4];
                }

                byte[] progress = {(byte) saveX, (byte) saveY, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) state[16],
                        (byte) state[21]};
                byte[] stage = {(byte) GameScreen.tier, (byte) GameScreen.stageVariant};
                byte[] zero = Operation.intToBytes(0);
                byte[] record = {0, zero[0], zero[1], zero[2], zero[3]};
                GameScreen.saveRecord(progress, 1);
                GameScreen.saveRecord(stage, 3);
                GameScreen.saveRecord(record, 4);
                GameScreen.saveRecord(new byte[counters.length * 4], 5);
            }

            state[18] = 0;
            state[16] = 0;
            timerBox = null;
        }

        int index = (GameScreen.tier - 1) * 3 + GameScreen.stageVariant - 1;
        if (GameScreen.tier == objectives[index][0] && GameScreen.stageVariant == objectives[index][1]) {
            boolean complete = false;
            switch (objectives[index].length) {
                case 3:
                    if (state[16] == objectives[index][2]) {
                        complete = true;
                    }
                    break;
                case 4:
                    // The objective row must equal yTile or yTile - 1, which is the feet row or
                    // the row below it.
                    if (objectives[index][2] == xTile && objectives[index][3] <= yTile
                            && objectives[index][3] >= yTile - 1) {
                        complete = true;
                    }
                    break;
                case 5:
                    if (objectives[index][2] == xTile && objectives[index][3] <= yTile
                            && objectives[index][3] >= yTile - 1
                            && state[16] == objectives[index][4]) {
                        complete = true;
                    }
                    break;
                default:
                    break;
            }
            if (complete) {
                scene = 8;
                if (GameScreen.stageVariant == 3) {
                    scene = 7;
                    if (GameScreen.tier == 3) {
                        scene = 6;
                    }
                }
                state[29] = 1;
                state[18] = 0;
                state[16] = 0;
                timerBox = null;
                // Type 0 scores only once, so completion adds SCORE_LEVEL a single time.
                addScore(0, 1);
                GameScreen.getSoundManager().stopAll();
                messageBox.setText("表现不错，任务完成\n请再接再厉！");
            }
        }
        return scene;
    }

    public String getStatusText() {
        int score = state[27] < 0 ? 0 : state[27];
        int total = state[28];
        int killScore = counters[2] * SCORE_KILL;
        int barrelScore = counters[3] * SCORE_BARREL;
        int completionScore = counters[0] * SCORE_LEVEL;

        // This is the remainder of the mission score after kills, barrels and completion are taken
        // out, so it is the type 1 penalties shown as warnings. Example: completion 500 plus one
        // kill 25 minus 75 gives 450, and 450 - 525 = -75.
        int extra = state[28] - (killScore + barrelScore + completionScore);

        int kills = counters[2];
        int warnings = counters[1];

        // Negative total scores show as 0. The completion line appears only once the stage has
        // been completed.
        statusText = "得分：" + "~" + score + "\n\n" + "任务：" + "~" + total + "\n\n" + kills
                + " 士兵：" + "~" + killScore + "\n" + warnings + " 警报：" + "~" + extra + "\n";
        if (counters[0] > 0) {
            statusText += "任务完成：" + "~" + completionScore;
        }

        return statusText;
    }

}
