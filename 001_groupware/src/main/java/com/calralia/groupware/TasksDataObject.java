/*
 * Holds the state of one task being edited: its fields in daten, participant, read, write and
 * confirmation maps, a permission and several flags. Values are set through updateData and read
 * back through dataToSite or objectToSite, which return an empty string for missing keys. cloneTDO
 * copies the maps one level deep, so a copy can change its top-level maps without touching those
 * of the original.
 */
package com.calralia.groupware;

import com.calralia.server.OCLPermission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class TasksDataObject {
    
    public String folderID = null;
    /**
     * Expected to hold a HashMap under users and a HashSet under groups; containsParticipants and
     * isPrivateTask cast these entries without checking that they exist.
     */
    private HashMap participants;
    private HashMap read;
    private HashMap write;
    private HashMap daten;
    private HashMap confirmation;
    private OCLPermission oclp;
    
    boolean readflag = false;
    boolean writeflag = false;
    boolean isNew = true;
    boolean isPrivate = false;
    boolean backToProject = false;
    boolean fillProjectMember = false;
    
    
    
    public HashMap getParticipants() {
        return participants;
    }
    
    public void setParticipants(HashMap participants) {
        this.participants = participants;
    }
    
    public HashMap getRead() {
        return read;
    }
    
    public void setRead(HashMap read) {
        this.read = read;
    }
    
    public HashMap getWrite() {
        return write;
    }
    
    public void setWrite(HashMap write) {
        this.write = write;
    }
    
    public void setDaten(HashMap daten) {
        this.daten = daten;
    }
    
    public HashMap getDaten() {
        return daten;
    }
    
    public void setConfirmation(HashMap confirmation) {
        this.confirmation = confirmation;
    }
    
    /**
     * Stores the answer only when uid and confirm are non-null and confirm is exactly one
     * character, so "AB" or "" is ignored. The map is created first because the other setter may
     * have set it to null.
     */
    public void setConfirmation(String uid, String confirm) {
        if (confirmation == null) confirmation = new HashMap();
        
        if ( (uid != null) && (confirm != null) && (confirm.length() == 1) ) {
            confirmation.put(uid,confirm);
        }        
    }
    
    public HashMap getConfirmation() {
        return this.confirmation;
    }
    
    
    /**
     * Copies the key's value from the table as a string and returns true. If the table lacks the
     * key, any old value is removed so daten mirrors the table, and false is returned.
     */
    public boolean updateData(Hashtable no,String key) {
        if (no.containsKey(key))  {
            daten.put(key,no.get(key).toString());
            return true;
        } else {
            if (daten.containsKey(key))  daten.remove(key);
            return false;
        }
    }
    
    public void updateData(String key, String value) {
        daten.put(key,value);
    }
    
    public void updateData(String key, HashMap value) {
        daten.put(key,value);
    }
    
    public void updateData(String key, Map value) {
        daten.put(key,value);
    }    
    
    public void removeData(String key) {
        daten.remove(key);
    }
    
    /**
     * Casts the value to String; objectToSite returns values of any type.
     */
    public String dataToSite(String key) {
        if (daten.containsKey(key))  return (String)daten.get(key);
        else return "";        
    }
    
    public boolean dataContainsKey(String key) {
        return daten.containsKey(key);        
    }

    public Object objectToSite(String key) {
        if (daten.containsKey(key))  return daten.get(key);
        else return "";        
    }
    
    public boolean containsParticipants() {
        if ( ((HashMap)getParticipants().get("users")).isEmpty() && ((HashSet)getParticipants().get("groups")).isEmpty() ) return false;
        return true;
    }

    public boolean isPrivateTask(String sm) {
        HashMap users = (HashMap)getParticipants().get("users");
        // True only for exactly one user, which must be sm, and no groups; users holding only sm
        // plus two groups is not private.
        if ( (users.size()==1) && users.containsKey(sm) && (((HashSet)getParticipants().get("groups")).size() == 0)) return true;
        return false;
    }
    
    
    public TasksDataObject cloneTDO() {
        TasksDataObject tdo = new TasksDataObject();

        // HashMap.clone is shallow, so nested maps such as users and groups, and any mutable
        // values, stay shared with the original.
        tdo.setParticipants((HashMap)getParticipants().clone());
        tdo.setRead((HashMap)getRead().clone());
        tdo.setWrite((HashMap)getWrite().clone());
        tdo.setDaten((HashMap)getDaten().clone());
        // Confirmation may be null after the HashMap setter was given null, so it is cloned only
        // when present; otherwise the copy keeps the empty map from its constructor.
        if (getConfirmation() != null) tdo.setConfirmation((HashMap)getConfirmation().clone());
        
        tdo.readflag = this.readflag;
        tdo.writeflag = this.writeflag;
        tdo.isNew = this.isNew;
        tdo.isPrivate = this.isPrivate;
        tdo.backToProject = this.backToProject;
        tdo.fillProjectMember = this.fillProjectMember;
        
        tdo.folderID = this.folderID;
        
        return tdo;
    }
    
    public void setPermission(OCLPermission oclp) {
	this.oclp = oclp;
    }
    
    public OCLPermission getPermission() {
	return oclp;
    }
    
    public TasksDataObject() {
        
        participants = new HashMap();
        read = new HashMap();
        write = new HashMap();
        daten = new HashMap();
        confirmation = new HashMap();
    }
}
