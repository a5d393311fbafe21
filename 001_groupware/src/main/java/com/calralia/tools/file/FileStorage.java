package com.calralia.tools.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The file spool of the documents: each file is stored under a new name (a random id) in the
 * spool directory; the name is what the database keeps (prg_documents_files.field04). Only names
 * of that form are read or deleted, so a name cannot reach outside the spool.
 */
public class FileStorage {

    private final File directory;

    /** The spool directory must exist. */
    public FileStorage(File directory) throws IOException {
        if (!directory.isDirectory())
            throw new FileNotFoundException("No file spool at " + directory);
        this.directory = directory;
    }

    /** Copies the stream into a new spool file and gives its name; the stream is not closed. */
    public String saveNewFile(InputStream in) throws IOException {
        String name = UUID.randomUUID().toString();
        Files.copy(in, new File(directory, name).toPath());
        return name;
    }

    public InputStream getFile(String name) throws IOException {
        return new FileInputStream(file(name));
    }

    /** True if the file was there and is deleted. */
    public boolean deleteFile(String name) {
        try {
            return file(name).delete();
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private File file(String name) throws FileNotFoundException {
        if (name == null || !name.matches("[0-9a-f-]+"))
            throw new FileNotFoundException("Not a spool file name: " + name);
        return new File(directory, name);
    }
}
