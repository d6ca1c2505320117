/**
 * Linked node with a byte grid position, direction and depth; the x and y arguments are narrowed
 * to byte when stored.
 */
final class TileNode {

	byte depth;
	TileNode next;
	byte direction;
	private final HexMapCanvas owner;
	byte posX;
	byte posY;

	public TileNode(HexMapCanvas parent, int x, int y, byte tileDirection, byte tileDepth) {
		owner = parent;
		posX = (byte)x;
		posY = (byte)y;
		direction = tileDirection;
		depth = tileDepth;
		next = null;
	}
}
