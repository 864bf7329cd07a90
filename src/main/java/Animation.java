/*
 * Loads a sheet's frame table once and cuts one Sprite per frame, while each holder keeps its own
 * playback state: animation, frame, elapsed time, mode and an optional sequence. set or
 * setSequence picks what plays, tick moves it on by milliseconds, and width, minX, draw and the
 * like read the current frame's row of the table. The sharing constructor reuses the table and
 * pieces of a loaded sheet, so many things can animate one sheet independently.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet: its animations and the one now playing. The sheet is NAME.png with
 * NAME.dat beside it: short count, then for each animation int data, byte frames and for
 * each frame short x, y, width, height, anchorX, anchorY, milliseconds.
 */
public final class Animation {
    public String name;
    // per animation: {data, frame count, then x, y, width, height, anchorX, anchorY, ms per frame}
    public int[][] frames;
    // the animation now set
    public int currentAnimation;
    // where the anchor stands, in drawn pixels (set by Dialog)
    public int x;
    public int y;
    private Sprite[][] pieces;
    private int frame;
    private int elapsed;
    private int mode;
    private boolean playing;
    private byte[] sequence;

    public Animation(String name) {
        this.name = name;
        Sprite sheet = new Sprite(name + ".png");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Pending.loadResource(name + ".dat")));
            int count = in.readShort();
            frames = new int[count][];
            pieces = new Sprite[count][];
            for (int i = 0; i < count; i++) {
                int data = in.readInt();
                int n = in.readByte();
                // A row holds two header ints and seven per frame; for example, 3 frames give 23
                // ints, with frame j's fields starting at 2 + 7j.
                frames[i] = new int[2 + 7 * n];
                frames[i][0] = data;
                frames[i][1] = n;
                pieces[i] = new Sprite[n];
                for (int j = 0; j < n; j++) {
                    for (int k = 0; k < 7; k++) {
                        frames[i][2 + 7 * j + k] = in.readShort();
                    }
                    int at = 2 + 7 * j;
                    // Only the first four fields cut the piece from the sheet; the anchor and the
                    // duration stay in the table for field().
                    pieces[i][j] = new Sprite(sheet, frames[i][at], frames[i][at + 1], frames[i][at + 2], frames[i][at + 3]);
                }
            }
            in.close();
        } catch (Exception e) {
            // Any failure while reading leaves an empty table.
            frames = new int[0][];
        }
    }

    /**
     * The table and pieces are shared by reference, while the playback fields start at zero for
     * this holder alone.
     */
    public Animation(Animation sharedSheet) {
        name = sharedSheet.name;
        frames = sharedSheet.frames;
        pieces = sharedSheet.pieces;
    }

    public void dispose() {
        frames = null;
        pieces = null;
    }

    // mode 0 loops, 1 plays once
    public void set(int anim, int mode) {
        currentAnimation = anim;
        this.mode = mode;
        sequence = null;
        restart();
    }

    public void setSequence(byte[] order, int mode) {
        sequence = order;
        this.mode = mode;
        frame = 0;
        elapsed = 0;
        playing = true;
    }

    public void play() {
        playing = true;
    }

    public void restart() {
        frame = 0;
        elapsed = 0;
        playing = true;
    }

    public void randomizeFrame() {
        // Picks a start frame in [0, length) of the sequence if one is set, otherwise of the
        // current animation.
        frame = Pending.randomInt(length());
    }

    private int length() {
        return sequence != null ? sequence.length : frames[currentAnimation][1];
    }

    private int index() {
        // A sequence lists frame indices into the current animation; for example, {0, 2, 1} shows
        // frame 2 at its second step.
        return sequence != null && sequence.length > 0 ? sequence[frame] : frame;
    }

    public void tick(int ms) {
        if (!playing || length() == 0) {
            return;
        }
        elapsed += ms;
        int duration;
        // The loop lets one long tick pass several frames: with 100 ms frames, tick(250) steps
        // twice and keeps 50. A frame of 0 ms is held, since the loop stops on it.
        while (playing && (duration = field(6)) > 0 && elapsed >= duration) {
            elapsed -= duration;
            if (frame + 1 < length()) {
                frame++;
            } else if (mode == 0) {
                frame = 0;
            } else {
                // A one-shot animation stops on its last frame, which stays drawn.
                playing = false;
            }
        }
    }

    private int field(int k) {
        return frames[currentAnimation][2 + 7 * index() + k];
    }

    public int frameData(int anim) {
        return frames[anim][0];
    }

    public int width() {
        return field(2);
    }

    public int height() {
        return field(3);
    }

    public int minX() {
        // The anchor is subtracted: with x 50, anchorX 8 and width 16, the frame spans 42 to 58.
        return x - field(4);
    }

    public int maxX() {
        return minX() + width();
    }

    public int minY() {
        return y - field(5);
    }

    public int maxY() {
        return minY() + height();
    }

    public void draw(Graphics g, int px, int py) {
        // Puts the frame's anchor at (px, py).
        pieces[currentAnimation][index()].draw(g, px - field(4), py - field(5));
    }
}
