/*
 * Checks standalone text and file helpers without a server: forum markup parsing, spool-directory
 * file storage, paging and size formatting, header filename encoding, SQL quote doubling and
 * byte-sequence replacement. Each test builds its input inline and compares exact output strings
 * or bytes, so any change in a helper's formatting fails here. The forum test sets a static image
 * directory before parsing, because smiley image paths are built from it.
 */
package com.calralia.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.thread.nasObject;
import com.calralia.tools.encoding.Helper;
import com.calralia.tools.file.FileStorage;
import com.calralia.tools.html.Formatting;
import com.calralia.tools.html.HTMLTools;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void forumTextWithBBCodeAndASmiley() {
        // The smiley image path is built from this static field, so it must be set before
        // parseText; the value stays set for anything that runs later in the same JVM.
        nasObject.imgDir = "/images";
        ForumScriptParser fsp = new ForumScriptParser();
        // Tag case is mixed on purpose: the expected output renders the closing tag in the opening
        // tag's case. The javascript: link and smilie 21 appear unchanged in the expected text,
        // while smilie 07 and the http link are converted.
        fsp.setText("[B]bold [i]both[/i][/b] [smilie=07] [url=http://example.org/a?b=1]site[/url] [url=javascript:alert(1)]x[/url] [smilie=21]");
        fsp.parseText();
        assertEquals("<B>bold <i>both</i></B> <img src=\"/images/smilies/07.gif\" alt=\"\" border=\"0\">"
                + " <a href=\"http://example.org/a?b=1\" target=\"_blank\">site</a> [url=javascript:alert(1)]x[/url] [smilie=21]", fsp.getParsedText());
    }

    @Test
    void fileStoredInTheSpoolIsReadBackAndDeleted() throws Exception {
        // A fresh temporary directory gives each run an empty spool.
        Path spool = Files.createTempDirectory("spool");
        FileStorage fs = new FileStorage(spool.toFile());
        // saveNewFile returns a generated name, which is the only handle later used to read and
        // delete the content.
        String name = fs.saveNewFile(new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = fs.getFile(name)) {
            assertArrayEquals("content".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        // A real file next to the spool makes "../outside" resolve to something that exists, so
        // the refusals below cannot come from a missing file.
        Files.writeString(spool.resolveSibling("outside"), "x");
        assertThrows(FileNotFoundException.class, () -> fs.getFile("../outside"));
        assertFalse(fs.deleteFile("../outside"));
        assertTrue(fs.deleteFile(name));
        // A second delete of the same name returns false because the file is already gone.
        assertFalse(fs.deleteFile(name));
        // The constructor throws for a spool directory that does not exist, rather than creating
        // it.
        assertThrows(FileNotFoundException.class, () -> new FileStorage(spool.resolve("missing").toFile()));
    }

    @Test
    void pagingAndFormattingRules() {
        // With page size 10 and 25 entries, -5 clamps to 0, 17 rounds down to the page start 10,
        // and 40 past the end falls back to the last page start 20.
        assertEquals(0, HTMLTools.correctSkipEntries(-5, 10, 25));
        assertEquals(10, HTMLTools.correctSkipEntries(17, 10, 25));
        assertEquals(20, HTMLTools.correctSkipEntries(40, 10, 25));
        // 25 entries at 10 per page round up to 3 pages, and zero entries still count as one page.
        assertEquals(3, HTMLTools.getTotalSites(25, 10));
        assertEquals(1, HTMLTools.getTotalSites(0, 10));
        // Skipping 10 entries at 10 per page puts the one-based current page at 2.
        assertEquals(2, HTMLTools.getActSite(10, 10));
        // On page 2 of 3, the previous link sets the form's range field to 0, the current page is
        // bold, and the next image link sets it to 20 and submits the form.
        String index = HTMLTools.getHTMLIndexString("tasks", "range", "prev.png", "next.png", "|", 10, 10, 25);
        assertTrue(index.contains("document.tasks.range.value='0'") && index.contains("<b>2</b>") && index.contains("document.tasks.range.value='20';document.tasks.submit();\"><img src=\"next.png\""), index);
        // With zero entries no index is rendered at all.
        assertEquals("", HTMLTools.getHTMLIndexString("tasks", "range", "p", "n", "|", 0, 10, 10));
        // Sizes under 1024 stay in bytes; 1536 / 1024 gives 1.5 KB, and an exact 2 MB prints
        // without decimals.
        assertEquals("500 B", Formatting.formatFileSize(500, "EN"));
        assertEquals("1.5 KB", Formatting.formatFileSize(1536, "EN"));
        assertEquals("2 MB", Formatting.formatFileSize(2 * 1024 * 1024, "EN"));
        // true percent-encodes the UTF-8 bytes with the space as %20; false yields a MIME encoded
        // word carrying the base64 of the UTF-8 bytes.
        assertEquals("%C3%A4%20b.txt", Helper.encodeFilename("ä b.txt", "UTF-8", true));
        assertEquals("=?UTF-8?B?w6QudHh0?=", Helper.encodeFilename("ä.txt", "UTF-8", false));
        // A plain ASCII name is not encoded, but its double quotes become single quotes.
        assertEquals("a 'b'.txt", Helper.encodeFilename("a \"b\".txt", "UTF-8", false));
        // Each single quote is doubled for use inside an SQL string literal.
        assertEquals("O''Brien", StringCollection.disarmSQLString("O'Brien"));
        // Every occurrence of the marker is replaced, and the result is shorter than the input
        // because the replacement is shorter.
        assertArrayEquals("x?id=42&y=42".getBytes(), StringCollection.replaceGivenBytes("x?id=**NAS_ID**&y=**NAS_ID**".getBytes(), "**NAS_ID**".getBytes(), "42".getBytes()));
    }
}
