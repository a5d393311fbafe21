package com.calralia.tools.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies a template to an output stream and replaces each {{tag}} by what a
 * {@link TagFillerAdapter} gives for it. After readRepeats, the blocks
 * {{repeat name}}...{{/repeat}} are taken out of the template and their lines are handed out by
 * getRepeat, to be written one by one with parse(filler, line, data). Text before a tag is
 * flushed before the filler is called, so a filler may write to the same stream.
 */
public class TemplateParser {

    private static final Pattern TAG = Pattern.compile("\\{\\{(.*?)\\}\\}", Pattern.DOTALL);
    private static final Pattern REPEAT = Pattern.compile("\\{\\{repeat (\\S+)\\}\\}\\r?\\n?(.*?)\\{\\{/repeat\\}\\}\\r?\\n?", Pattern.DOTALL);

    private String template;
    private final Writer out;
    private final Map<String, List<String>> repeats = new HashMap<>();

    public TemplateParser(String inCharset, String outCharset, File template, OutputStream out) throws IOException {
        this.template = new String(Files.readAllBytes(template.toPath()), inCharset);
        this.out = new OutputStreamWriter(out, outCharset);
    }

    /**
     * Splits a text into its parts: even indexes hold text, odd indexes the inside of a tag.
     */
    public static List<String> tokens(String text) {
        List<String> parts = new ArrayList<>();
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            parts.add(text.substring(last, m.start()));
            parts.add(m.group(1).trim());
            last = m.end();
        }
        parts.add(text.substring(last));
        return parts;
    }

    public void readRepeats() {
        Matcher m = REPEAT.matcher(template);
        while (m.find())
            repeats.put(m.group(1), Arrays.asList(m.group(2).split("\\r?\\n")));
        template = m.replaceAll("");
    }

    public List getRepeat(String name) {
        List<String> lines = repeats.get(name);
        return lines != null ? lines : new ArrayList<String>();
    }

    public void parse(TagFillerAdapter filler) throws IOException {
        write(template, filler, null, false);
    }

    public void parse(TagFillerAdapter filler, Object data) throws IOException {
        write(template, filler, data, true);
    }

    public void parse(TagFillerAdapter filler, String line, Object data) throws IOException {
        write(line + "\n", filler, data, true);
    }

    private void write(String text, TagFillerAdapter filler, Object data, boolean withData) throws IOException {
        List<String> parts = tokens(text);
        for (int i = 0; i < parts.size(); i++) {
            if (i % 2 == 0) {
                out.write(parts.get(i));
            } else {
                out.flush();
                String value = withData ? filler.replace(parts.get(i), data) : filler.replace(parts.get(i));
                out.write(value != null ? value : "");
            }
        }
    }

    /** Flushes the output; the stream itself stays open. */
    public void close() throws IOException {
        out.flush();
    }
}
