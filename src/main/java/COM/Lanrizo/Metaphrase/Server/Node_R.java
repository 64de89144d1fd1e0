/*
 * Node holding 26 child offsets; toString prints its own offset, then every child offset.
 */
package COM.Lanrizo.Metaphrase.Server;

class Node_R extends Node {
	int[] child = new int[26];

	public String toString() {
		String string = "Node_R: " + nodeOffset + " Children: ";
		for (int i = 0; i < child.length; i++) {
			string = string + child[i] + " ";
		}
		return string;
	}

}
