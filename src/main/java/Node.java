/**
 * A step of the distance flood: position, direction and depth are bytes, so values outside
 * -128..127 wrap.
 */
final class Node {
    byte x;
    byte y;
    byte direction;
    byte depth;
    Node next;

    public Node(final GameSession gameSession, final int x, final int y, final byte direction, final byte depth) {
        this.x = (byte) x;
        this.y = (byte) y;
        this.direction = direction;
        this.depth = depth;
        this.next = null;
    }
}
