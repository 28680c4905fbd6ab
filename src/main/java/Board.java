public final class Board {
    public int rounds;
    public byte mode;
    public byte outcome;
    public int phase;
    public int pendingEvent;
    public int focusSlot;

    public Board(byte pointCount, byte entityCount, GameManager manager) {
    }

    public final void setupPlayer(byte slot, byte speedLevel, byte stamina, byte load) {
    }

    public final void assignRoles(byte carrierIndex, byte specialIndex, byte highlightedIndex, Point[] points) {
    }

    public final Point computeTarget(int index, Point[] points) {
        return points[index];
    }

    public final int slotOf(int slot) {
        return slot;
    }

    public final int slotAt(int slot, int n) {
        return slot;
    }

    public final int gaugeWidth(int a, int b) {
        return 0;
    }
}
