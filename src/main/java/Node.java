/**
 * Position and size are bytes, so values outside -128..127 wrap.
 */
final class Node {
    byte x;
    byte y;
    byte width;
    byte height;
    Node next;

    public Node(final GameSession gameSession, final int n, final int n2, final byte width, final byte height) {
        this.x = (byte) n;
        this.y = (byte) n2;
        this.width = width;
        this.height = height;
        this.next = null;
    }
}
