/** A touch area on the screen: it stands for a key, a menu tab or a menu row. */
public final class HitArea {
    public int x;
    public int y;
    public int width;
    public int height;
    // key mask pressed by a touch, or -1 for a menu tab or row
    public int keyMask = -1;
    // 1 a menu tab, 0 a menu row
    public int type = -1;
    public int index;

    public HitArea(int x, int y, int width, int height, int keyMask) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.keyMask = keyMask;
    }

    public HitArea(int x, int y, int width, int height, int type, int index) {
        this(x, y, width, height, -1);
        this.type = type;
        this.index = index;
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
