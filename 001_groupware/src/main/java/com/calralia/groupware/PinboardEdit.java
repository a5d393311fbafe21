/*
 * Drives a multi-page edit of an existing pin board notice, keeping one PinboardDataObject under
 * the no.global key "pinboarddataobjectedit" across requests. onBeforeHtmlLoad checks the mod
 * right and loads the notice and its rights on the first request, which must carry vkn. Later it
 * merges what the page named in lastSite posted, adjusts the rights for the target page in
 * no.site, and writes everything to the database when NAS_UPDATE is posted. onAfterNASGetObject
 * then fills no.value for each requested no.name from that same stored object, so it does nothing
 * once the object has been removed. The read map (getLeserechte) and the write map
 * (getSchreibrechte) each hold a "groups" set and a "users" map. The group named by
 * no.getCode("all") in them is kept in step with the group_right value "a", "s" or "g".
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLDraftsSite;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.UserGroupCorrect;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

public class PinboardEdit extends Management{
	
	/**
	 * Working copy set by onBeforeHtmlLoad from no.global; checkField, checkRightType,
	 * makeRightString, putDataInPdo and putRightsInPdo use this field, so they depend on
	 * onBeforeHtmlLoad having assigned it first on this instance.
	 */
	PinboardDataObject pdo;
	
    /**
     * Order matters: the rights check, then building or reusing the stored object, then merging
     * the posted page, then adjusting the rights for the target page, then saving on NAS_UPDATE,
     * and finally super with the final no.site.
     */
    public void onBeforeHtmlLoad(nasObject no){
		no.user.put("sysdate", GlobalConfig.getParameter("SYSDATE"));
		// only a user with the write right on the notice (vkn at the start, then the posted
		// uniqueID) may edit it
		String notice = (String)no.user.get(no.user.containsKey("uniqueID") ? "uniqueID" : "vkn");
		boolean mayEdit = false;
		try{
			// The \\d+ match admits digit strings only, so a missing or non-numeric id leaves
			// mayEdit false without calling RightsHandle; an SQLException also leaves it false.
			mayEdit = notice != null && notice.matches("\\d+") && RightsHandle.hasAccess(no.con, "prg_pin_board", "prg_pin_board_mod", notice, no.getUser(), no.getMemberInGroups());
		}catch(SQLException se){
			System.out.println("Error while getting the rights of pin board notice " + notice + ": " + se.getMessage());
		}
		if(!mayEdit){
			// Removing the stored object makes the next permitted request rebuild it from the
			// database instead of reusing an earlier working copy.
			no.global.remove("pinboarddataobjectedit");
			no.site = "nopriv";
			return;
		}
    	// On the first request both right maps are prepared through HTMLUserGroupSelect before
    	// putDataInPdo and putRightsInPdo fill the object from the database; later requests reuse
    	// the stored object.
    	if(!no.global.containsKey("pinboarddataobjectedit")){
    		pdo = new PinboardDataObject();
    		no.global.put("pinboarddataobjectedit", pdo);
    		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
    		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
    		hugs.initiateTempData(no, pdo.getLeserechte());
    		hugs.initiateTempData(no, pdo.getSchreibrechte());
    		putDataInPdo(no);
    		putRightsInPdo(no);
    		ugh.close();
    	}else{
    		pdo = (PinboardDataObject)no.global.get("pinboarddataobjectedit");
    	}
    	// lastSite names the page that posted this request; its changes are merged into the stored
    	// object before the page in no.site is prepared.
    	if(no.user.containsKey("lastSite")){
    		String from = (String)no.user.get("lastSite");
    		if(from.endsWith("pin_board/pin_board_edit_readright")){
        		//if there are changes for the readright group (lese) we will check it
        		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
        		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
        		// The posted selection is merged into the read map before the checks below inspect
        		// it.
        		hugs.updateTempData(no, pdo.getLeserechte());
        		
				// Any of the three "toselected" keys marks an add action on the read page.
				if( (no.user.containsKey("hugsgroupstoselected"))||
						((no.user.containsKey("hugsusertoselected"))||
						(no.user.containsKey("hugstoselected"))) ){
					// Adding the all group replaces every read entry with that group alone and
					// forces group_right to g.
					if(getAddedObjects(no, "hugsgroup").contains(no.getCode("all"))){
		        		pdo.resetLeserechte();
		        		hugs.initiateTempData(no, pdo.getLeserechte());
		        		pdo.addGroupEntry(pdo.getLeserechte(), no.getCode("all"));
						no.user.put("rs1.prg_pin_board.group_right", "g");
						pdo.updateData("rs1.prg_pin_board.group_right", "g");
					}else
						if( ( !getAddedObjects(no, "hugsgroup").isEmpty() ) 		||
								( !getAddedObjects(no, "hugsuser").isEmpty() )      ||
								( !getAddedObjects(no, "hugsdirgrp").isEmpty() )	||
								( !getAddedObjects(no, "hugsdirusr").isEmpty() )	){
							// Adding any other group, user or directory entry while all is in the
							// read groups takes all out of both the read and the write map.
							if( ((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all")) ){
								//remove all w/ all rights
				        		pdo.removeGroup(pdo.getLeserechte(), no.getCode("all"));
				        		pdo.removeGroup(pdo.getSchreibrechte(), no.getCode("all"));
				        		
								no.user.put("rs1.prg_pin_board.group_right", "g");
								pdo.updateData("rs1.prg_pin_board.group_right", "g");
				        	}
						}
				}
				if((no.user.containsKey("hugsdeletegroups")) ||
						(no.user.containsKey("hugsdeleteuser")) ){
					// Write entries are pruned against the read map when all is not among the read
					// groups, or when all is among the groups just deleted.
					if( (  !( (HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all"))   ) ||
							( getAddedObjects(no, "hugsdeletegroups").contains(no.getCode("all")) ) ){
						pdo.removeReadUsersInWrite(no, pdo.getSchreibrechte());
						
					}
				}
				if( !((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all")) ){
					pdo.copyRights(pdo.getSchreibrechte(), pdo.getLeserechte());
				}
        		ugh.close();
			}else
        	if(from.endsWith("pin_board/pin_board_edit_writeright")){
        		//if there are changes for the writeright group (schreib) we will check it
        		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
        		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
        		// Same flow as the read page, but the posted selection goes into the write map.
        		hugs.updateTempData(no, pdo.getSchreibrechte());
        		
				if( (no.user.containsKey("hugsgroupstoselected"))||
						((no.user.containsKey("hugsusertoselected"))||
						(no.user.containsKey("hugstoselected"))) ){
					// Unlike the read page, this branch also needs hugsgroupstoselected itself,
					// and choosing all resets both maps to hold just all.
					if(getAddedObjects(no, "hugsgroup").contains(no.getCode("all"))&&
							(no.user.containsKey("hugsgroupstoselected"))){
		        		pdo.resetLeserechte();
		        		pdo.resetSchreibrechte();
		        		hugs.initiateTempData(no, pdo.getLeserechte());
		        		hugs.initiateTempData(no, pdo.getSchreibrechte());
		        		pdo.addGroupEntry(pdo.getLeserechte(), no.getCode("all"));
		        		pdo.addGroupEntry(pdo.getSchreibrechte(), no.getCode("all"));
					}else
						if( ( !getAddedObjects(no, "hugsgroup").isEmpty() ) ||
								( !getAddedObjects(no, "hugsuser").isEmpty() ) ||
								( !getAddedObjects(no, "hugsdirgrp").isEmpty() ) ||
								( !getAddedObjects(no, "hugsdirusr").isEmpty() )	){
							// Adding anything else drops all only from the write map; the read map
							// keeps it.
							if( ((HashSet)pdo.getSchreibrechte().get("groups")).contains(no.getCode("all")) ){
								//remove  w/ all rights
								pdo.removeGroup(pdo.getSchreibrechte(), no.getCode("all"));
				        	}
						}
				}
				if( !((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all")) ){
					pdo.copyRights(pdo.getSchreibrechte(), pdo.getLeserechte());
				}
				// The owner kept in the write map decides tid: with no owner tid is removed,
				// otherwise it is set to that owner.
				String owner = HTMLUserGroupSelect.getOwner(pdo.getSchreibrechte());
				if( owner == null )
					pdo.removeData("rs1.prg_pin_board.tid");
				else
					pdo.updateData("rs1.prg_pin_board.tid", owner);
        		ugh.close();
        	}else{
        		if(from.endsWith("pin_board/pin_board_edit")){
    				// Each check copies a posted field into the stored object or records the
    				// missing-field error code given with it.
    				checkField("rs1.prg_pin_board.field01", "pb001", no);
    				checkField("rs1.prg_pin_board.field02", "pb002", no);
    				checkField("rs1.prg_pin_board.field03", "pb003", no);
    				checkField("rs1.prg_pin_board.timestampfield01", "pb004", no);
    				checkField("rs1.prg_pin_board.timestampfield02", "pb005", no);
    				checkField("rs1.prg_pin_board.group_right", "pb006", no);
    				
    	    		String lang = no.global.get("language").toString();										
    	    		// Both dates are checked separately, so each bad date adds its own error
    	    		// (pb015, pb016); a null result or any exception, including a missing field,
    	    		// counts as invalid.
    	    		boolean areDatesCorrect = true;
    	    		try{
    	    			String date = new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres((String)no.user.get("rs1.prg_pin_board.timestampfield01").toString(),false);
    	    			if(date == null){
    	    				areDatesCorrect = false;
    	    				addErrorMessage(no,no.getCode("pb015"));
    	    			}
    	    		}catch(Exception e){
    	    			addErrorMessage(no,no.getCode("pb015"));
    					areDatesCorrect = false;
    	    		}
    	    		try{
    	    			String date = new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres((String)no.user.get("rs1.prg_pin_board.timestampfield02").toString(),false);
    	    			if(date == null){
    	    				areDatesCorrect = false;
    	    				addErrorMessage(no,no.getCode("pb016"));
    	    			}
    	    		}catch(Exception e){
    	    			addErrorMessage(no,no.getCode("pb016"));
    					areDatesCorrect = false;
    	    		}
    	    			// The further field check in PinboardInsert runs only when both dates
    	    			// parsed.
    	    			if(areDatesCorrect){
    	    		    		String errorCheck = new PinboardInsert().checkFields(no,pdo);
    	    				    if(errorCheck != null && errorCheck.length() >0){
    	    				    	addErrorMessage(no,errorCheck);
    	    					}
    	    			}
    	    		//check if right type is set
    	    		if(no.user.containsKey("rs1.prg_pin_board.group_right")){
    	    			// Types a and s both clear and re-prepare both maps; entries for them are
    	    			// added again further down, depending on the target page.
    	    			if(no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")) {
    	    				pdo.resetSchreibrechte();
    	    				pdo.resetLeserechte();
    	    	    		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
    	    	    		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
    	    	    		hugs.initiateTempData(no, pdo.getLeserechte());
    	    	    		hugs.initiateTempData(no, pdo.getSchreibrechte());
    	    	    		ugh.close();
    	    			}else if(no.user.get("rs1.prg_pin_board.group_right").toString().equals("s")) {
    	    				pdo.resetLeserechte();
    	    				pdo.resetSchreibrechte();
    	    	    		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
    	    	    		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
    	    	    		hugs.initiateTempData(no, pdo.getLeserechte());
    	    	    		hugs.initiateTempData(no, pdo.getSchreibrechte());
    	    	    		ugh.close();
    	    			}
    	    		}
        		}else
            	if(from.endsWith("pin_board/pin_board_edit_drafts")){
            		//check if right type is set
        			if(no.user.containsKey("rs1.prg_pin_board.group_right")){
	            		if(no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")) {
		        			pdo.resetSchreibrechte();
		        			pdo.resetLeserechte();
		            		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
		                	HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
		                	hugs.initiateTempData(no, pdo.getLeserechte());
		                	hugs.initiateTempData(no, pdo.getSchreibrechte());
		                	ugh.close();
	            		}else if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("s")) {
		        			pdo.resetSchreibrechte();
		        			pdo.resetLeserechte();
		            		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
		                	HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
		                	hugs.initiateTempData(no, pdo.getLeserechte());
		                	hugs.initiateTempData(no, pdo.getSchreibrechte());
		                	ugh.close();
	            		}
        			}
            	}
        	}
    		// With any error the user is sent back to the page that posted instead of the
    		// requested one.
    		if(doErrorMessagesExist(no))
    			no.site=from;
    	}
    	if((no.site.endsWith("pin_board/pin_board_edit_writeright"))||
    			no.site.endsWith("pin_board/pin_board_edit_writeright_more")){
    		// checkRightType turns a or s into g for each map that already holds groups or users,
    		// or that contains all.
    		checkRightType("rs1.prg_pin_board.group_right", "a", "s", "g", pdo.getLeserechte(), no);
			checkRightType("rs1.prg_pin_board.group_right", "a", "s", "g", pdo.getSchreibrechte(), no);
			
			// If the write groups or the write users are empty while the type is still a, all goes
			// back into both maps and the type becomes g.
			if( (( ((HashSet)pdo.getSchreibrechte().get("groups")).isEmpty() ) || 
							   ( ((HashMap)pdo.getSchreibrechte().get("users")).isEmpty() ) ) &&
					( no.user.containsKey("rs1.prg_pin_board.group_right") ) &&
					( no.user.get("rs1.prg_pin_board.group_right").toString().equals("a") )   ){
						
				pdo.addGroupEntry(pdo.getLeserechte(), no.getCode("all"));
				pdo.addGroupEntry(pdo.getSchreibrechte(), no.getCode("all"));
				no.user.put("rs1.prg_pin_board.group_right", "g");
				pdo.updateData("rs1.prg_pin_board.group_right", "g");
			}
    	}else
    	if((no.site.endsWith("pin_board/pin_board_edit_readright"))||
    			(no.site.endsWith("pin_board/pin_board_edit_readright_more"))){
			
    		checkRightType("rs1.prg_pin_board.group_right", "a", "s", "g", pdo.getLeserechte(), no);
			checkRightType("rs1.prg_pin_board.group_right", "a", "s", "g", pdo.getSchreibrechte(), no);
			
			// Same rule as the write pages, tested on the read map.
			if( (( ((HashSet)pdo.getLeserechte().get("groups")).isEmpty() ) || 
				( ((HashMap)pdo.getLeserechte().get("users")).isEmpty() ) ) &&
					( no.user.containsKey("rs1.prg_pin_board.group_right") ) &&
						( no.user.get("rs1.prg_pin_board.group_right").toString().equals("a") )   ){
				
				pdo.addGroupEntry(pdo.getLeserechte(), no.getCode("all"));
				pdo.addGroupEntry(pdo.getSchreibrechte(), no.getCode("all"));
				no.user.put("rs1.prg_pin_board.group_right", "g");
				pdo.updateData("rs1.prg_pin_board.group_right", "g");
			}
    	}else
    	if(no.site.endsWith("pin_board/pin_board_edit")){
    		HTMLDraftsSite hds = new HTMLDraftsSite("pin_board", no.getUser());
    		// The draft choice gives -1, 0 or a draft id; -1 sets type a only when all is in both
    		// the read and the write groups, 0 always sets a, and any other id loads that draft's
    		// maps.
    		long id = hds.hasUserSelectedDraft(no.user);
    		if( id == -1 ){
        		if(((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all")) &&
        				((HashSet)pdo.getSchreibrechte().get("groups")).contains(no.getCode("all")) ){
        				no.user.put("rs1.prg_pin_board.group_right", "a");
        				pdo.updateData("rs1.prg_pin_board.group_right", "a");
        				
        	    }
    		}else if( id == 0 ){
    			no.user.put("rs1.prg_pin_board.group_right", "a");
				pdo.updateData("rs1.prg_pin_board.group_right", "a");
    		}else{
    			pdo.setLeserechte( hds.getReadFromDraft(id) );
    			pdo.setSchreibrechte( hds.getWriteFromDraft(id) );
    			UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
            	HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
            	// A map that comes back empty from the draft is prepared before
            	// removeAllWithNoRight is applied to it.
            	if(pdo.getLeserechte().isEmpty()){
            		hugs.initiateTempData(no, pdo.getLeserechte());
            	}
            	hugs.removeAllWithNoRight(pdo.getLeserechte(),no.getCode("all"));
            	if(pdo.getSchreibrechte().isEmpty()){
            		hugs.initiateTempData(no, pdo.getSchreibrechte());
            	}
            	hugs.removeAllWithNoRight(pdo.getSchreibrechte(),no.getCode("all"));
            
            	String groupright = pdo.dataToSite("rs1.prg_pin_board.group_right");
	    		// group_right is recomputed from the loaded maps and stored in both pdo and
	    		// no.user, so the form and a later save agree.
	    		groupright = UserGroupCorrect.correctUserGroupOnDraftPage(pdo.getLeserechte(),pdo.getSchreibrechte(),groupright,no.getCode("all"));
	    		pdo.updateData("rs1.prg_pin_board.group_right",groupright);
	    		no.user.put("rs1.prg_pin_board.group_right",groupright);
	    		ugh.close();
    		}
    	}else if (no.site.endsWith("pin_board/pin_board_edit_drafts")){
    		if(no.user.containsKey("rs1.prg_pin_board.group_right")){
        		if(no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")) {
        			// Type a adds all to both maps; type s clears and re-prepares both of them.
        			pdo.addGroupEntry(pdo.getLeserechte(), no.getCode("all"));
	        		pdo.addGroupEntry(pdo.getSchreibrechte(), no.getCode("all"));
        		}else if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("s")) {
        			pdo.resetLeserechte();
        			pdo.resetSchreibrechte();
            		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                	HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
                	hugs.initiateTempData(no, pdo.getLeserechte());
                	hugs.initiateTempData(no, pdo.getSchreibrechte());
                	ugh.close();
        		}
        	}
    		try {
    			HTMLDraftsSite hds = new HTMLDraftsSite("pin_board",no.getUser());
    			long id = -1;
    			// The assignment inside the test keeps the draft id for the loads below.
    			if( (id = hds.hasToLoadDraft(no.user)) != -1 ){
    				pdo.setLeserechte( hds.getReadFromDraft(id) );
        			pdo.setSchreibrechte( hds.getWriteFromDraft(id) );
        			UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                	HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
                	if(pdo.getLeserechte().isEmpty()){
                		hugs.initiateTempData(no, pdo.getLeserechte());
                	}
                	hugs.removeAllWithNoRight(pdo.getLeserechte(),no.getCode("all"));
                	if(pdo.getSchreibrechte().isEmpty()){
                		hugs.initiateTempData(no, pdo.getSchreibrechte());
                	}
                	hugs.removeAllWithNoRight(pdo.getSchreibrechte(),no.getCode("all"));
    	    		String groupright = pdo.dataToSite("rs1.prg_pin_board.group_right");
    	    		groupright = UserGroupCorrect.correctUserGroupOnDraftPage(pdo.getLeserechte(),pdo.getSchreibrechte(),groupright,no.getCode("all"));
    	    		pdo.updateData("rs1.prg_pin_board.group_right",groupright);
    	    		no.user.put("rs1.prg_pin_board.group_right",groupright);
    	    		ugh.close();
    			}
    				   
    			// The current maps are stored through hds.updateData with an empty extra map; a
    			// false result or any exception records hdserr001.
    			if(!hds.updateData(no.user, new HashMap<Object, Object>(), pdo.getLeserechte(), pdo.getSchreibrechte())){
    				addErrorMessage(no,no.getCode("hdserr001"));
    			}
    		}catch (Exception e) {
    			System.out.println(("error : "+e.getMessage()));
    			addErrorMessage(no,no.getCode("hdserr001"));
			}
    	}
    	if(!doErrorMessagesExist(no)){
	    	if(no.user.containsKey("NAS_UPDATE")){
	    		// The stored field values are copied over the posted ones first, then group_right
	    		// is replaced by the value from getCorrectType.
	    		no.user.putAll(pdo.getDaten());
	    		no.user.put("rs1.prg_pin_board.group_right", new PinboardInsert().getCorrectType(no,pdo,no.getCode("all")));
	    		no.user.put("NAS_REF_RS_NAME", "rs1.prg_pin_board");
				// user_right takes the notice owner in tid when present, otherwise the logged-in
				// NAS_USER.
				if(no.user.containsKey("rs1.prg_pin_board.tid")){
					no.user.put("rs1.prg_pin_board.user_right", (String)no.user.get("rs1.prg_pin_board.tid"));
				}else{
					no.user.put("rs1.prg_pin_board.user_right", (String)no.global.get("NAS_USER"));
				}
	    		try{
					
					//Datum transformieren
		    		String lang = no.global.get("language").toString();										
					// Both dates go to the database in the form returned by formatDateForPostgres.
					no.user.put("rs1.prg_pin_board.timestampfield01",new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres((String)no.user.get("rs1.prg_pin_board.timestampfield01").toString(),false));
					no.user.put("rs1.prg_pin_board.timestampfield02",new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres((String)no.user.get("rs1.prg_pin_board.timestampfield02").toString(),false));
		    		
		    		//Daten in DB updaten
		    		no.user.get("NAS_UPDATE").toString();
					UpdateHandler uh = new UpdateHandler(no);
		        	// The row is addressed by uniqueID through the key column intfield01.
		        	uh.init(no.user.get("uniqueID").toString(),"intfield01", no.user.get("META_INFO").toString());
		        	Consolidation cosd = new Consolidation(no.con,no.getCode("all"));
		        	// getRightsID looks for an existing rights id that matches these two maps;
		        	// when none exists, types s and a use 0 and type g draws a new id from
		        	// serial_id.
		        	String coi = cosd.getRightsID("prg_pin_board", pdo.getLeserechte(), pdo.getSchreibrechte());
		        	if(coi==null){
		        		uh.setSequence("serial_id");
		        		if(((String)no.user.get("rs1.prg_pin_board.group_right")).equals("s")||
		        				((String)no.user.get("rs1.prg_pin_board.group_right")).equals("a"))
			        		coi = "0";
		        		else{
			        		coi = uh.getSequenceID();
		        		}
		        	}
		        	// The rights id goes into intfield06 before doUpdate, and the same id keys the
		        	// read and write rows written below.
		        	no.user.put("rs1.prg_pin_board.intfield06", coi);
		        	uh.doUpdate();
		        	RightsHandle.updateRWGroupsAndUser(
		        			no.con, 
		        			(String)no.user.get("rs1.prg_pin_board.group_right"), 
		        			"prg_pin_board_read", 
		        			"prg_pin_board_mod", 
		        			coi, 
		        			(HashSet)pdo.getLeserechte().get("groups"),
		        			HTMLUserGroupSelect.getSelectedUsers(pdo.getLeserechte()),
		        			(HashSet)pdo.getSchreibrechte().get("groups"),
		        			HTMLUserGroupSelect.getSelectedUsers(pdo.getSchreibrechte()),
		        			no.getCode("all"));
		    		no.user.put("redirect-header", no.getCode("pb018"));
		    		no.user.put("redirect-message", no.getCode("pb020"));
		    	
		    		no.user.put("redirect", "pin_board/pin_board");
		    		no.user.put("nameValuePair", "");
		    		// After a successful save the page becomes a redirect to the pin board list
		    		// with the pb018 and pb020 texts.
		    		no.site = "redirect";
		    		
	    		}catch(ComfireMandatoryException cmf){
	    			no.user.put("ERROR-MESSAGE", " Bitte f&uuml;llen Sie alle Pflichtfelder aus!");
	    		}catch(java.lang.NullPointerException npe){
	    			addErrorMessage(no,no.getCode("pberr004"));
	    			System.out.println(("UpdateErrOnPinnboard NPE."));
	    		}catch(Exception e){
	    			no.user.put("ERROR-MESSAGE", "Ein Fehler trat auf!");
	    			System.out.println(("UpdateErrOnPinnboard E."));
	    		}
	    	}	
    	}
    	// uniqueID is set only when no page posted, that is on the first request, so the rights
    	// check on later requests reads the uniqueID the page posts back.
    	if(!no.user.containsKey("lastSite"))
    	no.user.put("uniqueID", pdo.dataToSite("uniqueID"));
    	super.onBeforeHtmlLoad(no);
    }
    
    /**
     * Runs after the base class for each requested no.name and replaces no.value from the stored
     * object; it returns early when no object is stored, for example after a failed rights check.
     */
    public void onAfterNASGetObject(nasObject no)
    {
		super.onAfterNASGetObject(no);
		PinboardDataObject pdo = (PinboardDataObject)no.global.get("pinboarddataobjectedit");
		if(pdo == null)
			return;
		// The all group is passed to addGroupSelect on both maps before any rights HTML is built.
		pdo.addGroupSelect(pdo.getLeserechte(), no.getCode("all"));
		pdo.addGroupSelect(pdo.getSchreibrechte(), no.getCode("all"));
		if(no.site.endsWith("pin_board/pin_board_edit")){
			if(no.name.startsWith("rs1.prg_pin_board.") || no.name.equals("uniqueID")){
				// field01 and field02 pass through TagConvert.removeSpecialTags; other fields and
				// uniqueID are shown as stored.
				if((!no.name.equals("rs1.prg_pin_board.field01"))&&
			    	    (!no.name.equals("rs1.prg_pin_board.field02"))){
			 		no.value = pdo.dataToSite(no.name);
			    }else{
			 		no.value = TagConvert.removeSpecialTags(pdo.dataToSite(no.name));
			    }
			}else
			if(no.name.equals("R2")){
				//DISPLAY IN FRONT
				try{
					// The pin_public flag of the logged-in user decides whether the
					// display-in-front choice is offered.
					ResultSet rs = (new NasResultSet(no.con)).getResultSet("select pin_public from usr_general_rights where login like '"+((String)no.global.get("NAS_USER"))+"'");
					if(rs.next()){
						//if display in front is not set but set in pin notice
						String oldValue = pdo.dataToSite("rs1.prg_pin_board.field03");
						String right = rs.getString(1);
						if(rs.wasNull())
							right = "";
						// Only when the flag lacks a "y" is the choice replaced by a message plus
						// a hidden field keeping field03's current value; with a "y" the value is
						// left as the base class set it.
						if(right.indexOf("y") == -1){
							if(oldValue.equals("notDisplayInFront")){
								no.value = no.getCode("pberr001")+
										   "<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"notDisplayInFront\">"+
										   "\n<input type=\"hidden\" name=\"nothing\" value=\"nothing\">";
							}else{
								no.value = no.getCode("pberr002")+"<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"DisplayInFront\">"+
										   "\n<input type=\"hidden\" name=\"nothing\" value=\"nothing\">";
							}
						}
					}else{
						no.value = no.getCode("pberr001")+
								   "<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"notDisplayInFront\">"+
								   "\n<input type=\"hidden\" name=\"nothing\" value=\"nothing\">";
					}
				}catch(SQLException se){
					System.out.println("Error while getting right to set PinNotice public.");
					no.value = no.getCode("pberr001")+
							   "<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"notDisplayInFront\">"+
							   "\n<input type=\"hidden\" name=\"nothing\" value=\"nothing\">";
				}
			}else if(no.name.equals("DRAFTS")){
				HTMLDraftsSite hds = new HTMLDraftsSite("pin_board", no.getUser());	
				no.value = hds.makeChoiceSelect(no.user, no.getCode("hdsnodraft"));
			}
		}else if(no.site.endsWith("pin_board/pin_board_edit_readright")){
			if(no.name.equals("RIGHTS")){
				UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
				// The template is read from HTMLPATH/<language>/usergroupselect; the search pages
				// use searchselect_2 for read and searchselect_3 for write, the "more" pages use
				// directoryselect_2 and directoryselect_3.
				File f = new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/usergroupselect/" + "searchselect_2.htm");
				no.value = "";
				hugs.putHTML(no, pdo.getLeserechte(),f);
				ugh.close();
			}else if(no.name.equals("right_radio")){
				// The radio label comes from makeRightString for the read map here and for the
				// write map on the write pages.
				no.value = makeRightString("read",pdo.getLeserechte(),no);
			}
		}else if(no.site.endsWith("pin_board/pin_board_edit_readright_more")){
			if(no.name.equals("RIGHTS")){
				UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
				hugs.putHTML(no, pdo.getLeserechte(),new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/usergroupselect/" + "directoryselect_2.htm"));
				ugh.close();
			}else if(no.name.equals("right_radio")){
				no.value = makeRightString("read",pdo.getLeserechte(),no);
			}
		}else if(no.site.endsWith("pin_board/pin_board_edit_writeright")){
			if(no.name.equals("RIGHTS")){
				UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
				File f = new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/usergroupselect/" + "searchselect_3.htm");
				no.value = "";
		 		hugs.putHTML(no, pdo.getSchreibrechte(),f);
		 		ugh.close();
			}else if(no.name.equals("right_radio")){
				no.value = makeRightString("write",pdo.getSchreibrechte(),no);
			}
		}else if(no.site.endsWith("pin_board/pin_board_edit_writeright_more")){
			if(no.name.equals("RIGHTS")){
				UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con, "pin_r");
				hugs.putHTML(no, pdo.getSchreibrechte(),new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/usergroupselect/" + "directoryselect_3.htm"));
				ugh.close();
			}else if(no.name.equals("right_radio")){
				no.value = makeRightString("write",pdo.getSchreibrechte(),no);
			}
		}else if (no.site.endsWith("pin_board/pin_board_edit_drafts")){
			if(no.name.equals("DRAFTS")){
				FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
				HTMLDraftsSite hds = new HTMLDraftsSite("pin_board", no.getUser());
				hds.setFormatDate(fd);
				hds.setPlusButton(new StringBuffer().append(nasObject.imgDir).append("icons/icon_mini_plus.png").toString());
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/drafts/site.htm").toString());
				// The drafts list is written straight to no.out rather than returned through
				// no.value.
				hds.putSite(no.user, f, no.out);
			}
		}
    }
    
    /**
     * Copies the posted value into the stored object, or records the error code when the field was
     * not posted.
     */
    private void checkField(String fieldName, String errorMessage, nasObject no){
		if(no.user.containsKey(fieldName)){
			pdo.updateData(fieldName, (String)no.user.get(fieldName));
		}else{
			addErrorMessage(no,no.getCode(errorMessage));
		}
	}
	
	/**
	 * Picks a label code: all in this map's groups gives gl017 for read and gl018 otherwise; type
	 * a gives the same pair, s gives gl019/gl020, and g gives gl019/gl020 when the field pdo's map
	 * of that kind has no groups and no users, else gl021/gl022; other types or no type give "".
	 */
	private String makeRightString(String rightType, HashMap rights, nasObject no){
		if(((HashSet)rights.get("groups")).contains(no.getCode("all"))){
			if(rightType.equals("read")){
				return no.getCode("gl017");
			}else{
				return no.getCode("gl018");
			}
		}else{
			if(no.user.containsKey("rs1.prg_pin_board.group_right")){
				String rightValue = no.user.get("rs1.prg_pin_board.group_right").toString();
				if(rightValue.equals("a")){
					if(rightType.equals("read")){
						return no.getCode("gl017");
					}else{
						return no.getCode("gl018");
					}		
				}else if(rightValue.equals("s")){
					if(rightType.equals("read")){
						return no.getCode("gl019");
					}else{
						return no.getCode("gl020");
					}
				}else if(rightValue.equals("g")){
					if(rightType.equals("read")){
						if(((HashSet)pdo.getLeserechte().get("groups")).isEmpty()&&((HashMap)pdo.getLeserechte().get("users")).isEmpty()){
							return no.getCode("gl019");
						}else{
							return no.getCode("gl021");
						}
					}else{
						if(((HashSet)pdo.getSchreibrechte().get("groups")).isEmpty()&&((HashMap)pdo.getSchreibrechte().get("users")).isEmpty()){
							return no.getCode("gl020");
						}else{
							return no.getCode("gl022");
						}
					}
				}else
					return "";
			}else{
				return "";
			}
		}
	}
	
	/**
	 * Sets the field to the individual value when the map's groups contain all, or when the value
	 * equals the all or private value and the map has any group or user. Example: value a, groups
	 * {x}, users empty gives g.
	 */
	private void checkRightType(String fieldDescription, String rightAll, String rightPrivate, String rightIndividual, HashMap rightMap,nasObject no ){
		if(no.user.containsKey(fieldDescription)){
			String right_type = (String)no.user.get(fieldDescription).toString();
			if(((HashSet)rightMap.get("groups")).contains(no.getCode("all")) ){ 
	    			no.user.put(fieldDescription, rightIndividual);
	    			pdo.updateData(fieldDescription, rightIndividual);
		    }else
		    if(  (right_type.equals(rightAll))||
	    			 (right_type.equals(rightPrivate))  ){
		    		try{
		    			if( ((HashSet)rightMap.get("groups")).size() > 0 ){
		    				no.user.put(fieldDescription, rightIndividual);
		    				pdo.updateData(fieldDescription, rightIndividual);
		    			}
		    		}catch(NullPointerException npe){;}
		    		try{
		    			if( ((HashMap)rightMap.get("users")).size() > 0 ){
		    				no.user.put(fieldDescription, rightIndividual);
		    				pdo.updateData(fieldDescription, rightIndividual);
		    			}
		    		}catch(Exception e){;}
		    }
			
		}
	}
	
	/**
	 * Collects objectType, objectType1, objectType2 and so on from no.user, stopping at the first
	 * missing index. Example: hugsgroup=A, hugsgroup1=B and no hugsgroup2 give {A, B}; without
	 * hugsgroup the set is empty even if hugsgroup1 exists.
	 */
	private HashSet getAddedObjects(nasObject no, String objectType){
		HashSet groupsAdded = new HashSet();
		
		if( ((String)no.user.get(objectType)) != null ){
			groupsAdded.add( (String)no.user.get(objectType) );
			int i = 1;
			// numbered entries are read until the first missing one
			try{
				while(true){
	   				 String temp = no.user.get(objectType+i).toString();
	   				 groupsAdded.add(temp);
	   				 i++;
	  			  }
			}catch(java.lang.NullPointerException npe){;}
		}
		
		return groupsAdded;
	}
	
	private void putDataInPdo(nasObject no){
		try{
			// Parsing vkn as a long trims it and drops leading zeros, so " 007 " queries id 7; a
			// non-number or a missing vkn only logs, leaving the object unfilled.
			String vkn = String.valueOf(Long.parseLong(no.user.get("vkn").toString().trim()));
			ResultSet rs = (new NasResultSet(no.con)).getResultSet("select field01, field02, field03, timestampfield01, timestampfield02, group_right, intfield01, tid from prg_pin_board where intfield01 = "+vkn+"");
			if(rs.next()){
				pdo.updateData("rs1.prg_pin_board.field01", rs.getString("field01"));
				pdo.updateData("rs1.prg_pin_board.field02", rs.getString("field02"));
				pdo.updateData("rs1.prg_pin_board.field03", rs.getString("field03"));
				try{ 
					// Dates are converted to display form for the user's language; an unparsable
					// date becomes empty.
					pdo.updateData("rs1.prg_pin_board.timestampfield01", (new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateFromPostgres(rs.getString("timestampfield01"),false));
				}catch(ParseException pe){
					pdo.updateData("rs1.prg_pin_board.timestampfield01", "");
				}
				try{
					pdo.updateData("rs1.prg_pin_board.timestampfield02", (new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateFromPostgres(rs.getString("timestampfield02"),false));
				}catch(ParseException pe){
					pdo.updateData("rs1.prg_pin_board.timestampfield02", "");
				}
				pdo.updateData("rs1.prg_pin_board.group_right", rs.getString("group_right"));
				pdo.updateData("uniqueID", rs.getInt("intfield01")+"");
				String owner = rs.getString("tid");
				// tid is stored only for a non-null owner, which putRightsInPdo then checks with
				// containsData.
				if((!rs.wasNull())&&(owner != null)){
					pdo.updateData("rs1.prg_pin_board.tid", owner);
				}
			}
		}catch(NumberFormatException nfe){
			System.out.println("ERROR ON INITIALIZING EDIT SQL.");
		}catch(SQLException sqle){
			System.out.println("ERROR ON INITIALIZING EDIT SQL.");
		}catch(java.lang.NullPointerException npe){
			System.out.println("ERROR ON INITIALIZING EDIT NPE.");
		}
	}
	
	/**
	 * Reads the rights rows for vkn's consolidated rights id, first from the read table and then
	 * from the mod table, into the read and write maps.
	 */
	private void putRightsInPdo(nasObject no){
		HashSet groupsRead = new HashSet();
		HashSet groupsMod = new HashSet();
		HashSet usersRead = new HashSet();
		HashSet usersMod = new HashSet();
		
		String uniqueID = no.user.get("vkn").toString();
		NasResultSet nrs = new NasResultSet(no.con);
		try{
	 		ResultSet rs = nrs.getResultSet("select group_right, user_right from prg_pin_board_read where object_id = "+(new Consolidation(no.con)).getRightID(uniqueID, "prg_pin_board"));
	 		while(rs.next()){
	 			boolean user = true;
	 			boolean group = true;
	 			String groupName = rs.getString("group_right");
	 			if(rs.wasNull())
	 				group = false;
	 			String userName = rs.getString("user_right");
	 			if(rs.wasNull())
	 				user = false;
	 			// A row with neither a group nor a user stands for all; a group row adds that
	 			// group even when a user is also set; a user-only row adds the user with the name
	 			// from getForeAndSurename.
	 			if((!group)&&(!user)){
	 				pdo.addGroupEntry(pdo.getLeserechte(), no.getCode("all"));
	 			}else
	 			if(group){
	 				pdo.addGroupEntry(pdo.getLeserechte(), groupName);
	 			}else
	 			if(user){
	 				pdo.putUser(pdo.getLeserechte(), userName, pdo.getForeAndSurename(no, userName));
	 			}
	 		}
	 	}catch(SQLException sqle){
 			System.out.println("ERROR ON INITIALIZING EDIT READ SQL.");
 		}catch(java.lang.NullPointerException npe){
 			System.out.println("ERROR ON INITIALIZING EDIT READ NPE.");
 		}
	 	try{
	 		ResultSet rs = nrs.getResultSet("select group_right, user_right from prg_pin_board_mod where object_id = "+(new Consolidation(no.con)).getRightID(uniqueID, "prg_pin_board"));
	 		while(rs.next()){
	 			boolean user = true;
	 			boolean group = true;
	 			String groupName = rs.getString("group_right");
	 			if(rs.wasNull())
	 				group = false;
	 			String userName = rs.getString("user_right");
	 			if(rs.wasNull())
	 				user = false;
	 			if((!group)&&(!user)){
	 				pdo.addGroupEntry(pdo.getSchreibrechte(), no.getCode("all"));
	 			}else
	 			if(group){
	 				pdo.addGroupEntry(pdo.getSchreibrechte(), groupName);
	 			}else
	 			if(user){
	 				pdo.putUser(pdo.getSchreibrechte(), userName, pdo.getForeAndSurename(no, userName));
	 			}
	 		}
	 	}catch(SQLException sqle){
 			System.out.println("ERROR ON INITIALIZING EDIT WRITE SQL.");
 		}catch(java.lang.NullPointerException npe){
 			System.out.println("ERROR ON INITIALIZING EDIT WRITE NPE.");
 		}
	 	// The owner set on the write map here is what the write page later reads back through
	 	// getOwner to set or remove tid.
	 	if(pdo.containsData("rs1.prg_pin_board.tid"))
	 		HTMLUserGroupSelect.setOwner(pdo.getSchreibrechte(), pdo.dataToSite("rs1.prg_pin_board.tid"));
	 	else
	 		HTMLUserGroupSelect.setOwner(pdo.getSchreibrechte(), null);
	 		
	}
	
}
