/**
 * Node of a singly linked tile list. Coordinates are cast to byte, so they must fit in -128..127.
 */
final class TileNode {

	byte level;
	TileNode next;
	byte kind;
	private final HexMapCanvas owner;
	byte posX;
	byte posY;

	public TileNode(HexMapCanvas parent, int x, int y, byte tileKind, byte tileLevel) {
		owner = parent;
		posX = (byte)x;
		posY = (byte)y;
		kind = tileKind;
		level = tileLevel;
		next = null;
	}
}
