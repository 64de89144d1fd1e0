package COM.Lanrizo.Metaphrase.Server;

class Node_R extends Node {
	/**
	 * Always exactly 26 child entries, and toString prints all of them.
	 */
	int[] child = new int[26];

	public String toString() {
		String string = new StringBuffer("Node_R: ")
				.append(nodeOffset)
				.append(" Children: ")
				.toString();
		for (int i = 0; i < 26; i++) {
			string = new StringBuffer(
					string)
					.append(child[i])
					.append(" ")
					.toString();
		}
		return string;
	}

}
