/*
 * Drives a two-page folder move: one page shows the folder tree with checkboxes for picking source
 * folders, the other shows it with radio buttons for picking one target, and an update request
 * checks and performs the move. onBeforeHtmlLoad runs first on each request. It applies expand and
 * collapse clicks to a separate set of open folder ids in no.global for each page, carries checked
 * sources and the chosen target across page switches through no.global, and on NAS_UPDATE checks
 * rights and placement before moving each source. onAfterNASGetObject then renders the tree for
 * the object named output, with getSubfoldersSource recursing into child folders. The recursion
 * emits javascript links that post the open and close ids read by the next onBeforeHtmlLoad, and
 * checkEditRight supplies the modify-right test over a source folder's list.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;

public class FolderMove extends Management {

    /**
     * Its blocks run in order: expand and collapse updates, then the hand-over of selections
     * between pages, then validation and the move. super.onBeforeHtmlLoad is called last, after
     * any redirect values have been written into no.user and no.site.
     */
    public void onBeforeHtmlLoad(nasObject no) {
	// openfoldermovesource carries the id posted by the link getSubfoldersSource puts on a
	// collapsed folder of the source tree. For example, clicking folder 7 posts '7', which is
	// added here, so the next render lists the children of 7.
	if(no.user.containsKey("openfoldermovesource")){
	    java.util.HashSet set;
	    // The set lives in no.global across requests and is created by the first open request; the
	    // put below is needed for a new set and harmless for an existing one.
	    if(no.global.containsKey("isloxfolderstructuremovesource")){
	    	set = (java.util.HashSet)no.global.get("isloxfolderstructuremovesource");
	    	set.add((String)no.user.get("openfoldermovesource"));	
	    }else{
	    	set = new java.util.HashSet();
		set.add((String)no.user.get("openfoldermovesource"));	    	
	    }
	    
	    no.global.put("isloxfolderstructuremovesource",set);
	}

	// Collapse removes the posted id only when a set exists and holds it; an unknown id or a
	// missing set leaves no.global unchanged.
	if(no.user.containsKey("closefoldermovesource")){
	    java.util.HashSet set;
	    if(no.global.containsKey("isloxfolderstructuremovesource")){
		set = (java.util.HashSet)no.global.get("isloxfolderstructuremovesource");
		if(set.contains((String)no.user.get("closefoldermovesource"))){
			set.remove((String)no.user.get("closefoldermovesource"));
			no.global.put("isloxfolderstructuremovesource",set);
		}
	    }
	}

	// The target tree keeps its own set, so expanding a folder on one page does not expand it on
	// the other.
	if(no.user.containsKey("openfoldermovetarget")){
	    java.util.HashSet set;
	    if(no.global.containsKey("isloxfolderstructuremovetarget")){
	    	set = (java.util.HashSet)no.global.get("isloxfolderstructuremovetarget");
	    	set.add((String)no.user.get("openfoldermovetarget"));
	    }else{
	    	set = new java.util.HashSet();
		set.add((String)no.user.get("openfoldermovetarget"));	    
	    }   
	    
	    no.global.put("isloxfolderstructuremovetarget",set);	
	}

	// Collapse for the target tree, handled like the source case.
	if(no.user.containsKey("closefoldermovetarget")){
	    java.util.HashSet set;
	    if(no.global.containsKey("isloxfolderstructuremovetarget")){
		set = (java.util.HashSet)no.global.get("isloxfolderstructuremovetarget");
		if(set.contains((String)no.user.get("closefoldermovetarget"))){
			set.remove((String)no.user.get("closefoldermovetarget"));
			no.global.put("isloxfolderstructuremovetarget",set);
		}
	    }
	}

	// lastSite names the page the form was posted from, so this block saves that page's choices
	// into no.global and restores the other page's choices into no.user before the next page
	// renders.
	if(no.user.containsKey("lastSite")){
	    if(no.user.get("lastSite") != null){	
		String lastSite = (String)no.user.get("lastSite");

		// Source checkboxes are named folder_<id>, so each id from the full folder list is kept
		// only if that field was posted. The map is rebuilt from scratch on each post, so a box
		// unchecked on that page drops out of the selection.
		if(lastSite.equals("folder/folder_management_move_source")){
		    java.util.HashSet folders = new java.util.HashSet();
		    java.util.HashMap export = new java.util.HashMap();
		    try{
			// Starting at "0" lists the folders from the root; on an SQL error the set stays empty
			// and the saved selection becomes empty.
			folders = new FolderTools().getFolderList("0",folders,new com.calralia.tools.sql.NasResultSet(no.con),no);
		    }catch(java.sql.SQLException se){
			System.out.println("Error while getting folderlist for move folder.");
			System.out.println(se.getMessage());
		    }
		    
		    String temp = "";
		    java.util.Iterator it = folders.iterator();
		    while(it.hasNext()){
			temp = (String)it.next();
			// The key folder_<id> lets the map be poured back into no.user as if the boxes were
			// posted again, and the value <id> is the id later moved.
			if(no.user.containsKey("folder_"+temp)){
			    export.put("folder_"+temp,temp);
			}
		    }
		    
		    no.global.put("isloxfoldermovesourceselected",export);
		    
		    // Restores a target picked earlier, so its radio stays checked and NAS_UPDATE can
		    // still see it.
		    if(no.global.containsKey("targetfolder")){
			no.user.put("targetfolder",(String)no.global.get("targetfolder"));
		    }
		}else if(lastSite.equals("folder/folder_management_move_target")){
		    if(no.user.containsKey("targetfolder")){
			no.global.put("targetfolder",(String)no.user.get("targetfolder"));
		    }
		    if(no.global.containsKey("isloxfoldermovesourceselected")){
			no.user.putAll((java.util.HashMap)no.global.get("isloxfoldermovesourceselected"));
		    }
		}
	    }
	}

	// Each check below adds an error message instead of returning, so several errors can be shown
	// together, and the move runs only if none were added.
	if(no.user.containsKey("NAS_UPDATE")){
	    // The selection is missing if the source page was never posted, and empty if no box was
	    // checked.
	    if(!no.global.containsKey("isloxfoldermovesourceselected") || ((java.util.HashMap)no.global.get("isloxfoldermovesourceselected")).isEmpty()){
		addErrorMessage(no,no.getCode("isloxfoldermoveerr001"));
		// An empty map is stored so the casts and lookups below still work when no source was
		// chosen.
		no.global.put("isloxfoldermovesourceselected",new java.util.HashMap());
	    }

	    // A missing or empty targetfolder skips all target checks and gives err002 instead.
	    if(no.user.containsKey("targetfolder") && ((String)no.user.get("targetfolder")).length() > 0){
		// The target is one of the selected sources when folder_<target> is a key of the
		// selection, giving err003.
		if(((java.util.HashMap)no.global.get("isloxfoldermovesourceselected")).containsKey("folder_"+(String)no.user.get("targetfolder"))){
		    addErrorMessage(no,no.getCode("isloxfoldermoveerr003"));
		}

		java.util.HashMap myexport = (java.util.HashMap)no.global.get("isloxfoldermovesourceselected");
		java.util.Iterator it = myexport.values().iterator();
		while(it.hasNext()){
		    java.util.HashSet folders = new java.util.HashSet();
		    // For each source, the modify right over its folder list is checked first, then
		    // whether the target is in that list. For example, moving 12 into 15 when
		    // getFolderList for '12' returns 15 gives err004. The loop stops at the first error.
		    String tempid = (String)it.next();
		    // A source whose folder list is not fully modifiable stops the loop with err005.
		    if(!checkEditRight(tempid,no)){
			addErrorMessage(no,no.getCode("isloxfoldermoveerr005"));
			break;
		    }
		    try{
			// An SQL error while listing the source also stops the loop with err005.
			folders = new FolderTools().getFolderList(tempid,folders,new com.calralia.tools.sql.NasResultSet(no.con),no);
		    }catch(java.sql.SQLException se){
			System.out.println("Error while checking sourcefolderlist for move folder "+tempid+".");
			System.out.println(se.getMessage());
			addErrorMessage(no,no.getCode("isloxfoldermoveerr005"));
			break;
		    }

		    if(folders.contains(((String)no.user.get("targetfolder")))){
			addErrorMessage(no,no.getCode("isloxfoldermoveerr004"));
			break;
		    }
		}

		// Target "0" is the root, which is not rights-checked here; any other target needs
		// sys_folder_mod for the user or their groups.
		if(!((String)no.user.get("targetfolder")).equals("0")){
		    try{
			if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_mod",(String)no.user.get("targetfolder"),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
			    addErrorMessage(no,no.getCode("isloxfoldermoveerr005"));
			}
		    }catch(java.sql.SQLException se){
			System.out.println("Error while checking edit access for target folder in folder move.");
			System.out.println(se.getMessage());
			addErrorMessage(no,no.getCode("isloxfoldermoveerr005"));
		    }
		}

		// Collects the plain source ids for areFoldersSingle, whose false result adds err006.
		java.util.HashSet sourcefoldersinglecheck = new java.util.HashSet();
		java.util.Iterator sourcefoldersinglecheckit = ((java.util.HashMap)no.global.get("isloxfoldermovesourceselected")).values().iterator();
		while(sourcefoldersinglecheckit.hasNext()){
		    sourcefoldersinglecheck.add((String)sourcefoldersinglecheckit.next());
		}
		com.calralia.tools.FolderTools col = new com.calralia.tools.FolderTools();
		if(!col.areFoldersSingle(sourcefoldersinglecheck,(String)no.user.get("targetfolder"),no.con)){
		    addErrorMessage(no,no.getCode("isloxfoldermoveerr006"));
		}

	    }else{
		// No target was chosen.
		addErrorMessage(no,no.getCode("isloxfoldermoveerr002"));
	    }
	
	    // A move that fails is logged and the remaining folders are still moved. The redirect to
	    // folder management is set only when every move succeeded.
	    if(!doErrorMessagesExist(no)){
		// Reached only when no check above added an error; each source is moved under the target,
		// with FULLNAME passed to moveFolder.
		java.util.HashMap exports = (java.util.HashMap)no.global.get("isloxfoldermovesourceselected");
		
		java.util.Iterator it = exports.values().iterator();
		while(it.hasNext()){
		    try{
			new FolderTools().moveFolder((String)it.next(),(String)no.user.get("targetfolder"),(String)no.global.get("FULLNAME"),no.con);
		    }catch(java.sql.SQLException se){
			System.out.println("Error while moving Folder.");
			System.out.println(se.getMessage());
			addErrorMessage(no,no.getCode("oxfolder_move_error"));
		    }
		}
		
		// Redirects to folder management only when no move added an error; otherwise the current
		// page shows the messages.
		if(!doErrorMessagesExist(no)){
		    no.user.put("redirect-header",no.getCode("isloxfoldermove001"));
		    no.user.put("redirect-message",no.getCode("isloxfoldermove002"));
		    no.user.put("redirect","folder/folder_management");
		    no.site = "redirect_folder";
		}
		
		// Drops the isloxfolderstructure entry after any move attempt, while the move-specific
		// open sets and selections stay in no.global.
		no.global.remove("isloxfolderstructure");
	    }
	}

	// Runs after this class's work, so the base class sees the updated no.user, no.global and
	// no.site.
	super.onBeforeHtmlLoad(no);
    }

    /**
     * Calls the base class first, then, only for the object named output, writes the folder tree
     * HTML straight to no.out.
     */
    public void onAfterNASGetObject(nasObject no) {
 	super.onAfterNASGetObject(no);
	
	if(no.name.equals("output")){
	    com.calralia.tools.html.Folder root = new com.calralia.tools.html.Folder();

	    com.calralia.tools.RightsHandle rh = new com.calralia.tools.RightsHandle();

	    java.util.HashSet folderStructure;

	    // The map is keyed by folder id as a String; a folder is shown only if its id is a key,
	    // and getSubfoldersSource filters with the same map.
	    java.util.HashMap readebleFoldersInPath = new com.calralia.tools.FolderTools().getReadableFolders((String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"),no.con);

	    // Picks the open-id set of the current page. Storing a new empty set makes later open
	    // requests add to this same instance. On any other page nothing is expanded.
	    if(no.site.endsWith("folder/folder_management_move_source")){
		if(no.global.containsKey("isloxfolderstructuremovesource")){
		    folderStructure = (java.util.HashSet)no.global.get("isloxfolderstructuremovesource");
		}else{
		    folderStructure = new java.util.HashSet();
		    no.global.put("isloxfolderstructuremovesource",folderStructure);
		}
	    }else if(no.site.endsWith("folder/folder_management_move_target")){
		if(no.global.containsKey("isloxfolderstructuremovetarget")){
		    folderStructure = (java.util.HashSet)no.global.get("isloxfolderstructuremovetarget");
		}else{
		    folderStructure = new java.util.HashSet();
		    no.global.put("isloxfolderstructuremovetarget",folderStructure);
		}
	    }else{
		folderStructure = new java.util.HashSet();
	    }


	    root.setLineImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_line.png").toString());
	    root.setRootImage(new StringBuffer().append(nasObject.imgDir).append("directory/folder_opened.png").toString());
	    
	    // On the source page the root is plain text, so the root itself cannot be picked as a
	    // source.
	    if(no.site.endsWith("folder/folder_management_move_source")){
		root.setRootText("&nbsp;&nbsp;Root");
	    }else if(no.site.endsWith("folder/folder_management_move_target")){
		// The root radio posts targetfolder=0, the value NAS_UPDATE treats as the root, and is
		// checked when that is the current target.
		if(no.user.containsKey("targetfolder") && ((String)no.user.get("targetfolder")).equals("0")){
		    root.setRootText("&nbsp;"+"<input type=\"radio\" name=\"targetfolder\" value=\"0\" align=\"middle\" checked>"+"&nbsp;"+"Root");
		}else{
		    root.setRootText("&nbsp;"+"<input type=\"radio\" name=\"targetfolder\" value=\"0\" align=\"middle\">"+"&nbsp;"+"Root");
		}
	    }	
	    
	    root.setEmptyImage(new StringBuffer().append(nasObject.imgDir).append("directory/empty.png").toString());
	    root.setTDAttributes("nowrap valign=\"top\" class=\"td-bookmarks-liste\"");
	    root.setTRAttributes("height=\"1\"");
	
	    // first is the top node carrying the line and plus/minus images; top-level entries are
	    // cloned from it.
	    com.calralia.tools.html.FolderNode first = new com.calralia.tools.html.FolderNode();
	    
	    first.setFolder();
	    
	    first.setMiddleFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus.png").toString());
	    first.setEndFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus_end.png").toString());
	    
	    first.setMiddleFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus.png").toString());
	    first.setEndFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus_end.png").toString());
	    
	    first.setMiddleEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
	    first.setEndEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
	    
	    root.setRoot(first);
		
	    try{
		com.calralia.tools.sql.NasResultSet nrs = new com.calralia.tools.sql.NasResultSet(no.con);
		int id;
		  
		// Rows with sid '0' are the folders directly under the root, sorted by field01, the title.
		java.sql.ResultSet rs = nrs.getResultSet("select intfield01, field01, field02 from sys_folder where (sid like '0') order by field01 asc");
		while(rs.next()){
		    id = rs.getInt(1);
		    // A NULL id becomes 0, so it is looked up in the readable map as "0".
		    if(rs.wasNull()){
			id = 0;
			System.out.println("Empty folder id in database at folder move.");
		    }

		    // Unreadable folders are left out together with everything below them, since recursion
		    // starts only from listed nodes.
		    if(readebleFoldersInPath.containsKey((String.valueOf(id)))){
			String title = rs.getString(2);
			if(rs.wasNull()){
			    title = "";
			    System.out.println("Empty folder title in database at folder move.");
			}else{
			    // Special tags are stripped before the title is embedded in HTML.
			    title = com.calralia.tools.tag.TagConvert.removeSpecialTags(title);
			}
			
			String folderType = rs.getString(3);
			if(rs.wasNull()){
			    folderType = "";
			}

			String img = "";
			
			// field02 is the folder type: typed folders get a fixed icon plus an anchor named by
			// the id, and other folders get an opened or closed icon depending on whether their id
			// is in the open set.
			if(folderType.equals("addr")){ // addr
			    img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_contacts.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(id).append("\">&nbsp;</a>").toString();
			}else if(folderType.equals("task")){ // tasks
			    img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_tasks.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(id).append("\">&nbsp;</a>").toString();
			}else if(folderType.equals("cal")){ // calendar
			    img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_calendar.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(id).append("\">&nbsp;</a>").toString();
			}else if(folderType.equals("folder")){ // folder
			    img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_blue_opened.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(id).append("\">&nbsp;</a>").toString();
			}else{
			    if(folderStructure.contains((String.valueOf(id)))){
				img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_opened.png").append("\" border=\"0\" align=\"absmiddle\">&nbsp;").toString();
			    }else{
				img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_closed.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(id).append("\">&nbsp;</a>").toString();
			    }
			}
		
			// On the source page, no read right gives a disabled grey bold italic entry, and read
			// without modify gives a plain disabled box. Otherwise the box is checked when
			// folder_<id> is in no.user, which includes selections restored from no.global.
			if(no.site.endsWith("folder/folder_management_move_source")){
			    try{
				if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_read",String.valueOf(id),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
				    title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(id).append("\" value=\"").append(id).append("\" align=\"middle\" disabled><b><i><font color=\"#8e8e8e\">").append(title).append("</font></i></b>").toString(); 
				}else{
				    if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_mod",String.valueOf(id),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
					title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(id).append("\" value=\"").append(id).append("\" align=\"middle\" disabled>").append(title).toString();
				    }else{
					if(no.user.containsKey("folder_"+id)){
					    title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(id).append("\" value=\"").append(id).append("\" align=\"middle\" checked>").append(title).toString();
					}else{
					    title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(id).append("\" value=\"").append(id).append("\" align=\"middle\">").append(title).toString();
					}
				    }
				}
			    }catch(java.sql.SQLException se){
				System.out.println("Error while checking access for folder in folder move source.");
				System.out.println(se.getMessage());
				title = new StringBuffer().append(img).append(title).toString();	
			    }
			}else if(no.site.endsWith("folder/folder_management_move_target")){
			    try{
				if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_read",String.valueOf(id),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
				    title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(id).append("\" align=\"middle\" disabled><b><i><font color=\"#8e8e8e\">").append(title).append("</font></i></b>").toString(); 		
				}else{
				    if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_mod",String.valueOf(id),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
					title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(id).append("\" align=\"middle\" disabled>").append(title).toString();
				    }else{
					if(no.user.containsKey("targetfolder") && ((String)no.user.get("targetfolder")).equals(String.valueOf(id))){
					    title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(id).append("\" align=\"middle\" checked>").append(title).toString();
					}else{
					    title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(id).append("\" align=\"middle\">").append(title).toString();			
					}
				    }
				}
			    }catch(java.sql.SQLException se){
				System.out.println("Error while checking access for folder in folder move target.");
				System.out.println(se.getMessage());
				title = new StringBuffer().append(img).append(title).toString();	
			    }
			}

			com.calralia.tools.html.FolderNode temp = first.cloneWithImages();
			
			temp.setEntryText(title);
			first.addSubFolder(temp);
			
			// Fills temp with its readable children when its id is in folderStructure; otherwise
			// it only marks temp as expandable with an open link.
			getSubfoldersSource(no,folderStructure,temp,id,nrs,rh,readebleFoldersInPath);
			
			// These images are set on temp after getSubfoldersSource has already filled it with
			// children.
			temp.setMiddleFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus.png").toString());
			temp.setEndFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus_end.png").toString());
			temp.setMiddleFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus.png").toString());
			temp.setEndFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus_end.png").toString());
			temp.setMiddleEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
			temp.setEndEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
		    }
		}
	    }catch(java.sql.SQLException se){
		// A database error here ends the tree at the folders read so far and adds an error
		// message.
		System.out.println("Error while getting folders from database.");
		System.out.println(se.getMessage());
		addErrorMessage(no,"Fehler");
	    }
	    
	    // no.value is cleared and the tree is written to no.out instead.
	    no.value = "";

	    try{
		// An IOException is only logged; no error message is added.
		root.putFolders2(no.out);
	    }catch(java.io.IOException ie){
		System.out.println("Error while putting Folders on page.");
	    }
	}
    }

    /**
     * Adds the readable children of folder id under root, recursing into each child when id is
     * open, and sets root's link to close or open folder id.
     */
    private final void getSubfoldersSource(nasObject no, java.util.HashSet folderStructure, com.calralia.tools.html.FolderNode root, int id, com.calralia.tools.sql.NasResultSet nrs, com.calralia.tools.RightsHandle rh, java.util.HashMap readebleFoldersInPath)throws java.sql.SQLException{
	int actid;
	// Children are the rows whose sid equals the parent id, sorted by title.
	java.sql.ResultSet rs = nrs.getResultSet("select intfield01, field01, field02 from sys_folder where (sid like '"+String.valueOf(id)+"') order by field01 asc");
	while(rs.next()){
	    actid = rs.getInt(1);
	    // A NULL child id is read as 0, as in the top-level loop.
	    if(rs.wasNull()){
		actid = 0;
		System.out.println("Empty folder id in database at folder move.");
	    }

	    // Unreadable children are skipped, so a folder whose children are all unreadable is never
	    // marked as a folder and gets no link.
	    if(readebleFoldersInPath.containsKey((String.valueOf(actid)))){
		root.setFolder();
		
		// Open parent: each readable child is rendered like a top-level entry and recursed into.
		if(folderStructure.contains((String.valueOf(id)))){
		    String title = rs.getString(2);
		    if(rs.wasNull()){
			title = "";
			System.out.println("Empty folder title in database at folder move.");
		    }else{
			title = com.calralia.tools.tag.TagConvert.removeSpecialTags(title);
		    }
		    
		    String folderType = rs.getString(3);
		    if(rs.wasNull()){
			folderType = "";
		    }
		    
		    String img = "";

		    if(folderType.equals("addr")){ // addr
			img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_contacts.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(actid).append("\">&nbsp;</a>").toString();
		    }else if(folderType.equals("task")){ // tasks
			img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_tasks.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(actid).append("\">&nbsp;</a>").toString();
		    }else if(folderType.equals("cal")){ // calendar
			img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_calendar.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(actid).append("\">&nbsp;</a>").toString();
		    }else if(folderType.equals("folder")){ // folder
			img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_blue_opened.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(actid).append("\">&nbsp;</a>").toString();
		    }else{
			// Inside an open parent, an untyped child uses the opened icon only when the child
			// itself is also open.
			if(folderStructure.contains((String.valueOf(actid)))){
			    img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_opened.png").append("\" border=\"0\" align=\"absmiddle\">&nbsp;").toString();
			}else{
			    img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_closed.png").append("\" border=\"0\" align=\"absmiddle\"><a name=\"").append(actid).append("\">&nbsp;</a>").toString();
		    
			}
		    }

		    // The checkbox or radio for each child is chosen by the same read and modify checks as
		    // for top-level folders.
		    if(no.site.endsWith("folder/folder_management_move_source")){
			try{
			    if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_read",String.valueOf(actid),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
				title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(actid).append("\" value=\"").append(actid).append("\" align=\"middle\" disabled><b><i><font color=\"#8e8e8e\">").append(title).append("</font></i></b>").toString();
			    }else{
				if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_mod",String.valueOf(actid),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
				    title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(actid).append("\" value=\"").append(actid).append("\" align=\"middle\" disabled>").append(title).toString();
				}else{
				    if(no.user.containsKey("folder_"+actid)){
					title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(actid).append("\" value=\"").append(actid).append("\" align=\"middle\" checked>").append(title).toString();
				    }else{
					title = new StringBuffer().append(img).append("<input type=\"checkbox\" name=\"folder_").append(actid).append("\" value=\"").append(actid).append("\" align=\"middle\">").append(title).toString();
				    }
				}
			    }
			}catch(java.sql.SQLException se){
			    System.out.println("Error while checking access for subfolder in folder move source.");
			    System.out.println(se.getMessage());
			    title = new StringBuffer().append(img).append(title).toString();	
			}
		    }else if(no.site.endsWith("folder/folder_management_move_target")){
			try{
			    if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_read",String.valueOf(actid),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
				title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(actid).append("\" align=\"middle\" disabled><b><i><font color=\"#8e8e8e\">").append(title).append("</font></i></b>").toString(); 		
			    }else{
				if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_mod",String.valueOf(actid),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
				    title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(actid).append("\" align=\"middle\" disabled>").append(title).toString();
				}else{
				    if(no.user.containsKey("targetfolder") && ((String)no.user.get("targetfolder")).equals(String.valueOf(actid))){
					title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(actid).append("\" align=\"middle\" checked>").append(title).toString();
				    }else{
					title = new StringBuffer().append(img).append("<input type=\"radio\" name=\"targetfolder\" value=\"").append(actid).append("\" align=\"middle\">").append(title).toString();			
				    }
				}
			    }
			}catch(java.sql.SQLException se){
			    System.out.println("Error while checking access for subfolder in folder move target.");
			    System.out.println(se.getMessage());
			    title = new StringBuffer().append(img).append(title).toString();	
			}
		    }

		    // The link fills the form's hidden close field with the parent id and submits;
		    // onBeforeHtmlLoad then removes that id from the page's open set.
		    if(no.site.endsWith("folder/folder_management_move_source")){
			root.setHREF(new StringBuffer("javascript:document.forms[0].closefoldermovesource.value='").append(String.valueOf(id)).append("';document.forms[0].submit();").toString());
		    }else if(no.site.endsWith("folder/folder_management_move_target")){
			root.setHREF(new StringBuffer("javascript:document.forms[0].closefoldermovetarget.value='").append(String.valueOf(id)).append("';document.forms[0].submit();").toString());
		    }
		    
		    com.calralia.tools.html.FolderNode temp = root.cloneWithImages();
		    
		    temp.setEntryText(title);
		    
		    root.addSubFolder(temp);
		    
		    // Recursion depth follows the folder nesting, and each level issues its own query.
		    getSubfoldersSource(no,folderStructure,temp,actid,nrs,rh,readebleFoldersInPath);
		}else{
		    // Closed parent: the link posts the parent id in the open field, which
		    // onBeforeHtmlLoad adds to the set. One readable child is enough to show the plus
		    // image, so the loop stops.
		    if(no.site.endsWith("folder/folder_management_move_source")){
			root.setHREF(new StringBuffer("javascript:document.forms[0].openfoldermovesource.value='").append(String.valueOf(id)).append("';document.forms[0].submit();").toString());
		    }else if(no.site.endsWith("folder/folder_management_move_target")){
			root.setHREF(new StringBuffer("javascript:document.forms[0].openfoldermovetarget.value='").append(String.valueOf(id)).append("';document.forms[0].submit();").toString());
		    }

		    // parent is closed: skip the remaining children
		    rs.last();
		}
	    }
	}
    }

    /**
     * Returns true only if the user holds sys_folder_mod on every id getFolderList returns for
     * folderID, and true for an empty list. An SQL error in either step returns false. For
     * example, the list {12, 15} with no modify right on 15 gives false.
     */
    private final boolean checkEditRight(String folderID, nasObject no){
	java.util.HashSet folders = new java.util.HashSet();
	try{
	    folders = new FolderTools().getFolderList(folderID,folders,new com.calralia.tools.sql.NasResultSet(no.con),no);
	}catch(java.sql.SQLException se){
	    System.out.println("Error while getting folderlist for move folder "+folderID+".");
	    System.out.println(se.getMessage());
	    return false;
	}

	java.util.Iterator it = folders.iterator();
	while(it.hasNext()){
	    try{	
		// Each id is checked for the user and their groups; the first missing right ends the
		// check.
		if(!new com.calralia.tools.RightsHandle().hasAccessNonConsolidation(no.con,"sys_folder","sys_folder_mod",((String)it.next()),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))){
		    return false;
		}
	    }catch(java.sql.SQLException se){
		System.out.println("Error while checking edit access for folder in folder move.");
		System.out.println(se.getMessage());
		return false;
	    }
	}
	
	return true;
    }
}
