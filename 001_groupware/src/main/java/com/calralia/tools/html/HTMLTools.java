package com.calralia.tools.html;

/**
 * HTML pieces of list pages: the A-Z search links, the page links and the rows-per-page select.
 * Pages are counted from 1; skip is the number of entries before the page shown.
 */
public class HTMLTools {

    private static final int[] ROWS = { 5, 10, 15, 20, 25, 50, 100 };

    /**
     * Links A to Z and "all": letterHref with each [ABC] replaced by the letter, then a link to
     * allHref with the text allText.
     */
    public static String getHTMLABCString(String letterHref, String allHref, String allText) {
        StringBuilder sb = new StringBuilder();
        for (char c = 'A'; c <= 'Z'; c++)
            sb.append("<a href=\"").append(letterHref.replace("[ABC]", String.valueOf(c))).append("\">").append(c).append("</a>&nbsp;");
        sb.append("<a href=\"").append(allHref).append("\">").append(allText).append("</a>");
        return sb.toString();
    }

    /**
     * Links to the pages of total entries: a previous image, the page numbers between separators
     * (the page shown as plain bold text) and a next image. A link sets the form field skipField
     * of the form formName to the skip of its page and submits the form. Empty for a single page.
     */
    public static String getHTMLIndexString(String formName, String skipField, String prevImg, String nextImg, String separator, int skip, int entriesOnSite, int total) {
        int pages = getTotalSites(total, entriesOnSite);
        if (pages <= 1)
            return "";
        int act = getActSite(skip, entriesOnSite);
        StringBuilder sb = new StringBuilder();
        if (act > 1)
            sb.append(link(formName, skipField, (act - 2) * entriesOnSite, "<img src=\"" + prevImg + "\" border=\"0\">")).append("&nbsp;");
        for (int page = 1; page <= pages; page++) {
            if (page > 1)
                sb.append("&nbsp;").append(separator).append("&nbsp;");
            if (page == act)
                sb.append("<b>").append(page).append("</b>");
            else
                sb.append(link(formName, skipField, (page - 1) * entriesOnSite, String.valueOf(page)));
        }
        if (act < pages)
            sb.append("&nbsp;").append(link(formName, skipField, act * entriesOnSite, "<img src=\"" + nextImg + "\" border=\"0\">"));
        return sb.toString();
    }

    private static String link(String formName, String skipField, int skip, String content) {
        return "<a href=\"javascript:document." + formName + "." + skipField + ".value='" + skip + "';document." + formName + ".submit();\">" + content + "</a>";
    }

    /** A select EntriesOnSite of rows per page that submits its form, followed by label. */
    public static String getRowSelection(int entriesOnSite, String label) {
        StringBuilder sb = new StringBuilder("<select name=\"EntriesOnSite\" onchange=\"this.form.submit();\">");
        for (int i = 0; i < ROWS.length; i++)
            sb.append("<option value=\"").append(ROWS[i]).append(ROWS[i] == entriesOnSite ? "\" selected>" : "\">").append(ROWS[i]).append("</option>");
        return sb.append("</select>&nbsp;").append(label).toString();
    }

    /** skip moved to the start of its page, and onto the last page when it lies past the end. */
    public static int correctSkipEntries(int skip, int entriesOnSite, int total) {
        if (entriesOnSite <= 0 || skip <= 0)
            return 0;
        if (skip >= total)
            skip = total - 1;
        return Math.max(0, skip - skip % entriesOnSite);
    }

    /** The page that holds the entry after skip. */
    public static int getActSite(int skip, int entriesOnSite) {
        return entriesOnSite <= 0 ? 1 : skip / entriesOnSite + 1;
    }

    /** Pages needed for total entries; at least 1. */
    public static int getTotalSites(int total, int entriesOnSite) {
        if (entriesOnSite <= 0 || total <= 0)
            return 1;
        return (total + entriesOnSite - 1) / entriesOnSite;
    }
}
