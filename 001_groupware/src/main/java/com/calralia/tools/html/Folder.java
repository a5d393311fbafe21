package com.calralia.tools.html;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * The folder tree of the list and move pages, written as an HTML table straight to the page: a
 * title row (root image, root text and the title cells), then one row per node below the root
 * node, each indented by line images (empty images below a last node) and led by its plus/minus
 * or line image. The callers put radio buttons, check boxes and their disabled or checked state
 * into the node texts; the open state of a folder shows in whether it was given sub nodes.
 */
public class Folder {

    private String lineImage;
    private String rootImage;
    private String emptyImage;
    private String rootText = "";
    private String tdAttributes;
    private String trAttributes;
    private boolean sorted;
    private Vector titleEndTDs = new Vector();
    private FolderNode root;

    public Folder() {
    }

    public void setLineImage(String image) {
        lineImage = image;
    }

    public void setRootImage(String image) {
        rootImage = image;
    }

    public void setEmptyImage(String image) {
        emptyImage = image;
    }

    public void setRootText(String text) {
        rootText = text != null ? text : "";
    }

    public void setTDAttributes(String attributes) {
        tdAttributes = attributes;
    }

    public void setTRAttributes(String attributes) {
        trAttributes = attributes;
    }

    /** Sub nodes ordered by their sort text (else in the order they were added). */
    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    /** A cell (the whole td element) written after the tree cell of the title row. */
    public void addTitleEndTD(String td) {
        titleEndTDs.add(td);
    }

    /** The node whose sub nodes form the first level of the tree; it has no row of its own. */
    public void setRoot(FolderNode root) {
        this.root = root;
    }

    /** Writes the tree as a table, UTF-8; the stream stays open. */
    public void putFolders2(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, "UTF-8");
        w.write("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
        w.write(tr() + td(null) + image(rootImage) + rootText + "</td>");
        for (int i = 0; i < titleEndTDs.size(); i++)
            w.write((String) titleEndTDs.get(i));
        w.write("</tr>\n");
        if (root != null)
            putNodes(w, root, "");
        w.write("</table>\n");
        w.flush();
    }

    private void putNodes(Writer w, FolderNode parent, String indent) throws IOException {
        List nodes = new ArrayList(parent.subFolders);
        if (sorted) {
            Collections.sort(nodes, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((FolderNode) a).sortText.compareTo(((FolderNode) b).sortText);
                }
            });
        }
        for (int i = 0; i < nodes.size(); i++) {
            FolderNode node = (FolderNode) nodes.get(i);
            boolean last = i == nodes.size() - 1;
            String junction = image(node.getImage(last));
            if (node.href != null)
                junction = "<a href=\"" + node.href + "\">" + junction + "</a>";
            w.write(tr() + td(node.tdAttributes) + indent + junction + node.entryText + "</td>");
            for (int j = 0; j < node.endTDs.size(); j++)
                w.write((String) node.endTDs.get(j));
            w.write("</tr>\n");
            putNodes(w, node, indent + image(last ? emptyImage : lineImage));
        }
    }

    private String tr() {
        return trAttributes != null ? "<tr " + trAttributes + ">" : "<tr>";
    }

    private String td(String nodeAttributes) {
        String attributes = nodeAttributes != null ? nodeAttributes : tdAttributes;
        return attributes != null ? "<td " + attributes + ">" : "<td>";
    }

    private static String image(String src) {
        return src != null ? "<img src=\"" + src + "\" border=\"0\" align=\"absmiddle\">" : "";
    }
}
