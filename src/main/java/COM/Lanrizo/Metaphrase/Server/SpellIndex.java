/*
 * Stores a word list in a random-access file as a trie keyed on each word's soundex code, and
 * looks up spelling suggestions in it. The file starts with a version string and then the next
 * free logical offset. Node offsets count from baseOffset: the 26-slot root sits at 0, digit nodes
 * take 32 bytes each, and word records are chained and appended at the end. build and add grow the
 * trie, writing each change to disk at once and updating the stored offset; search walks the same
 * path and scores the words it finds there. Two small caches hold recently read digit nodes and
 * word records, keyed by offset.
 */
package COM.Lanrizo.Metaphrase.Server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

public class SpellIndex {
	boolean locked = false;
	File indexFile;
	RandomAccessFile jdx;
	public boolean indexReady = false;
	public static final String version = "sndspell1.0*";
	public static final String defaultName = "SNDSPELL";
	String indexName;
	/**
	 * Twenty-eight zero bytes cover a digit node's seven child slots; newNode adds a fourth zero
	 * int for the data offset, giving 32 bytes.
	 */
	byte[]	nullNode = new byte[28];
	/**
	 * The 12-character version string plus the 4-byte next-offset int, so logical offset 0 is file
	 * byte 16.
	 */
	public static int	baseOffset = version.length() + 4;
	/**
	 * Next free logical offset; each new node is written here, and writeOffset then persists the
	 * new value.
	 */
	int	logicalOffset;
	Hashtable	nodeBuffer, dataBuffer;
	int	bufferCapacity = 5;
	int dataBufferCap = 3;
	int dataBufferLimit = 1;
	/**
	 * Hit count and summed milliseconds between hits on cached digit nodes; their ratio sets
	 * readNode's eviction age.
	 */
	float totalhits, buffertime;
	int	bufferNumber = 0;
	Node_R	root;
	
	static SpellIndex instance;
	/**
	 * Lazily creates one shared index on the default path; synchronized so concurrent first
	 * callers get the same object.
	 */
	public synchronized static SpellIndex instance() {
		if (instance == null) instance = new SpellIndex();
		return instance;
	}

	/**
	 * Builds ./SNDSPELL.JDX from the word list named by the argument, one word a line.
	 */
	public static void main(String[] args) {
		new SpellIndex().build(args[0]);
	}

	/**
	 * Create an index file manager from SNDSPELL.JDX.
	 */
	public SpellIndex() {
		this(defaultName);
	}

	/**
	 * Create an index file manager from the specified path.
	 */
	public SpellIndex(String path) {
		try {
		for (int i=0;i<28;i++) nullNode[i]=(byte)0;
		nodeBuffer = new Hashtable(bufferCapacity);
		dataBuffer = new Hashtable(dataBufferCap);
		totalhits = 0; buffertime = 0;
		indexFile = new File(path + ".JDX");
		if (indexFile.exists()) {
			try {
				jdx = new RandomAccessFile(indexFile, "rw");
				// The int just before baseOffset holds the next free offset that writeOffset
				// stored.
				jdx.seek(baseOffset-4);
				logicalOffset = jdx.readInt();
				root = new Node_R();
				root.nodeOffset = 0;
				try {
					jdx.seek(baseOffset);
					for (int c = 0; c < 26; c++) {
						root.child[c] = jdx.readInt();
					}
				}
				catch (Exception e) {
					System.out.println(e);
					e.printStackTrace();
				}
				// Not reached when the file cannot be opened or has no header.
				indexReady = true;
			}
			catch(Exception e) {
				System.out.println(e);
				e.printStackTrace();
			}
		}
		else {
			indexReady = false;
			System.out.println("!!!File \"" + defaultName + "\" not found; Spelling correction disabled");
		}
		if (indexReady) indexName = indexFile.getName();
		}
		catch (Exception dd) {
			dd.printStackTrace();
		}
	}

	/**
	 * Adds a string to the index file.
	 */
	public final boolean add(String newword, String sndx, Node_R node) {
		int link;
		if (sndx.length() > 0) {
			// The soundex letter picks one of the root's 26 slots. A missing child is allocated at
			// the current end and only its slot is rewritten; for example, letter C gives link 2,
			// written at file byte 16 + 0 + 8 = 24.
			link = sndx.charAt(0)-'A';
			if (node.child[link] == 0) {
				node.child[link] = logicalOffset;
				newNode(node.child[link]);
				updateNode(node, link);
			}
			Node_S t = readNode(node.child[link]);
			add(newword, sndx.substring(1), t);
		}
		else {
			// An empty code ends at the root, which is only rewritten; no word is stored there.
			updateNode(node);
		}
		return true;
	}
	
	public final boolean add(String newword, String sndx, Node_S node) {
		int link;
		if (sndx.length() > 0) {
			// Each digit picks one of seven slots, matching the seven child ints that readNode and
			// updateNode transfer, so digits are expected to be 0 to 6.
			link = sndx.charAt(0)-'0';
			if (node.child[link] == 0) {
				// newNode must receive the old logicalOffset, since it writes there and then
				// advances it by 32.
				node.child[link] = logicalOffset;
				newNode(node.child[link]);
				updateNode(node, link);
			}
			Node_S t = readNode(node.child[link]);
			add(newword, sndx.substring(1), t);
		}
		else {
			addDataNode(node, newword);
		}
		return true;
	}
	
	public final boolean addDataNode(Node_S t, String newword) {
		try {
		Node_D d = null;
		int	search=t.dataOffset;
		boolean	match = false;
		// On exit without a match, d is the last record of the chain, which the else branch
		// relinks.
		while (search != 0 && !match) {
			d = getNode_D(search);
			if (d.dataElement.equals(newword)) match=true;
			else search=d.nextNodeOffset;
		}
		// A word already in the chain is left alone, so duplicates in the source list are stored
		// once.
		if (!match) {
			if (t.dataOffset == 0) {
				t.dataOffset = logicalOffset;
				t.lastAccess = System.currentTimeMillis();
				updateNode(t);
			}
			else {		//	link the last data node to the new one
				// Rewriting d keeps its length, because the same string is written again, so it
				// cannot overrun the next record.
				d.nextNodeOffset = logicalOffset;
				addNode_D(d);
			}
			Node_D	n = new Node_D();
			n.nodeOffset = logicalOffset;
			n.dataElement = newword;
			n.nextNodeOffset = 0;
			// The new record is written last so the file pointer sits just past it; that position
			// less baseOffset becomes the next free offset, since record length varies with the
			// encoded word.
			addNode_D(n);
			logicalOffset=(int)(jdx.getFilePointer()-baseOffset);
			writeOffset();
		}
		}
		catch (IOException e) {
			System.out.println(e);
		}
		return true;
	}

	private final void addNode_D(Node_D n) throws IOException {
		// Data records are stamped with a rising counter, not a time.
		bufferNumber++;
		n.lastAccess = bufferNumber;
		addNode_DBuffer(n);
		jdx.seek(baseOffset + n.nodeOffset);
		jdx.writeUTF(n.dataElement);
		jdx.writeInt(n.nextNodeOffset);
	}

	
	private final void addNode_DBuffer(Node_D n) {
		// When the cache is full, nothing is added. Instead, records stamped below bufferNumber -
		// 1 are dropped and the survivors are renumbered from 1. For example, with bufferNumber 5,
		// stamps 4 and 5 survive, become 1 and 2, and bufferNumber becomes 2.
		if (dataBuffer.size() >= dataBufferCap) {
			Enumeration 	e = dataBuffer.keys();
			Integer i;
			Node_D	temp;
			int loc=0;
			int newNumber = 0;
			while (e.hasMoreElements()) {
				i=(Integer)e.nextElement();
				temp=(Node_D)dataBuffer.get(i);
				if (temp.lastAccess < bufferNumber-dataBufferLimit){
					dataBuffer.remove(i);
					loc++;
				}
				else {
					newNumber++;
					temp.lastAccess = newNumber;
				}
			}
			bufferNumber = newNumber;
		}
		else {
			dataBuffer.put(new Integer(n.nodeOffset),n);
		}
	}


	/**
	 * Builds an index by adding the contents of the specified ascii text file.
	 */
	public final boolean build(String source) {
		// Deletes the file, then initIndex writes the header and an all-zero root.
		indexFile.delete();
		int report = 0;
		String newterm;
		int number = 0;
		initIndex();
		try {
			DataInputStream	i = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
			// Each line is one word, keyed by its soundex code and added from the root; progress
			// prints every 100 words, and any failure ends the process with status 1.
			while (i.available() > 0) {
				newterm = i.readLine();
				add(newterm, j_util.soundex(newterm), root);
				number++;
				report++;
				if (report == 100) {
					System.out.println("Word " + number + " " + newterm);
					report = 0;
				}
			}
			i.close();
		}
		catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			System.exit(1);
		}
		return true;
	}

	private final Node_D getNode_D(int offset) throws IOException {
		Node_D temp = new Node_D();
		// A cached record is returned as the same object, so addDataNode's changes to it also
		// reach the cache.
		if (dataBuffer.containsKey(new Integer(offset))) temp = (Node_D)dataBuffer.get(new Integer(offset));
		else {
			jdx.seek(baseOffset + offset);
			temp = new Node_D();
			temp.nodeOffset = offset;
			temp.dataElement = jdx.readUTF();
			temp.nextNodeOffset = jdx.readInt();
			bufferNumber++;
			temp.lastAccess = bufferNumber;
			addNode_DBuffer(temp);

		}
		return temp;
	}

	/**
	 * Create a new index file, wiping any previous data from the file.
	 */
	public final void initIndex() {
		try {
			if (jdx != null) jdx.close();	// the file the constructor opened
			jdx = new RandomAccessFile(indexFile, "rw");
			jdx.seek(0l);
			// Writes the version text, then the next free offset, then the 26-int root, leaving
			// logicalOffset at 104, the first byte after the root.
			jdx.writeBytes(version);
			logicalOffset = 0;
			writeOffset();
			root = new Node_R();
			root.nodeOffset = 0;
			try {
				jdx.seek(baseOffset);
				for (int link=0;link<26;link++) {
					jdx.writeInt(0);
				}
				logicalOffset += 104;
				writeOffset();
			}
			catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				System.exit(-1);
			}
		}
		catch(Exception e) {
			System.out.println(e);
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Write a null node to the specified offset.
	 */
	public final boolean newNode(int offset) {
		try {
		jdx.seek(baseOffset+offset);
		jdx.write(nullNode);
		jdx.writeInt(0);
		logicalOffset = logicalOffset + 32;
		writeOffset();
		}
		catch (Exception e) {
			System.out.println("NEW NODE: " + e);
			e.printStackTrace();
			System.exit(-1);
		}
		return true;
	}

	/**
	 * Read the specified offset into a Node_S.
	 */
	public Node_S readNode(int offset) {
		Node_S 	t;
		// A hit adds the time since the entry's last access to buffertime, so readNode can compute
		// the average gap between hits.
		if (nodeBuffer.containsKey(new Integer(offset))) {		//	Check whether this is in buffer
			t=(Node_S)nodeBuffer.get(new Integer(offset));
			totalhits++;
			buffertime += (System.currentTimeMillis()-t.lastAccess);
			t.lastAccess = System.currentTimeMillis();
		}
		else {		//	Retrieve from file on disk
			t=new Node_S();
			try {
				jdx.seek(baseOffset+offset);
				for (int c = 0; c < 7; c++) {
					t.child[c] = jdx.readInt();
				}
				t.dataOffset = jdx.readInt();
				t.nodeOffset = offset;
			}
			catch (IOException e) {
				System.out.println("READ NODE: " + e);
				System.out.println("Trying to read logical offset " + Integer.toHexString(offset));
				System.out.println("Trying to read actual offset " + Integer.toHexString(baseOffset+offset));
				e.printStackTrace();
				System.exit(-1);
			}
			t.lastAccess = System.currentTimeMillis();
			// When the cache is full, the new node is not stored; entries idle longer than twice
			// the average hit gap are dropped, so an average of 50 ms drops those idle over 100
			// ms. With no hits since the last reset the ratio is 0/0, NaN, and nothing is dropped.
			if (nodeBuffer.size() >= bufferCapacity) {	//	Buffer is full
				Enumeration e = nodeBuffer.keys();
				Integer i;
				int	loc=0;
				while (e.hasMoreElements()) {
					i=(Integer)e.nextElement();
					if (System.currentTimeMillis() - ((Node_S)nodeBuffer.get(i)).lastAccess > 2*(buffertime/totalhits)) {
						nodeBuffer.remove(i);
						++loc;
					}
				}
				buffertime = 0; totalhits = 0;
			}
			else {
				nodeBuffer.put(new Integer(offset),t);
			}
		}
		return t;
	}

	/**
	 * Removal is not supported; always returns true.
	 */
	public boolean remove(String s) {
		return true;
	}

	public boolean search(String sndex, String query, String[] suggestions) throws IOException {
		int link,depth,slot;
		Node_S 	h;
		double dist;
		boolean exact = false;
		String word;
		double[]	dists = new double[suggestions.length];
		// The first letter picks the root slot, then digits are followed while a child exists, so
		// the walk stops at the deepest node sharing a prefix with the code.
		link=sndex.charAt(0)-'A';
		depth=1;
		if (root.child[link] != 0) {
			h=readNode(root.child[link]);
			while (depth < sndex.length() && h.child[sndex.charAt(depth)-'0'] != 0) {
				h=readNode(h.child[sndex.charAt(depth)-'0']);
				depth++;
			}
			if (h.dataOffset != 0) {
				// link now counts suggestions kept; dists holds their scores, best first.
				link = 0;
				Node_D d = getNode_D(h.dataOffset);
				word = d.dataElement;
				// An exact case-insensitive hit only sets the result and is never suggested; other
				// words need an eqscore of at least 0.6.
				if (word.equalsIgnoreCase(query)) exact = true;
				else {
					dist = j_util.eqscore(word, query);
					if (dist >= 0.6) {
						dists[link] = dist;
						suggestions[link++] = word;
					}
				}
				while (d.nextNodeOffset != 0) {
					d = getNode_D(d.nextNodeOffset);
					word = d.dataElement;
					if (word.equalsIgnoreCase(query)) exact = true;
					else {
						if ((dist = j_util.eqscore(word, query)) >= 0.6) {
							// Once every slot is used, only the last slot is contested. A better
							// score shifts weaker entries down by insertion, keeping scores in
							// descending order. Empty slots score 0.0, so any kept word beats
							// them.
							if (link >= suggestions.length) --link;
							if (dists[link] < dist) {
								for (slot = link; slot > 0 && dists[slot-1] < dist; slot--) {
									dists[slot] = dists[slot-1];
									suggestions[slot] = suggestions[slot-1];
								}
								dists[slot] = dist;
								suggestions[slot] = word;
							}
							link++;
						}
					}
				}
			}
		}
		return exact;
	}

	public String[] suggestions(String s) throws IOException {
		// Ten slots; those not filled stay null, and search's exact-match flag is discarded.
		String[] possibles = new String[10];
		search(j_util.soundex(s.toUpperCase()), s, possibles);
		return possibles;
	}

	/**
	 * Write this node to disk.
	 */
	public final boolean updateNode(Node_R t) {
		try {
			jdx.seek(baseOffset+t.nodeOffset);
			for (int c = 0; c < 26; c++) {
				jdx.writeInt(t.child[c]);
			}
		}
		catch (Exception e) {
			System.out.println("updateNode: " + e);
			System.out.println(t.toString());
			e.printStackTrace();
			System.exit(-1);
		}
		return true;
	}

	public final boolean updateNode(Node_R t, int link) {
		try {
			// Only the changed slot is written, four bytes per slot from the node's start.
			jdx.seek(baseOffset+t.nodeOffset+(link*4));
			jdx.writeInt(t.child[link]);
		}
		catch (Exception e) {
			System.out.println("updateNode: " + e);
			System.out.println(t.toString());
			e.printStackTrace();
			System.exit(-1);
		}
		return true;
	}

	public final boolean updateNode(Node_S t) {
		try {
			// Writes the same 32-byte layout that readNode reads: seven children, then the data
			// offset.
			jdx.seek(baseOffset+t.nodeOffset);
			for (int c = 0; c < 7; c++) {
				jdx.writeInt(t.child[c]);
			}
			jdx.writeInt(t.dataOffset);
		}
		catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			System.exit(-1);
		}
		return true;
	}

	public final boolean updateNode(Node_S t, int link) {
		try {
			jdx.seek(baseOffset+t.nodeOffset+(link*4));
			jdx.writeInt(t.child[link]);
		}
		catch (Exception e) {
			System.out.println("updateNode: " + e);
			System.out.println(t.toString());
			e.printStackTrace();
			System.exit(-1);
		}
		return true;
	}
	
	public final void writeOffset() {
		try {
			// Kept just before baseOffset, so a reopened index appends after the last node instead
			// of over it.
			jdx.seek(baseOffset-4);
			jdx.writeInt(logicalOffset);
		}
		catch(Exception e) {
			System.out.println(e);
			e.printStackTrace();
			System.exit(-1);
		}
	}

}
