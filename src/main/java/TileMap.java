/*
 * Loads a tile map from a resource holding width and height as shorts followed by one byte per
 * cell, turns each byte code used into an image once, and draws the part under the camera. Each
 * code keeps the tile index in its low 5 bits and orientation in the upper 3, so the
 * classification tables match on the index alone. Point queries go through getTileAt, where an
 * actor in state 15 or the checkpoint sprite can stand in for the tile, and through
 * getPassableTile, which also tests a per-tile polygon. setCamera moves the view that paint draws.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    Image[] tileImages;
    byte[] tileData = null;
    private Image background;
    private Image[] spareImages;
    private int viewOffsetY;
    private int viewOffsetX;
    private int marginLeft;
    private int marginTop;
    private int mapHeight;
    private int mapWidth;
    /**
     * Static, so it is shared by all maps: getTileAt resets it to -1, and hitsActor sets it to 15
     * for an actor hit or 32 for the checkpoint sprite.
     */
    public static int hitTarget;
    /**
     * Indexed by tile index 0 to 31, these pair the x and y vertex arrays of each tile's polygon,
     * with null meaning the tile has none.
     */
    private byte[][] collisionMasks;
    private byte[][] collisionOffsets;
    private final int tileHeight;
    private final int tileWidth;
    private final int tileCount;
    private int cameraX = 0;
    private int cameraY = 0;
    // Sum of horizontal camera movements
    private int scrollDelta;
    private int[] solidTiles;
    private int[] hazardTiles;
    private int[] doorTiles;
    private int[] platformTiles;
    private int[] climbableTiles;
    private int[] ladderTiles;
    private int[] spikeTiles;
    private int[] bridgeTiles;
    private int[] deadlyTiles;
    private int[] wallTiles;

    public TileMap(String path, String mapPath, boolean mirrored, String tilePrefix, int frameWidth, int mLeft, int mTop, int vOffX,
                  int vOffY, int[] solidT, int[] platfT, int[] climbT, int[] ladderT, int[] bridgeT, int[] deadlT,
                  int[] wallT, int[] spikeT, int[] hazardT, int[] doorT, byte[][] collisionMasks, byte[][] collisionOffsets) {
        this.scrollDelta = 0;
        // The frame strip serves only during construction and is cleared and dropped once
        // tileImages holds the frames needed.
        FrameStrip frames = new FrameStrip();
        // Tables must be set before the image loop below, because that loop calls isPlatform.
        this.setTileTables(solidT, platfT, climbT, ladderT, bridgeT, deadlT, wallT, spikeT, hazardT, doorT);
        frames.loadFrames(path, frameWidth, mirrored);

        this.tileCount = frames.getCount();
        // Tile size comes from frame 0, and all map arithmetic uses that one size.
        this.tileWidth = frames.getFrame(0, 0).getWidth();
        this.tileHeight = frames.getFrame(0, 0).getHeight();
        hitTarget = -1;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(mapPath));

        try {
            // Width and height are read as signed big-endian shorts, as DataInputStream defines.
            // On a read error the exception is printed and construction goes on with whatever was
            // read.
            this.mapWidth = stream.readShort();
            this.mapHeight = stream.readShort();
            this.tileData = new byte[this.mapWidth * this.mapHeight];
            stream.readFully(this.tileData, 0, this.mapWidth * this.mapHeight);
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                stream.close();
                stream = null;
                System.gc();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // There are 256 slots, one per byte code, filled only for codes that appear on the map, so
        // each distinct code builds or loads its image once.
        this.tileImages = new Image[256];

        for(int i = 0; i < this.mapWidth * this.mapHeight; ++i) {
            int code = this.tileData[i] & 255;
            if (this.tileImages[code] == null) {
                int tileIndex = code & 31;
                // Bits 5 and 6 shifted left by 3 give frame flags 0, 256, 512 or 768, and bit 7
                // adds 8192. For example, code 227 gives tile 3 with flags 768 | 8192.
                int flags = (code & 96) << 3;
                if (tilePrefix != null && this.isPlatform(tileIndex)) {
                    // Variant 0..3 comes from bits 5-6, plus 4 when bit 7 is set, so code 229
                    // loads tilePrefix + "5_7.png".
                    int variant = (code & 96) >> 5;
                    if ((code & 128) == 128) {
                        variant += 4;
                    }

                    this.tileImages[code] = Operation.loadImage("/" + tilePrefix + tileIndex + "_" + variant + ".png");
                } else {
                    if ((code & 128) == 128) {
                        flags |= 8192;
                    }

                    this.tileImages[code] = frames.getFrame(tileIndex, flags);
                }
            }
        }

        this.marginLeft = mLeft;
        this.marginTop = mTop;
        // Stored relative to the margins, so paint adds the margins back to get the right and
        // bottom edges vOffX and vOffY.
        this.viewOffsetX = vOffX - mLeft;
        this.viewOffsetY = vOffY - mTop;
        frames.clear();
        frames = null;
        this.collisionMasks = collisionMasks;
        this.collisionOffsets = collisionOffsets;
    }

    /**
     * tileData is kept, so tile queries still answer after the images are dropped.
     */
    public void release() {
        if (this.tileImages != null) {
            for(int i = 0; i < this.tileImages.length; ++i) {
                this.tileImages[i] = null;
            }
        }

        this.tileImages = null;
        this.background = null;
    }

    public int getViewOffsetY() {
        return this.viewOffsetY;
    }

    public int getViewOffsetX() {
        return this.viewOffsetX;
    }

    public int getMarginLeft() {
        return this.marginLeft;
    }

    public int getMarginTop() {
        return this.marginTop;
    }

    public int getMapHeight() {
        return this.mapHeight;
    }

    public int getMapWidth() {
        return this.mapWidth;
    }

    public int getTileHeight() {
        return this.tileHeight;
    }

    /**
     * Returns the tile code as 0..255, so code 255 stays apart from the -1 of points off the map.
     * An actor with state 15 or the checkpoint sprite under the point replaces the tile with
     * GameScreen.doorTile or GameScreen.checkpointTile.
     */
    public int getTileAt(int x, int y) {
        hitTarget = -1;
        // x >= 0 and y >= 0 are tested separately because Java division rounds toward zero, so x =
        // -5 with 16-pixel tiles would otherwise give column 0.
        if (x >= 0 && y >= 0 && x / this.tileWidth < this.mapWidth && y / this.tileHeight < this.mapHeight) {
            if (this.hitsActor(x, y)) {
                switch(hitTarget) {
                    case 15:
                        return GameScreen.doorTile;
                    case 32:
                        return GameScreen.checkpointTile;
                    default:
                        break;
                }
            }

            return this.tileData[y / this.tileHeight * this.mapWidth + x / this.tileWidth] & 255;
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 off the map or for negative input, 0 when the tile has a polygon and the point
     * lies outside it, and otherwise the tile index 0 to 31 without its orientation bits. Both
     * in-tile coordinates are taken modulo tileWidth.
     */
    public int getPassableTile(int x, int y) {
        if (x >= 0 && y >= 0) {
            int tile = this.getTileAt(x, y);
            if (tile == -1) {
                return -1;
            } else {
                int orientation = tile >> 5;
                tile &= 31;
                return this.collisionMasks != null && this.collisionMasks[tile] != null && !this.polygonHit(x % this.tileWidth, y % this.tileWidth, this.collisionMasks[tile], this.collisionOffsets[tile], orientation) ? 0 : tile;
            }
        } else {
            return -1;
        }
    }

    public int getTileWidth() {
        return this.tileWidth;
    }

    public int getCameraX() {
        return this.cameraX;
    }

    public int getCameraY() {
        return this.cameraY;
    }

    public void setBackground(String name) {
        this.background = Operation.loadImage(name);
    }

    /**
     * Maps the point back into the polygon's unrotated frame, then checks which side of each edge
     * it lies on. Bit value 2 of path flips y and toggles the x-flip bit, 4 flips x, and 1 swaps
     * axes. The point is inside only when every edge's cross product is zero or below, so points
     * on an edge count, and an empty vertex array always counts as a hit. Example with tileWidth
     * 16 and path 2: y 3 becomes 12, and x is then mirrored as if path were 6.
     */
    private boolean polygonHit(int x, int y, byte[] vectorsX, byte[] vectorsY, int path) {
        int inside = 0;
        if ((path & 2) != 0) {
            y = this.tileWidth - y - 1;
            path ^= 4;
        }

        if ((path & 4) != 0) {
            x = this.tileWidth - x - 1;
        }

        if ((path & 1) != 0) {
            int tmp = x;
            x = this.tileWidth - y - 1;
            y = tmp;
        }

        for(int i = 0; i < vectorsX.length; ++i) {
            int next = i < vectorsX.length - 1 ? i + 1 : 0;
            inside += (y - vectorsY[i]) * (vectorsX[next] - vectorsX[i]) - (x - vectorsX[i]) * (vectorsY[next] - vectorsY[i]) <= 0 ? 1 : 0;
        }

        return inside == vectorsX.length;
    }

    public boolean isSolid(int code) {
        return this.containsTile(this.solidTiles, code);
    }

    public boolean isHazard(int code) {
        return this.containsTile(this.hazardTiles, code);
    }

    public boolean isDoor(int code) {
        return this.containsTile(this.doorTiles, code);
    }

    public boolean isLadder(int code) {
        return this.containsTile(this.ladderTiles, code);
    }

    public boolean isSpike(int code) {
        return this.containsTile(this.spikeTiles, code);
    }

    public boolean isBridge(int code) {
        return this.containsTile(this.bridgeTiles, code);
    }

    public boolean isDeadly(int code) {
        return this.containsTile(this.deadlyTiles, code);
    }

    /**
     * Scans GameScreen.entities up to entityCount for actors in state 15, boxing each around its
     * position with the current frame's offsets and y moved down one pixel. x must lie strictly
     * inside the box, while y may touch its top or bottom. If no actor matches, the checkpoint
     * sprite's frame 0 box is tried with the same test, and the first hit sets hitTarget.
     */
    public boolean hitsActor(int x, int y) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        for(int i = 0; i < GameScreen.entityCount; ++i) {
            if (GameScreen.entities[i] != null && GameScreen.entities[i].state[0] == 15) {
                AnimatedSprite sprite = GameScreen.entities[i].getSprite();
                int actorX = GameScreen.entities[i].state[2];
                int actorY = GameScreen.entities[i].state[3] + 1;
                right = actorX + sprite.rightOffset(sprite.getCurrentFrame());
                left = actorX - sprite.leftOffset(sprite.getCurrentFrame());
                top = actorY - sprite.topOffset(sprite.getCurrentFrame());
                bottom = actorY + sprite.bottomOffset(sprite.getCurrentFrame());
                if (x > left && x < right && y >= top && y <= bottom) {
                    hitTarget = GameScreen.entities[i].state[0];
                    return true;
                }
            }
        }

        right = MissionScreen.checkpointSprite.getPosX() + MissionScreen.checkpointSprite.rightOffset(0);
        left = MissionScreen.checkpointSprite.getPosX() - MissionScreen.checkpointSprite.leftOffset(0);
        top = MissionScreen.checkpointSprite.getPosY() - MissionScreen.checkpointSprite.topOffset(0);
        bottom = MissionScreen.checkpointSprite.getPosY() + MissionScreen.checkpointSprite.bottomOffset(0);
        if (x > left && x < right && y >= top && y <= bottom) {
            hitTarget = 32;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches on the low 5 bits, so a code and its rotated or mirrored forms share one
     * classification, as 35 and 3 do. The value -1 and a null table match nothing.
     */
    private boolean containsTile(int[] tiles, int value) {
        if (tiles != null && value != -1) {
            int tile = value & 31;

            for(int i = 0; i < tiles.length; ++i) {
                if (tile == tiles[i]) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public boolean isWall(int value) {
        return this.containsTile(this.wallTiles, value);
    }

    public boolean isPlatform(int value) {
        return this.containsTile(this.platformTiles, value);
    }

    public boolean isClimbable(int value) {
        return this.containsTile(this.climbableTiles, value);
    }

    /**
     * Finds the first row and column under the camera and the offsets of their top-left corners,
     * then draws whole tiles up to marginTop + viewOffsetY and marginLeft + viewOffsetX, skipping
     * cells off the map.
     */
    public void paint(Graphics g) {
        int row = this.cameraY / this.tileHeight;
        int startY = -(this.cameraY % this.tileHeight) + this.marginTop;
        int rowOffset = row * this.mapWidth;
        int startCol = (this.cameraX + this.marginLeft) / this.tileWidth;
        // Java's % keeps the dividend's sign. With cameraX + marginLeft = -5 and 16-pixel tiles,
        // this gives column 0 at x 5, and the correction moves it to column -1 at x -11, which the
        // bounds check then skips.
        int startX = -((this.cameraX + this.marginLeft) % this.tileWidth);
        if (startX > 0) {
            startX -= this.tileWidth;
            --startCol;
        }

        int i;
        // The background is tiled across the canvas width at y 15, and without one the 176 by 204
        // area is filled with colour 0.
        if (this.background != null) {
            for(i = 0; i <= GameScreen.getCanvas().getWidth() / this.background.getWidth(); ++i) {
                g.drawImage(this.background, i * this.background.getWidth(), 15, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
        }

        int bottom = this.marginTop + this.viewOffsetY;
        int right = this.marginLeft + this.viewOffsetX;

        for(int y = startY; y < bottom; y += this.tileHeight) {
            int col = startCol;

            for(int x = startX; x < right; x += this.tileWidth) {
                if (col >= 0 && row >= 0 && col < this.mapWidth && row < this.mapHeight) {
                    int tile = this.tileData[rowOffset + col] & 255;
                    // Code 0 is never drawn, so the background shows through there.
                    if (tile != 0) {
                        g.drawImage(this.tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                ++col;
            }

            rowOffset += this.mapWidth;
            ++row;
        }

    }

    public void setTileTables(int[] solidT, int[] platfT, int[] climbT, int[] ladderT, int[] bridgeT, int[] deadlT,
                              int[] wallT, int[] spikeT, int[] hazardT, int[] doorT) {
        this.solidTiles = solidT;
        this.platformTiles = platfT;
        this.climbableTiles = climbT;
        this.ladderTiles = ladderT;
        this.bridgeTiles = bridgeT;
        this.deadlyTiles = deadlT;
        this.wallTiles = wallT;
        this.spikeTiles = spikeT;
        this.hazardTiles = hazardT;
        this.doorTiles = doorT;
    }

    /**
     * scrollDelta adds the old x minus the new x, so moving the camera right by 8 lowers it by 8,
     * and setCameraY leaves it alone.
     */
    public void setCamera(int x, int y) {
        if (this.cameraX != x) {
            this.scrollDelta += this.cameraX - x;
        }
        this.cameraX = x;
        this.cameraY = y;
    }

    public void setCameraY(int y) {
        this.cameraY = y;
    }
}
