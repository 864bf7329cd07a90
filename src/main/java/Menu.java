/** A list in the menu panel: 0 a tab's root list, 1 a sub-menu, 2 a text page. */
public final class Menu {
    /**
     * Shared by every menu: the number of rows one page shows, which keeps the selection on the
     * page and caps a text page's scroll.
     */
    public static int visibleItems;
    public String title;
    public String[] items;
    public int kind;
    public int scroll;
    public int selected;
    public int[] values;
    public Menu parent;
    private boolean wrap;
    private int repeat;

    public Menu(String title, String[] items, int kind, boolean wrap) {
        this.title = title;
        this.items = items;
        this.kind = kind;
        this.wrap = wrap;
    }

    public void select(int index) {
        // Clamp to the rows, then move the window only as far as needed: with 5 rows shown, scroll
        // 0 and index 7, scroll becomes 3.
        selected = Math.max(0, Math.min(items.length - 1, index));
        if (selected < scroll) {
            scroll = selected;
        } else if (selected >= scroll + visibleItems) {
            scroll = selected - visibleItems + 1;
        }
    }

    public void setSelectedText(String text) {
        items[selected] = text;
    }

    public void update() {
        int step = 0;
        if (Pending.isKeyPressedOnce(1)) {
            step = -1;
        } else if (Pending.isKeyPressedOnce(2)) {
            step = 1;
        } else if ((Pending.lastKey == 1 || Pending.lastKey == 2) && Pending.isKeyDown(Pending.lastKey)) {
            // a held key repeats after a moment
            if (++repeat > 5) {
                step = Pending.lastKey == 1 ? -1 : 1;
            }
        } else {
            repeat = 0;
        }
        if (step == 0) {
            return;
        }
        if (kind == 2) {
            // A text page scrolls instead of selecting; with fewer rows than fit, the bound goes
            // negative and scroll stays 0.
            scroll = Math.max(0, Math.min(items.length - visibleItems, scroll + step));
            return;
        }
        int next = selected + step;
        if (wrap) {
            // With 4 rows, -1 becomes 3 and 4 becomes 0.
            next = (next + items.length) % items.length;
        }
        select(next);
    }
}
