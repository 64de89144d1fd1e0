/*
 * Holds a data offset and seven child values next to the inherited node offset, and prints them
 * all on one line.
 */
package COM.Lanrizo.Metaphrase.Server;

class Node_S extends Node {

    int child[] = new int[7];
    int dataOffset;

    public String toString() {
        String r = "Node_S: "+nodeOffset+
            " Data: "+dataOffset+
            " Children: ";
        for (int i=0;i<child.length;i++) {
            r = r + child[i] +" ";
        }
        return r;

    }


}
