/*
 * Builds a small tree the way the documents move page does and compares putFolders2's output with
 * one exact HTML table. Every node comes from cloneWithImages, so all nodes share the root's
 * images. Each node is then made a folder or an entry and given a sort text, a label, a link and
 * extra cells. Sorting puts "Aprojects" ahead of "Bnotes", so projects and its children are
 * written before notes.txt. Each level of depth adds an indent image, and the last child on a
 * level gets the end image.
 */
package com.calralia.tools.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** The folder tree as the documents move page builds it (sorted, open and closed folders, entries). */
class FolderTest {

    @Test
    void openAndClosedFoldersEntriesAndIndentation() throws Exception {
        Folder tree = new Folder();
        // The root text is written into the first row as raw HTML, unescaped.
        tree.setRootText("<input type=\"radio\" name=\"vkn\" value=\"0\" disabled>Root");
        tree.setSorted(true);
        tree.setRootImage("root.png");
        tree.setEmptyImage("empty.png");
        tree.setLineImage("line.png");
        tree.setTDAttributes("class=\"list\"");
        // The extra cell follows the root row only. Entries add their own cells with addEndTD.
        tree.addTitleEndTD("<td>Date</td>");
        FolderNode root = new FolderNode();
        root.setFolder();
        root.setMiddleFolderImageClosed("plus.png");
        root.setEndFolderImageClosed("plus_end.png");
        root.setMiddleFolderImageOpen("minus.png");
        root.setEndFolderImageOpen("minus_end.png");
        root.setMiddleEntryImage("tline.png");
        root.setEndEntryImage("lline.png");
        tree.setRoot(root);

        // Left without setFolder, this clone is drawn as an entry. Being the last root child, it
        // gets lline.png and its "today" cell.
        FolderNode doc = root.cloneWithImages();
        doc.setSortText("Bnotes");
        doc.setEntryText("notes.txt");
        doc.addEndTD("<td>today</td>");
        root.addSubFolder(doc);
        // In the expected output projects, which has children, gets the open middle image
        // minus.png. archive, which has none, gets the closed plus.png. Each image is wrapped in
        // its node's href.
        FolderNode open = root.cloneWithImages();
        open.setFolder();
        open.setSortText("Aprojects");
        open.setEntryText("projects");
        open.setHREF("?closefolder=1");
        root.addSubFolder(open);
        FolderNode closed = open.cloneWithImages();
        closed.setFolder();
        closed.setEntryText("archive");
        closed.setHREF("?openfolder=2");
        // The attributes apply to this row alone. Its td is nowrap while every other row keeps
        // class="list".
        closed.setTDAttributes("nowrap");
        open.addSubFolder(closed);
        FolderNode empty = open.cloneWithImages();
        empty.setFolder();
        // setEntry after setFolder makes the row an entry. With href null no link is written, and
        // as the last child of projects it gets lline.png.
        empty.setEntry();
        empty.setHREF(null);
        empty.setEntryText("empty");
        open.addSubFolder(empty);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tree.putFolders2(out);
        // The common tail of every img tag the tree writes. archive and empty are each indented
        // with line.png, because projects is not the last child of the root.
        String img = "\" border=\"0\" align=\"absmiddle\">";
        assertEquals("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n"
                + "<tr><td class=\"list\"><img src=\"root.png" + img + "<input type=\"radio\" name=\"vkn\" value=\"0\" disabled>Root</td><td>Date</td></tr>\n"
                + "<tr><td class=\"list\"><a href=\"?closefolder=1\"><img src=\"minus.png" + img + "</a>projects</td></tr>\n"
                + "<tr><td nowrap><img src=\"line.png" + img + "<a href=\"?openfolder=2\"><img src=\"plus.png" + img + "</a>archive</td></tr>\n"
                + "<tr><td class=\"list\"><img src=\"line.png" + img + "<img src=\"lline.png" + img + "empty</td></tr>\n"
                + "<tr><td class=\"list\"><img src=\"lline.png" + img + "notes.txt</td><td>today</td></tr>\n"
                + "</table>\n", out.toString("UTF-8"));
    }
}
