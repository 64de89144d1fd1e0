/*
 * Node that adds a string data element and the offset of the next node.
 */
package COM.Lanrizo.Metaphrase.Server;

class Node_D extends Node {
	String dataElement;
	int nextNodeOffset;
}
