/*
 * Finds atoms related through conrel to a given concept whose source is either the given source or
 * one of its sub-sources, sorted case-insensitively by name. The constructor prepares one
 * statement on the connection. Both lookups rebind that statement and run it, so calls on one
 * instance share its parameters and result set. Each result row is {cui, lui, source, termgroup,
 * code, name}.
 */
package COM.Lanrizo.Metaphrase.Server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CodeFinder {
	/**
	 * Prepared once in the constructor and rebound on every lookup, so it lives as long as the
	 * connection.
	 */
	PreparedStatement pstmt1;
	
	public CodeFinder(Connection con) throws SQLException {
		StringBuffer sbuffer1 = new StringBuffer();
		
		sbuffer1.append("SELECT DISTINCT conatom.cui,lui,code, conatom.source,termgroup,conatom.name ");
		sbuffer1.append("FROM conrel,conatom  ");
		sbuffer1.append("WHERE conrel.cui= ? ");
		sbuffer1.append(" AND cui2=conatom.cui AND ");
		// The source is bound twice, to parameters 2 and 3, so that sub-sources are matched as
		// well as the source itself.
		sbuffer1.append("(conatom.source= ?   ");
		sbuffer1.append("OR conatom.source IN ");
		sbuffer1.append("(SELECT sub FROM subsource WHERE super= ? )) ");
		sbuffer1.append(" ORDER BY UPPER(conatom.name) ");

		pstmt1 = con.prepareStatement(sbuffer1.toString());
	}
	
	public String[][] getSourceNeighbors(String con, String source) throws SQLException {
		Vector series = new Vector();

		pstmt1.setString(1, con);
		pstmt1.setString(2, source);
		pstmt1.setString(3, source);
		ResultSet rs = pstmt1.executeQuery();
		while(rs.next()) {
			String cui = rs.getString("cui");
			String lui = rs.getString("lui");
			String code = rs.getString("code");
			String sab = rs.getString("source");
			String ttyp = rs.getString("termgroup");
			String name = rs.getString("name");
			// Row order differs from the SELECT list: source and termgroup come before code.
			series.addElement(new String[] {cui, lui, sab, ttyp, code, name});
		}
		rs.close();
		String[][] responses = new String[series.size()][];
		series.copyInto(responses);
		return responses;
	}
	
	public String[][] getSourceNeighbors(String con, String source, String[] termgroups) throws SQLException {
		Vector series = new Vector();
		
		// An empty array means no filter and falls back to the unfiltered query; a null array
		// throws NullPointerException here.
		if (termgroups.length < 1) {
			return getSourceNeighbors(con, source);
		}

		// Joined with spaces, e.g. {PT, SY} gives "PT SY". A row is kept when its termgroup is one
		// of them.
		StringBuffer sbuffer = new StringBuffer(termgroups[0]);
		for (int ix = 1; ix < termgroups.length; ++ix) {
			sbuffer.append(' ').append(termgroups[ix]);
		}

		String termgroupList = sbuffer.toString();

		pstmt1.setString(1, con);
		pstmt1.setString(2, source);
		pstmt1.setString(3, source);
		ResultSet rs = pstmt1.executeQuery();
		while(rs.next()) {
			String ttyp = rs.getString("termgroup");
			// Filtering happens in Java after every row is fetched. The padding makes only whole
			// entries match: " PT SY " contains " PT " but not " T ", so a termgroup T is dropped.
			if ((' ' + termgroupList + ' ').indexOf(' ' + ttyp + ' ') >= 0) {
				String cui = rs.getString("cui");
				String lui = rs.getString("lui");
				String code = rs.getString("code");
				String sab = rs.getString("source");
				String name = rs.getString("name");
				series.addElement(new String[] {cui, lui, sab, ttyp, code, name});
			}
		}
		rs.close();
		String[][] responses = new String[series.size()][];
		series.copyInto(responses);
		return responses;
	}
}
