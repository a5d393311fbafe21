/*
 * Handles the confirmation and deletion pages for a single document and for a whole document
 * folder, using two page callbacks inherited from Management. onBeforeHtmlLoad runs first. It
 * checks rights and deletes only when the request carries a delete key. On success it switches
 * no.site to the language-specific redirect page and stores the header, message and target in
 * no.user. onAfterNASGetObject rewrites each field value of the confirmation page: text fields go
 * through TagConvert.removeSpecialTags and database dates are turned into localized form. The two
 * callbacks share only the lazily created date formatter.
 */
package com.calralia.groupware;

import com.calralia.groupware.documents.DocumentFunctions;
import com.calralia.groupware.documents.Helper;
import com.calralia.thread.nasObject;
import com.calralia.tools.DirectoryFunctions;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Formatting;
import com.calralia.tools.logging.Log;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;

class DocuFolderDelete extends Management{
	
	/**
	 * Created on the first onAfterNASGetObject call from that request's language and reused
	 * afterwards, so the first language seen by this instance governs later date formatting.
	 */
	private FormatDate fd;
	
	@Override
	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		
		// For document deletion the user must pass the site-visit check for documents with modify
		// rights. The check returns a nasObject that replaces no, and a site of nopriv on it stops
		// processing before any deletion.
		if(no.site.endsWith("documents/document_delete")){
			no = new NasResultSet(no.con).
						canUserVisitSite((String)no.user.get("vkn"), "prg_documents", "prg_documents_mod", no);			
			if(no.site.equals("nopriv")) return;
			
			// Only a request carrying the delete key deletes anything. Without it, message do026
			// is added and no.site is left as requested.
			if(no.user.containsKey("delete")){
				try{
					DeleteObjects dobj = new DeleteObjects(no);
					dobj.delDocument((String)no.user.get("vkn"));
					no.site = no.getLanguage()+"/redirect";
					
					no.user.put("redirect-header", no.getCode("do016"));
					no.user.put("redirect-message", no.getCode("do027"));
					// The target comes from configuration; for example, a documents_start_page of
					// all gives documents/documents_all.
					no.user.put("redirect", "documents/documents_"+GlobalConfig.getParameter("documents_start_page"));
				}catch(SQLException se){
					System.out.println("Error while deleting document from database.");
					addErrorMessage(no, no.getCode("doerr007"));
				}catch(IOException ie){
					System.out.println("Error while deleting document files from harddisk.");
					addErrorMessage(no, no.getCode("doerr008"));
				}
			}else{
				addErrorMessage(no, no.getCode("do026"));
			}
		}else if(no.site.endsWith("documents/folder_delete")){
				// A missing vkn falls back to "0", which parses to folder id 0.
				String vkn = (String)no.user.get("vkn");
				if(vkn==null) vkn = "0";
				long folderid = Long.parseLong(vkn);
				
				try{				 
					// Three nested checks must all pass: delete access to the folder itself,
					// delete access to every document and subfolder beneath it, and no locked
					// document in the folder tree. Each failure redirects to documents_all with
					// &vkn appended, so the same folder is shown again. It returns before the
					// delete step.
					if(RightsHandle.hasDeleteAccess(no.con, "prg_docufolders", "prg_docufolders_mod", 
								vkn, no.getUser(), (String)no.global.get("memberingroups"))){
						if(DirectoryFunctions.hasDeleteAccessToAllSubs(no.con, Long.parseLong(vkn), "prg_documents","prg_documents_mod", 
									"prg_docufolders", "prg_docufolders_mod", no.getUser(), 
									(String)no.global.get("memberingroups"))){
																											
							DocumentFunctions dof = new DocumentFunctions(no.con, no.getUser(), 
										Helper.convertGroups((String)no.global.get("memberingroups")), Log.DEFAULT);
																		
							// The subfolders of folderid are collected recursively and scanned for
							// locked documents. Any non-empty result blocks the deletion.
							if(!dof.scanForLockedDocuments(com.calralia.groupware.documents.DirectoryFunctions.getAllSubDirsRecursively(no.con, folderid)).isEmpty()){
								no.site = no.getLanguage()+"/redirect";
								no.user.put("redirect-header", no.getCode("do011"));
								no.user.put("redirect-message", no.getCode("do047"));
								no.user.put("redirect", "documents/documents_all");
								no.user.put("nameValuePair", "&vkn="+vkn);
								return;
							}
						}else{
							no.site = no.getLanguage()+"/redirect";
							no.user.put("redirect-header", no.getCode("do011"));
							no.user.put("redirect-message", no.getCode("do028"));
							no.user.put("redirect", "documents/documents_all");
							no.user.put("nameValuePair", "&vkn="+vkn);
							return;
						}
					}else{
						no.site = no.getLanguage()+"/redirect";
						no.user.put("redirect-header", no.getCode("do011"));
						no.user.put("redirect-message", no.getCode("do017"));
						no.user.put("redirect", "documents/documents_all");
						no.user.put("nameValuePair", "&vkn="+vkn);
						return;
					}
				}catch(SQLException se){
					System.out.println("Error while reading folder rights from database.");
					System.out.println(se.getMessage());
					addErrorMessage(no, no.getCode("doerr005"));
				}
				
			// Reached when all checks passed or the rights lookup threw. Deleting needs both the
			// delete key and no recorded error message.
			if(!no.user.containsKey("delete")){
				addErrorMessage(no, no.getCode("do029"));
			}else if(!doErrorMessagesExist(no)){
				try{
					DeleteObjects dobj = new DeleteObjects(no);	
					dobj.delDocuFolder((String)no.user.get("vkn"));
					no.site = no.getLanguage()+"/redirect";
					no.user.put("redirect-header", no.getCode("do011"));
					no.user.put("redirect-message", no.getCode("do030"));
					no.user.put("redirect", "documents/documents_all");							
				}catch(SQLException se){
					System.out.println("Error while deleting folder from database.");
					addErrorMessage(no, no.getCode("doerr007"));
				}catch(IOException ie){
					System.out.println("Error while deleting document files from harddisk.");
					addErrorMessage(no, no.getCode("doerr008"));
				}
			}
		}
	}	
	
	@Override
	public void onAfterNASGetObject(nasObject no) {
		// no.name identifies the field as alias.table.column, and no.value is replaced in place.
		super.onAfterNASGetObject(no);
		
		if(fd==null) fd = new FormatDate(no.getLanguage().toLowerCase(),
						no.getLanguage().toUpperCase());
				
		if(no.site.endsWith("documents/document_delete")){
			if(no.name.equals("rs2.prg_documents_files.field01") ||
							no.name.equals("rs1.prg_documents.created_from") ||
							no.name.equals("rs1.prg_documents.changed_from") ||
							no.name.equals("rs2.prg_documents_files.field03")){
			
				no.value = TagConvert.removeSpecialTags(no.value);
			}else if(no.name.equals("rs2.prg_documents_files.field02")){
				no.value = TagConvert.removeSpecialTags(no.value);
				// Line breaks are kept in HTML: each newline becomes <br> followed by the newline,
				// so "a\nb" becomes "a<br>\nb".
				no.value = TagConvert.replaceTag(no.value, "\n","<br>\n");
			}else if(no.name.equals("rs2.prg_documents_files.intfield02")){
				try{
					// A value that is not a number keeps its raw form.
					no.value = Formatting.formatFileSize(Long.parseLong(no.value), no.getLanguage());
				}catch(NumberFormatException nfe){}
			}else if(no.name.equals("rs1.prg_documents.creating_date")){
				try{
					no.value = fd.formatDateFromPostgres(no.value, true);
				}catch(ParseException pe){
					// On a parse failure the raw database value is shown unchanged.
					System.out.println("Error while formatting date.");
				}
			}else if(no.name.equals("rs1.prg_documents.changing_date")){
				// An empty changing date stays empty instead of being passed to the parser.
				if(!no.value.equals("")){
					try{
						no.value = fd.formatDateFromPostgres(no.value, true);
					}catch(ParseException pe){
						System.out.println("Error while formatting date.");
					}
				}
			}
		}else if(no.site.endsWith("documents/folder_delete")){
			if(no.name.equals("rs1.prg_docufolders.field01") ||
							no.name.equals("rs1.prg_docufolders.created_from") ||
							no.name.equals("rs1.prg_docufolders.changed_from")){
			
				no.value = TagConvert.removeSpecialTags(no.value);
			}else if(no.name.equals("rs1.prg_docufolders.creating_date")){
				try{
					no.value = fd.formatDateFromPostgres(no.value, true);
				}catch(ParseException pe){
					System.out.println("Error while formatting date.");
				}
			}else if(no.name.equals("rs1.prg_docufolders.changing_date")){
				if(!no.value.equals("")){
					try{
						no.value = fd.formatDateFromPostgres(no.value, true);
					}catch(ParseException pe){
						System.out.println("Error while formatting date.");
					}
				}
			}
			
		}
	}
}
