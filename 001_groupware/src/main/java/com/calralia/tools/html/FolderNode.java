package com.calralia.tools.html;

import java.util.Vector;

/**
 * One row of a {@link Folder} tree: a folder (setFolder) or an entry (setEntry, the default), its
 * text (HTML, written as it is), the link of its plus/minus image, the sort text, extra cells of
 * its row and its sub nodes. A folder with sub nodes is drawn open, one without them closed; the
 * last node of its parent gets the end images, the others the middle images.
 */
public class FolderNode {

    String middleFolderImageClosed;
    String endFolderImageClosed;
    String middleFolderImageOpen;
    String endFolderImageOpen;
    String middleEntryImage;
    String endEntryImage;
    boolean folder;
    String entryText = "";
    String href;
    String sortText = "";
    String tdAttributes;
    Vector endTDs = new Vector();
    Vector subFolders = new Vector();

    public FolderNode() {
    }

    /** A new entry node with the six images of this node and nothing else. */
    public FolderNode cloneWithImages() {
        FolderNode node = new FolderNode();
        node.middleFolderImageClosed = middleFolderImageClosed;
        node.endFolderImageClosed = endFolderImageClosed;
        node.middleFolderImageOpen = middleFolderImageOpen;
        node.endFolderImageOpen = endFolderImageOpen;
        node.middleEntryImage = middleEntryImage;
        node.endEntryImage = endEntryImage;
        return node;
    }

    public void setFolder() {
        folder = true;
    }

    public void setEntry() {
        folder = false;
    }

    public void addSubFolder(FolderNode node) {
        subFolders.add(node);
    }

    public void setEntryText(String text) {
        entryText = text != null ? text : "";
    }

    /** The link of the plus/minus image; null for none. */
    public void setHREF(String href) {
        this.href = href;
    }

    public void setSortText(String text) {
        sortText = text != null ? text : "";
    }

    /** Attributes of this row's tree cell, in place of those of the Folder. */
    public void setTDAttributes(String attributes) {
        tdAttributes = attributes;
    }

    /** A cell (the whole td element) written after the tree cell of this row. */
    public void addEndTD(String td) {
        endTDs.add(td);
    }

    public void setMiddleFolderImageClosed(String image) {
        middleFolderImageClosed = image;
    }

    public void setEndFolderImageClosed(String image) {
        endFolderImageClosed = image;
    }

    public void setMiddleFolderImageOpen(String image) {
        middleFolderImageOpen = image;
    }

    public void setEndFolderImageOpen(String image) {
        endFolderImageOpen = image;
    }

    public void setMiddleEntryImage(String image) {
        middleEntryImage = image;
    }

    public void setEndEntryImage(String image) {
        endEntryImage = image;
    }

    /** The plus/minus or line image of this node as the last (or not last) node of its parent. */
    String getImage(boolean last) {
        if (!folder)
            return last ? endEntryImage : middleEntryImage;
        if (subFolders.isEmpty())
            return last ? endFolderImageClosed : middleFolderImageClosed;
        return last ? endFolderImageOpen : middleFolderImageOpen;
    }
}
