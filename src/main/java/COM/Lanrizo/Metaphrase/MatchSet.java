package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.BitSet;
import java.util.Enumeration;

/**
 * What a search returns for one part of the query: a Match, or an AmbigMatch of several. The
 * chunk flags mark the parts of the query matched, and the score runs from 0 to 100.
 */
public abstract class MatchSet
{
protected  MatchSet(BitSet chunkFlags, int score){
  this.chunkFlags = chunkFlags;
  this.score = score;
  }

public  abstract  void  Print(PrintStream out);

// Returns `Match's
public  abstract  Enumeration  elements();

public  BitSet  chunkFlags(){ return chunkFlags; }

public  int  score(){ return score; }

private	BitSet	chunkFlags;
private	int	score;
}
