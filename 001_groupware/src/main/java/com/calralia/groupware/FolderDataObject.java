/*
 * Holds the form state of a folder: folddata maps rs1.prg_docufolders column names to values, and
 * read and write are maps that callers replace through the setters.
 */
package com.calralia.groupware;

import java.util.HashMap;
import java.util.Hashtable;

public class FolderDataObject {
	private HashMap folddata;
	private HashMap read;
	private HashMap write;
	/**
	 * Starts at -1; package-visible, so code in this package reads and sets it directly.
	 */
	long draftid = -1;
	/**
	 * Defaults: group right "a", and sid from vkn, or "0" when the request has no vkn.
	 */
	void initTempData(Hashtable user) {
		folddata.put("rs1.prg_docufolders.group_right", "a"); //Gruppenrecht
		if(user.containsKey("vkn"))
			folddata.put("rs1.prg_docufolders.sid", user.get("vkn"));
		else
			folddata.put("rs1.prg_docufolders.sid", "0");
	}
	/**
	 * Copies only the keys present in the request, so values set earlier are kept for absent ones.
	 */
	void updateTempData(Hashtable user) { //Gruppenrecht und Foldername merken
		if(user.containsKey("rs1.prg_docufolders.group_right"))
			folddata.put("rs1.prg_docufolders.group_right", user.get("rs1.prg_docufolders.group_right"));
		if(user.containsKey("rs1.prg_docufolders.field01"))
			folddata.put("rs1.prg_docufolders.field01", user.get("rs1.prg_docufolders.field01"));
	}
	boolean containsDataKey(String key) {
		return folddata.containsKey(key);
	}
	String getData(String key) {
		return (String)folddata.get(key);
	}
	/**
	 * Returns the live map, so changes made through it change this object.
	 */
	HashMap getAllData() {
		return folddata;
	}
	Object removeData(String key) {
		return folddata.remove(key);
	}
	void setData(String key, String value) {
		folddata.put(key, value);
	}
	HashMap getRead() { return read; }
	HashMap getWrite() { return write; }
	void setRead(HashMap read) { this.read = read; }
	void setWrite(HashMap write) { this.write = write; }
	FolderDataObject() {
		folddata = new HashMap();
		read = new HashMap();
		write = new HashMap();
	}
}
