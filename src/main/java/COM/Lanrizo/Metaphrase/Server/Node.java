/*
 * Base record pairing a node offset with a last-access time, plus a readable toString.
 */
package COM.Lanrizo.Metaphrase.Server;

class Node {
	int nodeOffset;
	long lastAccess;

	public String toString() {
		return "Node: " + nodeOffset + " Last Access: " + lastAccess;
	}
}
