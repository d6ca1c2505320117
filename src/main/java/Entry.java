/**
 * One link of a singly linked chain holding a label and a column/row position; setNext returns the
 * new successor, so a caller can move its tail pointer forward while appending.
 */
final class Entry {
    String label;
    int col;
    int row;
    private Entry next;

    public Entry(final GameSession gameSession, final String label, final int col, final int row) {
        this.label = label;
        this.col = col;
        this.row = row;
        this.next = null;
    }

    static Entry getNext(final Entry entry) {
        return entry.next;
    }

    static Entry setNext(final Entry entry, final Entry next) {
        entry.next = next;
        return next;
    }
}
