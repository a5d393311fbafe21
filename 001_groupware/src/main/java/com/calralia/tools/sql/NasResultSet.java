package com.calralia.tools.sql;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Queries on a connection, and the page position and page links of a paged list. Each result set
 * has its own scrollable statement, which closes with it.
 */
public class NasResultSet {

    private final Connection con;

    public NasResultSet(Connection con) {
        this.con = con;
    }

    public ResultSet getResultSet(String sql) throws SQLException {
        return getResultSet(sql, 0);
    }

    /** At most maxRows rows; 0 means no limit. */
    public ResultSet getResultSet(String sql, int maxRows) throws SQLException {
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        st.setMaxRows(maxRows);
        st.closeOnCompletion();
        return st.executeQuery(sql);
    }

    public int getResultSetCount(String sql) throws SQLException {
        try (ResultSet rs = getResultSet("SELECT count(*) FROM (" + sql + ") AS counted")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    public String getNextSequenceNumber(String sequence) throws SQLException {
        try (ResultSet rs = getResultSet("SELECT nextval('" + sequence + "')")) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * Sends the user to the page "nopriv" when the right of the rights table on the object of the
     * table is not the user's (a database error counts as no right); returns the same nasObject.
     */
    public nasObject canUserVisitSite(String id, String table, String rightTable, nasObject no) {
        try {
            if (!RightsHandle.hasAccess(con, table, rightTable, id, no.getUser(), no.getMemberInGroups()))
                no.site = "nopriv";
        } catch (SQLException e) {
            e.printStackTrace();
            no.site = "nopriv";
        }
        return no;
    }

    private static int pages(int results, int maxRows) {
        return Math.max(1, (results + maxRows - 1) / maxRows);
    }

    private static int page(int results, int maxRows, int act) {
        return Math.min(Math.max(act, 1), pages(results, maxRows));
    }

    /** {current page, number of pages}; act is the requested page, counted from 1. */
    public String[] getSitePosition(int results, int maxRows, int maxOnSite, int act) {
        return new String[] { String.valueOf(page(results, maxRows, act)), String.valueOf(pages(results, maxRows)) };
    }

    /**
     * Links to the previous page, to at most maxOnSite pages around the current one and to the
     * next page, each opening url&SITE=site&NAS_ACT_<resultSetName>=<page> in the target frame.
     */
    public String getHTMLIndexString(int results, int maxRows, String url, String site, String target, String language,
            String resultSetName, String separator, int maxOnSite, int act, String prevImage, String nextImage) {
        int pages = pages(results, maxRows);
        int current = page(results, maxRows, act);
        int first = Math.max(1, Math.min(current - maxOnSite / 2, pages - maxOnSite + 1));
        int last = Math.min(pages, first + maxOnSite - 1);
        String link = "<a href=\"" + url + "&SITE=" + site + "&NAS_ACT_" + resultSetName + "=";
        StringBuilder sb = new StringBuilder();
        if (current > 1)
            sb.append(link).append(current - 1).append("\" target=\"").append(target).append("\"><img src=\"").append(prevImage).append("\" border=\"0\"></a>&nbsp;");
        for (int p = first; p <= last; p++) {
            if (p > first)
                sb.append(separator);
            if (p == current)
                sb.append("<b>").append(p).append("</b>");
            else
                sb.append(link).append(p).append("\" target=\"").append(target).append("\">").append(p).append("</a>");
        }
        if (current < pages)
            sb.append("&nbsp;").append(link).append(current + 1).append("\" target=\"").append(target).append("\"><img src=\"").append(nextImage).append("\" border=\"0\"></a>");
        return sb.toString();
    }
}
