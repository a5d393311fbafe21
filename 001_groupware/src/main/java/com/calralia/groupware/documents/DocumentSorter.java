package com.calralia.groupware.documents;

import java.util.Comparator;

/**
 * Orders OXDocuments ascending by one field: 0 title, 1 creator, 2 creation time, 4 size (the
 * numbers of DocumentsList); titles and creators ignore case.
 */
public class DocumentSorter implements Comparator {

    private final int field;

    public DocumentSorter(int field) {
        this.field = field;
    }

    public int compare(Object a, Object b) {
        OXDocument x = (OXDocument) a;
        OXDocument y = (OXDocument) b;
        switch (field) {
        case 1:
            return text(x.createdfrom).compareToIgnoreCase(text(y.createdfrom));
        case 2:
            return Long.compare(x.created != null ? x.created.getTime() : 0, y.created != null ? y.created.getTime() : 0);
        case 4:
            return Long.compare(x.length, y.length);
        default:
            return text(x.name).compareToIgnoreCase(text(y.name));
        }
    }

    private static String text(String s) {
        return s != null ? s : "";
    }
}
