/**
 * A singly linked list node. setNext returns the new successor so calls can chain.
 */
final class Entry {
    String label;
    int score;
    int level;
    private Entry next;

    public Entry(final GameSession gameSession, final String label, final int score, final int level) {
        this.label = label;
        this.score = score;
        this.level = level;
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
