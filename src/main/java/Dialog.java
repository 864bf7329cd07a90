/*
 * Holds one map thing's position, collision box, facing, animation and text state. tick runs once
 * a frame: a bubble (kind 4) types out three more letters, a character follows a route or walks by
 * dx/dy, and then the animation advances and activate copies the position into drawn pixels. Only
 * the player is held to walkable tiles and checked against warps. read and serialize handle the
 * same fields in the same order, so a saved thing comes back with its position, box, flags and
 * current animation.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Every thing on the map: kind 0 a prop or decoration, 1 a character, 4 a speech bubble or a
 * text panel. Positions are in 1/256 px on 24-px tiles, at the middle of the thing's foot.
 */
public final class Dialog {
    /**
     * This must be set before tick, tile lookups, or a read that brings back a talk script, since
     * all of them go through it.
     */
    public static GameWorld world;
    public Animation anim;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int kind;
    public int type;
    public boolean visible;
    // [0] level, [1] walking, [2] first line shown, [3] lines per page, [5] route index,
    // [6] bubble style, [7] draw offset y, [8] character
    public byte[] state = new byte[9];
    // [4] id, [5] 300 for the player, [6] anchor, [7]/[8] pointer x/y, [9] portrait
    public int[] props = new int[10];
    // [0] placed by a script, [1] loops its route / is a bubble, [2] said its refusal, [3] a dealer, [5] moved by a script
    public boolean[] flags = new boolean[6];
    // [0] route (row, col pairs), [1] pause per point, [2] script header released at the route's end, [3] table cells
    public int[][] script = new int[4][];
    public int[][][] talkScript = new int[1][][];
    public String[][] lines = new String[1][];
    /**
     * One of eight directions, 0 up and clockwise to 7, as walk picks them; it starts at 4, facing
     * down.
     */
    private int facing = 4;
    /**
     * Ticks still to wait at a route point before walking on.
     */
    private int pause;
    private String text;
    private int font;
    /**
     * shown counts the letters typed so far, and page is the first line they were counted from.
     */
    private int shown;
    private int page;

    public static Dialog spawn(int kind, int x, int y) {
        Dialog d = new Dialog();
        d.kind = kind;
        d.x = x;
        d.y = y;
        // An id of -1 means none.
        d.props[4] = -1;
        return d;
    }

    public static Dialog createAt(int kind, int row, int col) {
        return spawn(kind, center(col), center(row));
    }

    public static Dialog createProp(int kind, int x, int y) {
        return spawn(kind, x << 8, y << 8);
    }

    private static int center(int tile) {
        // The centre of a tile in 1/256 px; + binds tighter than <<, so tile 3 gives (84) << 8 =
        // 21504.
        return tile * 24 + 12 << 8;
    }

    public static Dialog read(DataInputStream in, boolean full) throws IOException {
        // The order here must match serialize field for field.
        Dialog d = spawn(in.readByte(), in.readInt(), in.readInt());
        d.setType(in.readByte());
        d.boxX = in.readInt();
        d.boxY = in.readInt();
        d.boxW = in.readInt();
        d.boxH = in.readInt();
        d.facing = in.readByte();
        d.state = Pending.readBytes(in);
        d.props = Pending.readInts(in);
        d.flags = Pending.readBools(in);
        // Frame and elapsed time are not saved, so the animation starts again from its first
        // frame, looping.
        d.anim.set(in.readShort(), 0);
        if (in.readBoolean()) {
            // Only the script's key is saved, and world.getScript finds the script again from it.
            d.talkScript[0] = world.getScript(in.readInt());
        }
        // routes and table cells stay only within an episode
        for (int i = 0; i < 4; i++) {
            int[] part = Pending.readInts(in);
            // An empty array comes back as null, and every part is dropped when full is false.
            d.script[i] = part.length == 0 || !full ? null : part;
        }
        return d;
    }

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeInt(x);
        out.writeInt(y);
        out.writeByte(type);
        out.writeInt(boxX);
        out.writeInt(boxY);
        out.writeInt(boxW);
        out.writeInt(boxH);
        out.writeByte(facing);
        Pending.write(state, out);
        Pending.write(props, out);
        Pending.write(flags, out);
        out.writeShort(anim.currentAnimation);
        out.writeBoolean(talkScript[0] != null);
        if (talkScript[0] != null) {
            // The first int of the talk script's first row is the key that read hands back to
            // world.getScript.
            out.writeInt(talkScript[0][0][0]);
        }
        for (int i = 0; i < 4; i++) {
            Pending.write(script[i], out);
        }
        return bytes.toByteArray();
    }

    public void setType(int type) {
        this.type = type;
        // A fresh holder over the loaded sheet GameWorld.sprites[type], so this thing plays its
        // own frames; that sheet must already be loaded.
        anim = new Animation(GameWorld.sprites[type]);
        anim.set(0, 0);
    }

    private byte[] row() {
        // state[8] picks the character's row: 2 + quadrant stands, 6 + quadrant walks, and 10 is
        // the pose reset sets.
        return Pending.characterTable[state[8]];
    }

    // the standing animation for the way the character faces
    public void idle() {
        if (kind == 1) {
            anim.set(row()[2 + GameWorld.directionQuadrant(facing)], 0);
        }
    }

    public void setBounds(int w, int h) {
        // The box is centred on the position: w 16 gives boxX -2048 and boxW 4096, reaching 8 px
        // each side.
        boxX = -(w << 8) / 2;
        boxY = -(h << 8) / 2;
        boxW = w << 8;
        boxH = h << 8;
    }

    public void moveX(int d) {
        x += d;
    }

    public void moveY(int d) {
        y += d;
    }

    public void setRow(int row) {
        y = center(row);
    }

    public void setCol(int col) {
        x = center(col);
    }

    public void setX(int value) {
        x = value;
    }

    public void setY(int value) {
        y = value;
    }

    public int tileRow(int yOffset) {
        return GameWorld.toTile(y + yOffset);
    }

    public int tileCol() {
        return GameWorld.toTile(x);
    }

    public void face(int dir) {
        facing = dir;
        idle();
    }

    public void stop() {
        dx = 0;
        dy = 0;
        if (state[1] != 0) {
            state[1] = 0;
            idle();
        }
    }

    public boolean isMoving() {
        return state[1] != 0;
    }

    public void reset() {
        if (kind == 1) {
            anim.set(row()[10], 0);
        }
    }

    public void activate() {
        anim.x = GameWorld.scale(x >> 8);
        anim.y = GameWorld.scale(y >> 8);
    }

    public int[] currentTile(boolean usable) {
        return tile(tileRow(0), tileCol(), usable);
    }

    public int[] facingTile(boolean usable) {
        int quadrant = GameWorld.directionQuadrant(facing);
        // Quadrant 0 is up, 1 right, 2 down and 3 left; facing down from row 5, column 7 gives row
        // 6.
        return tile(tileRow(0) + (quadrant == 0 ? -1 : quadrant == 2 ? 1 : 0), tileCol() + (quadrant == 1 ? 1 : quadrant == 3 ? -1 : 0), usable);
    }

    // {row, col, tile}; a usable tile is a table cell or a lottery spot
    private int[] tile(int row, int col, boolean usable) {
        int t = world.tileAt(row, col);
        if (usable && Pending.indexOf(Pending.doorTiles, t) == -1 && t != 80 && t != 94) {
            return null;
        }
        return new int[]{row, col, t};
    }

    private boolean fits(int nx, int ny) {
        // Only the four corners are tested. The last pixel is at boxW - 1, so a box ending exactly
        // on a tile edge does not reach into the next tile.
        int left = GameWorld.toTile(nx + boxX);
        int right = GameWorld.toTile(nx + boxX + boxW - 1);
        int top = GameWorld.toTile(ny + boxY);
        int bottom = GameWorld.toTile(ny + boxY + boxH - 1);
        return world.isWalkable(top, left) && world.isWalkable(top, right) && world.isWalkable(bottom, left) && world.isWalkable(bottom, right);
    }

    public void tick() {
        if (kind == 4) {
            // When the page moves on through state[2], typing starts over.
            if (state[2] != page) {
                page = state[2];
                shown = 0;
            }
            // Three letters a tick; isFinished clamps the count to the page's length.
            shown += 3;
            return;
        }
        if (kind == 1) {
            if (script[0] != null) {
                followRoute();
            } else if (dx != 0 || dy != 0) {
                walk(dx, dy);
                // Only walking by dx/dy checks warps; a route never does.
                if (this == world.player) {
                    checkWarps();
                }
            } else {
                stop();
            }
        }
        anim.tick(60);
        activate();
    }

    private void walk(int mx, int my) {
        // The direction comes from the signs of the step; (512, -512), up and right, gives 1.
        int dir = mx == 0 ? (my < 0 ? 0 : 4) : mx > 0 ? (my < 0 ? 1 : my > 0 ? 3 : 2) : (my < 0 ? 7 : my > 0 ? 5 : 6);
        boolean moved = false;
        // Things other than the player pass through walls.
        boolean free = this != world.player;
        // x and y are tried apart, so a blocked diagonal still slides along the wall on the free
        // axis.
        if (mx != 0 && (free || fits(x + mx, y))) {
            x += mx;
            moved = true;
        }
        if (my != 0 && (free || fits(x, y + my))) {
            y += my;
            moved = true;
        }
        // The walking animation is set only on starting or turning, so it is not restarted every
        // tick.
        if (state[1] == 0 || dir != facing) {
            facing = dir;
            state[1] = 1;
            anim.set(row()[6 + GameWorld.directionQuadrant(dir)], 0);
        }
        // Blocked on both axes, the velocity is cleared, so the next tick's stop() brings back the
        // standing pose.
        if (!moved) {
            dx = 0;
            dy = 0;
        }
    }

    private void followRoute() {
        if (pause > 0) {
            pause--;
            return;
        }
        int[] route = script[0];
        // Point n of the route starts at 2n.
        int at = state[5] * 2;
        if (at >= route.length) {
            endRoute();
            return;
        }
        int tx = center(route[at + 1]);
        int ty = center(route[at]);
        // 1024 is 4 px a tick for the player and 512 is 2 px for others.
        int speed = this == world.player ? 1024 : 512;
        // The step is clamped so the thing lands exactly on the point: with 1500 left at speed
        // 512, it moves 512, 512, 476.
        int mx = Math.max(-speed, Math.min(speed, tx - x));
        int my = Math.max(-speed, Math.min(speed, ty - y));
        if (mx == 0 && my == 0) {
            state[5]++;
            if (script[1] != null && state[5] < script[1].length) {
                // The index is read after the increment, so entry n is waited before walking to
                // point n, and entry 0 is never used here.
                pause = script[1][state[5]];
            }
            return;
        }
        walk(mx, my);
    }

    private void endRoute() {
        state[5] = 0;
        // A looping route starts again from its first point and is kept.
        if (flags[1]) {
            return;
        }
        script[0] = null;
        stop();
        if (script[2] != null) {
            // The header's field 5 is set to -1 and the reference dropped, so this happens once.
            script[2][5] = -1;
            script[2] = null;
        }
        // A thing whose route ends off the map (tile -1) is removed.
        if (world.tileAt(tileRow(0), tileCol()) == -1) {
            world.removeActor(this, false);
        }
    }

    // the player standing on a warp's span is sent on
    private void checkWarps() {
        int row = tileRow(0);
        int col = tileCol();
        for (int i = 0; i < Pending.warpTable.length; i++) {
            byte[] warp = Pending.warpTable[i];
            // A warp row is level, column from, row from, column to, row to, both ends inclusive;
            // the first match wins.
            if (warp[0] == world.levelId && col >= warp[1] && col <= warp[3] && row >= warp[2] && row <= warp[4]) {
                world.pendingTeleport = i;
                return;
            }
        }
    }

    public int compareDepth(Dialog other) {
        // Positive when this thing's foot is further down than the other's.
        return y - other.y;
    }

    public void draw(Graphics g, int ox, int oy) {
        if (kind != 4) {
            // state[7] shifts only characters up or down.
            anim.draw(g, anim.x + ox, anim.y + oy + (kind == 1 ? state[7] : 0));
            return;
        }
        // the lines of this page appear a few letters a frame
        String[] typed = new String[lines[0].length];
        System.arraycopy(lines[0], 0, typed, 0, typed.length);
        int left = shown;
        // The letter budget runs over the page's lines: with shown 7 and lines "abcde" and "fgh",
        // the first is whole and the second "fg". Lines before state[2] keep their full text.
        for (int i = state[2]; i < typed.length; i++) {
            typed[i] = typed[i].substring(0, Math.max(0, Math.min(typed[i].length(), left)));
            left -= lines[0][i].length();
        }
        // props[7] is in 1/256 px; -1 means the bubble has no pointer.
        int pointer = props[7] == -1 ? -1 : GameWorld.scale(props[7] >> 8) + ox;
        GameWorld.drawBubble(g, x >> 8, y >> 8, boxW, boxH, typed, state[3], state[2], props[6], pointer, pointer == -1 ? -1 : 0, true,
                props[9] == GameWorld.HASH_PLAYER ? 0 : -1);
    }

    public void setText(String text, int font) {
        this.text = text;
        this.font = font;
    }

    // wraps the text to the bubble and sizes it
    public void layoutText() {
        // A player portrait takes its width plus 5 px of room beside the text.
        int inset = props[9] == GameWorld.HASH_PLAYER ? GameWorld.portraits[0].width + 5 : 0;
        lines[0] = Pending.wrapText(text, GameCanvas.screenWidth - 26 - inset, font);
        state[2] = 0;
        // Style 1 always shows 3 lines a page; otherwise as many lines as fit in the screen height
        // less 60 px, but no more than the text has.
        state[3] = (byte) (state[6] == 1 ? 3 : Math.min(lines[0].length, (GameCanvas.screenHeight - 60) / Pending.fontMetrics[font]));
        int widest = 0;
        for (int i = 0; i < lines[0].length; i++) {
            widest = Math.max(widest, Pending.stringWidth(font, lines[0][i]));
        }
        // Style 1 spans the screen less 6 px; otherwise the widest line plus 10 px padding and the
        // portrait's room.
        boxW = state[6] == 1 ? GameCanvas.screenWidth - 6 : widest + 10 + inset;
        boxH = Math.min(lines[0].length, state[3]) * Pending.fontMetrics[font] + 10;
        shown = 0;
    }

    public boolean isFinished() {
        int total = 0;
        // Only the current page's letters are counted, lines state[2] up to state[2] + state[3].
        for (int i = state[2]; i < lines[0].length && i < state[2] + state[3]; i++) {
            total += lines[0][i].length();
        }
        // Clamping stops shown from running past the page, so the next page's typing starts from a
        // known count.
        if (shown > total) {
            shown = total;
        }
        return shown >= total;
    }
}
