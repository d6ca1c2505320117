/**
 * Singly linked node holding a label, weight and count; the static getNext and setNext read and
 * relink its private next pointer, and setNext returns the new link.
 */
final class LinkedEntry {

	String label;
	int weight;
	int count;
	private LinkedEntry next;
	private final HexMapCanvas owner;

	public LinkedEntry(HexMapCanvas parent, String label, int weight, int count) {
		owner = parent;
		this.label = label;
		this.weight = weight;
		this.count = count;
		next = null;
	}

	static LinkedEntry getNext(LinkedEntry item) {
		return item.next;
	}

	static LinkedEntry setNext(LinkedEntry item, LinkedEntry link) {
		return item.next = link;
	}
}
