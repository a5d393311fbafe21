/*
 * Decides whether the session user may see, change or delete a calendar appointment. Each secure
 * method reads the appointment's creator and folder from prg_dates, resolves that folder through
 * the pool, merges the user's folder permissions, and then applies the matching all-objects or
 * own-objects right. In a private folder, visibility is replaced by a lookup in prg_dates_members.
 * A null object id is treated as a new object, and all three checks pass. The owner, folderId,
 * oxFolderObject and permissions fields are overwritten on every check, so the rights methods
 * depend on createFolderDeps having run first.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.html.Participants;
import com.calralia.tools.sql.NasResultSet;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class CalendarSecurity {
    
    private nasObject nas = null;
    private String objectId = null;
    private String folderId = null;
    private String memberInGroups = null;
    private String owner = null;
    private Map oxFolderObject = null;
    /**
     * Set by createFolderDeps. While it is null, every rights method returns false.
     */
    private OCLPermission permissions = null;
    
    /**
     * Caches the creator, folder and permissions without deciding any right. If the folder cannot
     * be resolved, all three are cleared, so getCreator then returns null.
     */
    public void init() {
    	if(objectId != null){
    		owner = getOwner();
			if(createFolderDeps(nas, owner) == false) {
				owner = null;
				oxFolderObject = null;
				permissions = null;
			}
    	}
	}
    
    public String getCreator() {
    	return owner;
    }
    
    public boolean secureAccess() {
    	boolean access = false;
    	if(objectId == null) {
    		// for new objects
    		return true;
    	}
		// With no session the check returns false. The read right is consulted only after the
		// folder check succeeds.
		if(nas != null) {
			owner = getOwner();
			access = createFolderDeps(nas, owner);
			if(access == true) {
				return getRights(owner);
			}
		}
		return access;
	}
	
	public boolean secureWrite() {
		boolean mod = false;
		if(objectId == null) {
    		// for new objects
    		return true;
    	}
		if(nas != null) {
	    	owner = getOwner();
			mod = createFolderDeps(nas, owner);
			if(mod == true) {
				return getModRights(owner);
			}
		}
	    return mod;
	}
	
	public boolean secureDelete() {
		boolean delete = false;
		if(objectId == null) {
    		// for new objects
    		return true;
    	}
		if(nas != null) {
	    		owner = getOwner();
				delete = createFolderDeps(nas, owner);
				if(delete == true){
					return getDeleteRights(owner);
				}
	    }
	    return delete;
	}
	
	/**
	 * Fills folderId as a side effect. With no matching row, owner stays at its starting value and
	 * folderId keeps whatever it held before. A parse or query failure returns null, which
	 * createFolderDeps rejects.
	 */
	private String getOwner() {
		String owner = "";
		try {
			NasResultSet nrs = new NasResultSet(nas.con);
			ResultSet rs = nrs.getResultSet("SELECT created_from, fid FROM prg_dates WHERE"+
					" intfield01 = "+Long.parseLong(objectId));
			if(rs.next()) {
				owner = rs.getString(1);
				folderId = rs.getString(2);
			}
			rs.close();
		} catch(Exception e) {
			e.printStackTrace();
			owner = null;
		}
		return owner;
	}
	
	/**
	 * Read-all passes outright. Read-own also needs the session user to equal the creator, so a
	 * null creator can only pass through read-all.
	 */
	public boolean getRights(String createdfrom) {
		if(permissions != null){
		    if(permissions.canReadAllObjects()) {
	            return true;
	        } else {
	            if(permissions.canReadOwnObjects()) {
	                if(nas.getUser().equals(createdfrom)) {
	                    return true;
	                }
	            }
	        }
		}
		return false;
	}
	
	/**
	 * Same pattern as getRights, using the write-all and write-own flags.
	 */
	public boolean getModRights(String createdfrom) {
		if(permissions != null) {
		    if(permissions.canWriteAllObjects()) {
		        return true;
		    } else {
	            if(permissions.canWriteOwnObjects()) {
	                if(nas.getUser().equals(createdfrom)) {
	                    return true;
	                }
	            }
	        }
		}
		return false;
	}
	
	/**
	 * Same pattern as getRights, using the delete-all and delete-own flags.
	 */
	public boolean getDeleteRights(String createdfrom) {
		if(permissions != null) {
		    if(permissions.canDeleteAllObjects()) {
		        return true;
		    } else {
	            if(permissions.canDeleteOwnObjects()) {
	                if(nas.getUser().equals(createdfrom)) {
	                    return true;
	                }
	            }
	        }
		}
		return false;
	}
	
	/**
	 * Folder lookup order: the row's fid from getOwner, then the session's oxfolder_id, then
	 * oxcalendarstandardfolder. Any exception leaves the result false.
	 */
	private boolean createFolderDeps(nasObject nas, String owner) {
		if(owner == null) {
			return false;
		}
		boolean retval = false;
 		try {
		    if (folderId != null) {
			    // A fid of -1 is resolved to the session user's standard calendar folder at
			    // request time.
			    if(folderId.equals("-1")) {
			        oxFolderObject = InitWorker.oxfolderpool.requestOXFolderObject(nas.global,OXFolderTools.getCalendarStandardFolder(nas.getUser(), nas.con),nas.con);
			    } else {
			        oxFolderObject = InitWorker.oxfolderpool.requestOXFolderObject(nas.global,folderId,nas.con);
			    }
			} else if(nas.global.containsKey("oxfolder_id")) {
				String vofi = (String)nas.global.get("oxfolder_id");
				oxFolderObject = InitWorker.oxfolderpool.requestOXFolderObject(nas.global,vofi,nas.con);
			} else if(nas.global.containsKey("oxcalendarstandardfolder")) {
			    oxFolderObject = InitWorker.oxfolderpool.requestOXFolderObject(nas.global,(String)nas.global.get("oxcalendarstandardfolder"),nas.con);
			}
		 	permissions = OXFolderTools.getMergedPermissionsFromMap(oxFolderObject, nas.getUser() , nas.getMemberInGroups(),nas.con);
	        // Outside private folders, visibility alone decides the result.
	        if(permissions.isFolderVisible()) {
	        	retval = true;
	        }
	        
	        Map oxfm = OXFolderTools.getOxFolderObjectFromMap(oxFolderObject);
	        // in private folders only participants (or the folder owner's view for admins) have access
	        if (OXFolderTools.isFolderPrivate(oxfm)){
	        	// For role 1024, the folder owner's mapped address is checked as a participant
	        	// instead of the session user's PUID.
	        	if(permissions.getRole() != 1024){
	        		retval = checkParticipants(nas.getPUID());
	        	}
	        	else{
	        		retval = checkParticipants(mapOwnerToMail(OXFolderTools.getOwner(oxfm)));
	        	}
	        }
	    } catch(Exception e) {
	        e.printStackTrace();
	        retval = false;
	    }
		return retval;
	}
	
    /**
     * Closes the handle also when the lookup throws.
     */
    private String mapOwnerToMail(String uid) throws Exception{
    	UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
    	try {
    		// Used only to translate the uid into the PUID form that is stored in
    		// prg_dates_members.
    		Participants p = new Participants(new HashMap(),nas,ugh,null);	    		
			String mail = p.getPUIDWithUID(uid);
			return mail;
    	} finally {
    		ugh.close();
    	}
    }
    
	/**
	 * Returns true when a member row links this object to u. Single quotes are doubled before u is
	 * embedded, and a null u becomes the text null. Any failure counts as not a participant.
	 */
	private boolean checkParticipants(String u) {
		boolean retval = false;
		try {
		    NasResultSet nrs = new NasResultSet(nas.con);
			ResultSet rs = nrs.getResultSet("SELECT"+
					" member_uid FROM prg_dates_members WHERE"+
					" object_id = "+Long.parseLong(objectId)+" AND member_uid = '"+String.valueOf(u).replace("'", "''")+"'");
			if(rs.next()) {
				retval = true;
			}
			rs.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
    public CalendarSecurity(nasObject nas) {
        super();
        this.nas = nas;
        // The object id comes from the session's vkn entry. When that entry is absent, the id is
        // null and the object is treated as new.
        objectId = (String)nas.user.get("vkn");
    }
    
    public CalendarSecurity(nasObject nas, String objectId) {
        super();
        this.nas = nas;
        this.objectId = objectId;
    }
    
}
