/** A tile visited by GameWorld.findPath. */
public final class PathNode {
    public PathNode parent;
    public int row;
    public int col;
    /**
     * Both are stored as given; nothing here adds them or checks their range.
     */
    public int cost;
    public int estimate;
    // 1 open, 2 closed
    public int state;

    public PathNode(PathNode parent, int row, int col, int cost, int estimate) {
        this.parent = parent;
        this.row = row;
        this.col = col;
        this.cost = cost;
        this.estimate = estimate;
        // Each new node starts open.
        this.state = 1;
    }
}
