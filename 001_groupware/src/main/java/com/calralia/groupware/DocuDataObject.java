package com.calralia.groupware;

import com.calralia.tools.file.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Session state of the document being created or edited ("documentsdataobject"): the values of
 * "rs1.prg_documents.*" and "rs1.prg_documents_files.*", the read and write rights maps and the
 * draft, as FolderDataObject holds them for a folder, plus the uploaded file. An upload is copied
 * into the file spool at once (its key in "rs1.prg_documents_files.field04"); until fileSaved()
 * says a row refers to it, finalize() deletes it again.
 */
public class DocuDataObject extends FolderDataObject {

	private String filespoolpath;
	private boolean saved = false;

	public DocuDataObject(String filespoolpath) {
		this.filespoolpath = filespoolpath;
	}

	/** A new document: everyone's rights, in the folder "vkn" (or the root "0"). */
	void initTempData(Hashtable user) {
		setData("rs1.prg_documents.group_right", "a");
		if (user.containsKey("vkn"))
			setData("rs1.prg_documents.sid", (String) user.get("vkn"));
		else
			setData("rs1.prg_documents.sid", "0");
	}

	/** The right type, title and description posted by the document page; an emptied field is not posted and counts as empty. */
	void updateTempData(Hashtable user) {
		copy(user, "rs1.prg_documents.group_right");
		removeData("rs1.prg_documents_files.field01");
		removeData("rs1.prg_documents_files.field02");
		updateFileData(user);
	}

	/** The title and description posted with a file. */
	void updateFileData(Hashtable user) {
		copy(user, "rs1.prg_documents_files.field01");
		copy(user, "rs1.prg_documents_files.field02");
	}

	/** A posted value is kept; an empty one removes the key, as if it had not been given. */
	private void copy(Hashtable user, String key) {
		if (!user.containsKey(key))
			return;
		String value = user.get(key).toString();
		if (value.trim().length() == 0)
			removeData(key);
		else
			setData(key, value);
	}

	/** The original file name ("rs1.prg_documents_files.field05") without its client path. */
	void setFileNameWithoutPath(String name) {
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		setData("rs1.prg_documents_files.field05", name.substring(i + 1));
	}

	/** The uploaded file is now referred to by a row and stays in the spool. */
	void fileSaved() {
		saved = true;
	}

	/** Deletes an uploaded file from the spool that no row refers to. */
	public void finalize() {
		if (!saved && containsDataKey("rs1.prg_documents_files.field04")) {
			try {
				new FileStorage(new File(filespoolpath)).deleteFile((String) removeData("rs1.prg_documents_files.field04"));
			} catch (IOException ioe) {
				System.out.println("Can't delete the unsaved upload from the file spool: " + ioe.getMessage());
			}
		}
	}
}
