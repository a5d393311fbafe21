/*
 * Drives the create and edit form for address records, along with its read-rights, write-rights
 * and drafts sub-pages, and writes the record and its access lists to the database.
 * onBeforeHtmlLoad runs first on each request. It picks a branch from the page last shown (the
 * lastSide key) and merges the posted values into an AddressDataObject that is kept in no.global
 * between requests. When saveAddress is set, it calls addressInsert or addressUpdate.
 * onAfterNASGetObject then fills template placeholders from that same object, held in the field
 * ado, so it depends on the earlier call having run on this instance. Insert and update both prune
 * the read and write selections, let every writer read, derive a shared rights id through
 * Consolidation, and store the lists with RightsHandle before redirecting to the address view.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The save and database helpers use the nasObject given to the constructor, while the two page
 * hooks use the one passed to them. If they differ, a save triggered from onBeforeHtmlLoad writes
 * through the constructor's object.
 */
public class AddressInsEdit extends Management {

	/**
	 * Keys checked after each post of the new/edit page. Any key missing from no.user is removed
	 * from the data object, so a value not sent with the latest post is not carried over from an
	 * earlier one.
	 */
	private static String map[] = { 
			"rs1.prg_addresses.created_from",
			"rs1.prg_addresses.changed_from",
			"rs1.prg_addresses.creating_date",
			"rs1.prg_addresses.changing_date",
			"rs1.prg_addresses.group_right",
			"rs1.prg_addresses.user_right",
			"rs1.prg_addresses.float01",
			"rs1.prg_addresses.float02",
			"rs1.prg_addresses.field03",
			"rs1.prg_addresses.field04",
			"rs1.prg_addresses.field05",
			"rs1.prg_addresses.field06",
			"rs1.prg_addresses.field07",
			"rs1.prg_addresses.field08",
			"rs1.prg_addresses.field09",
			"rs1.prg_addresses.field10",
			"rs1.prg_addresses.field11",
			"rs1.prg_addresses.field12",
			"rs1.prg_addresses.field13",
			"rs1.prg_addresses.field14",
			"rs1.prg_addresses.field15", 
			"rs1.prg_addresses.field22", 
			"rs1.prg_addresses.field23", 
			"rs1.prg_addresses.field24",
			"rs1.prg_addresses.group_right" };
	
	/**
	 * Statement helper on the constructor's connection, used for the prg_contacts_read lookups
	 * that are built as plain SQL text.
	 */
	private NasResultSet nrs;
	/**
	 * Form state for the current record. It is assigned in onBeforeHtmlLoad, either as a new
	 * object or as the one stored in no.global under addressdataobject, and is read by
	 * onAfterNASGetObject and matchAddressRights().
	 */
	private AddressDataObject ado;
	private nasObject no;
	
	/**
	 * Merges the request into the data object and decides the next page. With lastSide set, the
	 * branch depends on which page was submitted. Without it, a new data object is built, seeded
	 * from a draft or from the stored row, and placed in no.global. Afterwards every data entry is
	 * copied into no.user, and a pending saveAddress triggers the insert or update.
	 */
	public void onBeforeHtmlLoad(nasObject no) {
		// The same SYSDATE parameter later stamps the creation and change dates on save.
		no.user.put("sysdate", GlobalConfig.getParameter("SYSDATE"));
		HTMLUserGroupSelect hugs;
		UserGroupHandle ugh;
		
		if ( no.user.containsKey( "lastSide" ) ) {
			
			String lastsite = (String) no.user.get( "lastSide" );
			// The lastSide branches rely on a data object stored in no.global by an earlier
			// request. If none is there, ado is null and the first call on it throws.
			ado = (AddressDataObject) no.global.get( "addressdataobject" );
			
			if ( lastsite.endsWith( "address_new" ) ) { // NEW ENTRIES

				ugh = Factory.newUserGroupHandle( no.getLDAP() );
				UserGroupCorrect ugc = new UserGroupCorrect( ugh, no.getCode( "all" ) );

				
				// The posted group right must be present, because toString on a missing value
				// throws. It is reconciled with the stored value and the current selections, then
				// written to both maps so setData below sees the corrected value.
				String oldgroup = no.user.get( "rs1.prg_addresses.group_right" ).toString();		
				oldgroup = ugc.correctUserGroupOnDataPage( ado.getData( "rs1.prg_addresses.group_right" ).toString(), oldgroup, ado.getReadRights(), ado.getWriteRights() );
				ado.addData( "rs1.prg_addresses.group_right", oldgroup );
				no.user.put( "rs1.prg_addresses.group_right", oldgroup );
								
				ado.setData( no.user );
				
				// A missing key makes get return null and toString throw. That exception is the
				// signal to drop the key from ado.
				for ( int h = 0; h < map.length; h++ ) {
					try {
						no.user.get( map[ h ] ).toString();
					}
					catch ( NullPointerException nep ) {
						ado.removeData( map[ h ] );						
					}
				}

				
				// field03 is the one mandatory input: a missing or whitespace-only value such as "
				// " counts as empty.
				boolean filled = true;
					try {
						String field = no.user.get( "rs1.prg_addresses.field03" ).toString();
						if ( field.trim().equals( "" ) ) {
							filled = false;
						}
					}
					catch ( NullPointerException ne ) {
						filled = false;
					}
				
				// Removing NAS_INSERT, NAS_UPDATE and saveAddress stops any write this request,
				// and the site returns to the form. saveAddress must also leave ado, because
				// ado.getData() is copied back into no.user before the save check.
				if ( ! filled ) {
					addErrorMessage( no, new StringBuffer().append(no.getCode("ad005")).append(' ').append(no.getCode("ad006")).toString() );
					no.user.remove( "NAS_INSERT" );
					no.user.remove( "NAS_UPDATE" );
					no.site = "/addresses/address_new";
					
					no.user.remove( "saveAddress" );
					ado.removeData( "saveAddress" );
					ado.removeData( "ManagementErrorTempSaving" );
				}

				// float01
				try {
					// Accepts a decimal comma, so "3,5" becomes "3.5" and parses. A value like
					// "3x" fails and cancels the save the same way as the field03 check. An absent
					// float01 is ignored through the outer catch.
					String tmp = no.user.get( "rs1.prg_addresses.float01" ).toString();
					try {
						tmp = tmp.replace( ',', '.' );
						// only checks that the value is a valid number
						(new Double( tmp )).doubleValue();
					}
					catch ( NumberFormatException nfe ) {
						addErrorMessage( no, no.getCode("ad009") );
						no.user.remove( "NAS_INSERT" );
						no.user.remove( "NAS_UPDATE" );
						no.site = "/addresses/address_new";						
						no.user.remove( "saveAddress" );
						ado.removeData( "saveAddress" );
						ado.removeData( "ManagementErrorTempSaving" );
					}
				}									
				catch ( NullPointerException ne ) {}
				
				// Without upd_vkn the form is for a new record, and the draft choice decides where
				// the rights come from.
				if ( ! no.user.containsKey( "upd_vkn" ) ) {
					// IN CASE THIS IS A NEW ENTRY
					HTMLDraftsSite hds = new HTMLDraftsSite( "addresses", no.getUser() );
					long id;
					// A return of 0 means no draft was chosen: both rights sets get their initial
					// temp data plus the all-group entry, and draftId and hdsvkn become -1. Any
					// other id except -1 loads that draft's read and write rights. A return of -1
					// changes nothing here.
					if ( ( id = hds.hasUserSelectedDraft( no.user ) ) == 0 ) {
						
						HTMLUserGroupSelect hugs2 = new HTMLUserGroupSelect( ugh, no.con, "addr_r" );
						
						hugs2.initiateTempData( no, ado.getReadRights() );
                        hugs2.initiateTempData( no, ado.getWriteRights() );
						
						hugs2.addSpecialGroup( ado.getWriteRights(), no.getCode("all"));
						hugs2.addSpecialGroup(  ado.getReadRights(), no.getCode("all"));

						ado.addData( "draftId", "-1" );
						ado.addData( "hdsvkn", "-1" );
						
					}
					else {
						if ( id != -1 ) {
							ado.addData( "draftId", new StringBuffer().append( id ).toString() );
							ado.addData( "hdsvkn", new StringBuffer().append( id ).toString() );
							ado.setReadRights( hds.getReadFromDraft( id ) );
							ado.setWriteRights( hds.getWriteFromDraft( id ) );
							
							HTMLUserGroupSelect hugs2 = new HTMLUserGroupSelect( ugh, no.con, "addr_r" );
							
							// After a draft's rights are loaded, entries without a right are
							// pruned and group_right is recomputed from the new selections.
							hugs2.removeAllWithNoRight( ado.getReadRights(), no.getCode("all"));
							hugs2.removeAllWithNoRight( ado.getWriteRights(), no.getCode("all") );
							
							String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
							groupright = UserGroupCorrect.correctUserGroupOnDraftPage( ado.getReadRights(), ado.getWriteRights(), groupright, no.getCode("all") );
							ado.addData( "rs1.prg_addresses.group_right", groupright );
						}
					} // ELSE
				} //	IN CASE THIS IS A NEW ENTRY
				ugh.close();
			}
			else if ( lastsite.endsWith( "rights_read" ) || lastsite.endsWith( "rights_read_more" ) ) {
				ugh = Factory.newUserGroupHandle( no.getLDAP() );
				UserGroupCorrect ugc = new UserGroupCorrect( ugh, no.getCode("all") );
				
				ugc.testRemoveAllRead( ado.getReadRights(), ado.getWriteRights(), no.user, no.getCode( "all" ) );
				hugs = new HTMLUserGroupSelect( ugh );
				hugs.updateTempData( no, ado.getReadRights() );
				addErrorMessage( no, hugs.getError() );
				hugs.addSpecialGroup( ado.getReadRights(), no.getCode("all"));
				
				// Runs after updateTempData, so read entries taken from linked contacts come back
				// even if the user deselected them.
				setMinRights( ado );
				
				String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
				groupright = ugc.correctUserGroupOnReadPage( ado.getReadRights(), ado.getWriteRights(), groupright );
				ado.addData( "rs1.prg_addresses.group_right", groupright );
				
				ugh.close();
			}
			else if ( lastsite.endsWith( "rights_mod" ) || lastsite.endsWith( "rights_mod_more" ) ) {
				ugh = Factory.newUserGroupHandle( no.getLDAP() );
				UserGroupCorrect ugc = new UserGroupCorrect( ugh, no.getCode("all") );
				
				ugc.testRemoveAllWrite( ado.getWriteRights(), no.user );				
				hugs = new HTMLUserGroupSelect( ugh );
				hugs.updateTempData( no,  ado.getWriteRights() );
				
				String real_owner = null;
				// An owner found among the write selections becomes both tid and user_right.
				// Without one, tid is removed from ado and from no.user, because the later putAll
				// only adds keys and would leave a stale tid in no.user.
				if ( ( real_owner = HTMLUserGroupSelect.getOwner( ado.getWriteRights() ) ) != null ) {
					ado.addData( "rs1.prg_addresses.tid", real_owner );
					ado.addData( "rs1.prg_addresses.user_right" , real_owner );
				}
				else {
					ado.removeData( "rs1.prg_addresses.tid" );
					no.user.remove( "rs1.prg_addresses.tid" );
				}					
				addErrorMessage( no, hugs.getError() );
				hugs.addSpecialGroup( ado.getWriteRights(), no.getCode("all"));
				
				String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
				groupright = ugc.correctUserGroupOnWritePage( ado.getReadRights(), ado.getWriteRights(), groupright );
				ado.addData( "rs1.prg_addresses.group_right", groupright );
				
				ugh.close();
			}
			else if ( lastsite.endsWith( "address_new_drafts" ) ) {
				HTMLDraftsSite hds = new HTMLDraftsSite( "addresses", no.getUser() );
				long id = -1;
				if ( ( id = hds.hasToLoadDraft( no.user ) ) != -1 ) {
					ado.addData("draftId", Long.toString(id));
					ado.setReadRights( hds.getReadFromDraft( id ) );
					ado.setWriteRights( hds.getWriteFromDraft( id ) );
									
					HTMLUserGroupSelect hugs2 = new HTMLUserGroupSelect( ugh = Factory.newUserGroupHandle( no.getLDAP() ), no.con, "cont_r" );

					hugs2.removeAllWithNoRight( ado.getReadRights(), no.getCode("all") );
					hugs2.removeAllWithNoRight( ado.getWriteRights(), no.getCode("all") );
					
					String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
					groupright = UserGroupCorrect.correctUserGroupOnDraftPage( ado.getReadRights(), ado.getWriteRights(), groupright, no.getCode("all") );
					ado.addData( "rs1.prg_addresses.group_right", groupright );					

					ugh.close();
				}
				
				try {
					HashMap resFields = new HashMap();
					// A false result from updateData shows hdserr001. Exceptions are only printed,
					// so the page still renders.
					if ( ! hds.updateData( no.user, resFields, ado.getReadRights(), ado.getWriteRights() ) ) {
						addErrorMessage( no, no.getCode("hdserr001") );					 
					}
				} catch (Exception x2) {
					x2.printStackTrace();
				}
												
				// Without hdsvkn in the request, the form has no draft: draftId is set to -1 and
				// hdsvkn is dropped.
				if ( ! no.user.containsKey( "hdsvkn" ) ) {
					ado.addData( "draftId", "-1" );
					ado.removeData( "hdsvkn" );
				}
			}
		}
		else {
			// NO DATA, let's look for something...
			
			String GP = "s";
			
			ado = new AddressDataObject( no );
			ado.addData( "rs1.prg_addresses.group_right", GP );
		
			ugh = Factory.newUserGroupHandle( no.getLDAP() );
			HTMLUserGroupSelect hugs2 = new HTMLUserGroupSelect( ugh, no.con, "addr_r" );
			
			hugs2.initiateTempData( no, ado.getReadRights() );
            hugs2.initiateTempData( no, ado.getWriteRights() );
			
			hugs2.addSpecialGroup( ado.getWriteRights(), no.getCode("all"));
			hugs2.addSpecialGroup( ado.getReadRights(), no.getCode("all"));
			
												
			// HERE, DRAFTS LOADING
			if ( ! no.user.containsKey( "upd_vkn" ) ) {
				HTMLDraftsSite hds = new HTMLDraftsSite( "addresses", no.getUser() );
				long id = hds.hasUserDefaultDraft( no.user );
				ado.addData( "draftId", Long.toString( id ) );
				ado.addData( "hdsvkn", Long.toString( id ) );
				if ( id != -1 ) {
					ado.addData( "draftId", Long.toString( id ) );
					ado.setReadRights( hds.getReadFromDraft( id ) );
					ado.setWriteRights( hds.getWriteFromDraft( id ) );
					
					HTMLUserGroupSelect hugs3 = new HTMLUserGroupSelect( ugh, no.con, "addr_r" );
					
					hugs3.removeAllWithNoRight( ado.getReadRights(), no.getCode("all") );
					hugs3.removeAllWithNoRight( ado.getWriteRights(), no.getCode("all") );
					
					String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
					groupright = UserGroupCorrect.correctUserGroupOnDraftPage( ado.getReadRights(), ado.getWriteRights(), groupright, no.getCode("all") );
					ado.addData( "rs1.prg_addresses.group_right", groupright );
					
				}						
			// HERE, DRAFTS LOADING					
			}
			else {
				// Editing: upd_vkn is the intfield01 of the stored address. The row is loaded only
				// when the target page is the form itself. The contacts' read rights are kept as
				// minReadRights for setMinRights. An SQLException shows ad014 and leaves the form
				// partly filled.
				ado.addData( "upd_vkn", no.user.get( "upd_vkn" ).toString() );
				if ( no.site.endsWith( "address_new" ) ) {
					try {
						fillInUpdateValues( no.user.get( "upd_vkn" ).toString(), no, ado );
						HashMap min = matchAddressRights();
						ado.addData( "minReadRights", min );
						
					}
					catch ( java.sql.SQLException sqx ) { addErrorMessage( no, no.getCode("ad014") ); sqx.printStackTrace(); }
				}
			}
			
									
			// Only this branch stores the data object; later requests find it here through
			// lastSide.
			no.global.put( "addressdataobject", ado );
			
			ugh.close();
		}

		// Copies every data entry into no.user, so template fields and the save below see the
		// merged state.
		no.user.putAll( ado.getData() );
		
		// saveAddress selects insert or update depending on upd_vkn. A ComfireMandatoryException
		// shows its own text and any other failure shows ad013. In both cases the data object
		// stays in no.global, because the removal at the end of the save methods is skipped.
		if ( no.user.containsKey( "saveAddress" ) ) {	
			if ( ! no.user.containsKey( "upd_vkn" ) ) {
				try {
					addressInsert( ado );
				}
				catch ( ComfireMandatoryException cme ) {
					addErrorMessage( no, cme.toString() );
					cme.printStackTrace();
				}
				catch ( Exception e ) {
					addErrorMessage( no, no.getCode("ad013") );
					e.printStackTrace();
				}				
			}
			else {
				try {
					addressUpdate( ado, (String) no.user.get( "upd_vkn" ) );
				}
				catch ( ComfireMandatoryException cme ) {
					addErrorMessage( no, cme.toString() );
					cme.printStackTrace();
				}
				catch ( Exception e ) {
					addErrorMessage( no, no.getCode("ad013") );
					e.printStackTrace();
				}
			}
		}
		
		// The parent hook runs last, after site, messages and no.user have been settled here.
		super.onBeforeHtmlLoad(no);
	}

	/**
	 * Called for each template placeholder named by no.name, after the parent hook. It writes
	 * no.value for the back button, the status text, the rights selectors and the drafts list. The
	 * rights branches read the field ado, so onBeforeHtmlLoad must have run on this instance
	 * first.
	 */
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
	
		if ( no.site.endsWith( "address_new" )
				|| no.site.endsWith( "rights_read" ) || no.site.endsWith( "rights_read_more" )
				|| no.site.endsWith( "rights_mod_more" ) || no.site.endsWith( "rights_mod" ) ||
				no.site.endsWith( "address_new_drafts")
		) {
			if ( no.name.equals( "button" ) ) {
				try {
					// When editing, the button returns to address_show with vkn set to intfield01,
					// for example "&SITE=addresses/address_show&vkn=42". A new record returns to
					// address_list. A null ado or a missing intfield01 throws inside the try and
					// also falls back to the list.
					if ( ado.containsData( "upd_vkn" ) ) {
						no.value = new StringBuffer("javascript:location.href='").append(no.getUrlWithId()).
							append("&SITE=addresses/address_show&vkn=").
							append(ado.getData("rs1.prg_addresses.intfield01").toString()).append("';")
							.toString();
					}
					else {
						no.value = new StringBuffer("javascript:location.href='").append(no.getUrlWithId())
							.append("&SITE=addresses/address_list';").toString(); 
					}
				}
				catch ( NullPointerException np3 ) {
					no.value = new StringBuffer("javascript:location.href='").append(no.getUrlWithId())
						.append("&SITE=addresses/address_list';").toString(); 
				}
			}
		}
		
		// SOME STATIC INSERTS <--
		
		if ( no.site.endsWith( "addresses/rights_read" ) || no.site.endsWith( "addresses/rights_read_more" ) ) {
			if ( no.name.equals( "readStatus" ) ) {
				try {
					// Maps group_right to a label: a, g and s each have their own code. Any other
					// value leaves no.value untouched, and a missing value gives an empty string.
					String rg = no.user.get( "rs1.prg_addresses.group_right" ).toString();
					if ( rg.equals( "a" ) ) { no.value = no.getCode("gl017"); }
					else if ( rg.equals( "g" ) ) { no.value = no.getCode("gl021"); }
					else if ( rg.equals( "s" ) ) { no.value = no.getCode("gl019"); }
				}
				catch ( NullPointerException ne ) {
					no.value = "";
				}
			}
		}
		else if ( no.site.endsWith( "addresses/rights_mod" ) || no.site.endsWith( "addresses/rights_mod_more" ) ) {
			if ( no.name.equals( "modStatus" ) ) {
				try {
					// Same mapping for the write page, using the write-side codes.
					String rg = no.user.get( "rs1.prg_addresses.group_right" ).toString();
					if ( rg.equals( "a" ) ) { no.value = no.getCode("gl018"); }
					else if ( rg.equals( "g" ) ) { no.value = no.getCode("gl022"); }
					else if ( rg.equals( "s" ) ) { no.value = no.getCode("gl020"); }
				}
				catch ( NullPointerException ne ) {
					no.value = "";
				}
			}
		}
		
		// SOME STATIC INSERTS -->
		
		// VAR INSERTS <--
		
		UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
		
		if ( no.site.endsWith( "address_new" ) ) {
			if ( no.name.equals( "DRAFTS" ) ) {
				HTMLDraftsSite hds = new HTMLDraftsSite( "addresses", no.getUser() );
				no.value = hds.makeChoiceSelect( no.user, no.getCode("hdsnodraft") );
			}
		}
		else if ( no.site.endsWith( "rights_read" ) || no.site.endsWith( "rights_read_more" ) ) {
			if ( no.name.equals( "RIGHTS" ) ) {					
				HTMLUserGroupSelect hugsR = new HTMLUserGroupSelect(ugh, no.con, "addr_r"); 
				// With HTMLPATH "/srv/html" and language "en", this resolves to
				// "/srv/html/en/usergroupselect/searchselect_2.htm".
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).
				    append('/').
				    append(no.getLanguage()).
				    append("/usergroupselect/searchselect_2.htm").toString());
				// Read pages render ado's read set with the _2 templates; the write pages below
				// use the _3 templates with the write set.
				hugsR.putHTML(no, ado.getReadRights(), f); 
			}
			else if ( no.name.equals( "RIGHTS_EXT" ) ) {
				HTMLUserGroupSelect hugsR = new HTMLUserGroupSelect(ugh, no.con, "addr_r"); 
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).
				    append('/').
				    append(no.getLanguage()).
				    append("/usergroupselect/directoryselect_2.htm").toString());
				hugsR.putHTML(no, ado.getReadRights(), f); 
			}
		} 
		else if ( no.site.endsWith( "rights_mod" ) || no.site.endsWith( "rights_mod_more" ) ) {								
			if ( no.name.equals( "RIGHTS" ) ) {
				HTMLUserGroupSelect hugsR = new HTMLUserGroupSelect(ugh, no.con, "addr_r"); 
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).
				    append('/').
				    append(no.getLanguage()).
				    append("/usergroupselect/searchselect_3.htm").toString());
				hugsR.putHTML(no, ado.getWriteRights(), f); 
			}
			else if ( no.name.equals( "RIGHTS_EXT" ) ) {
				HTMLUserGroupSelect hugsR = new HTMLUserGroupSelect(ugh, no.con, "addr_r"); 
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).
				    append('/').
				    append(no.getLanguage()).
				    append("/usergroupselect/directoryselect_3.htm").toString());
				hugsR.putHTML(no, ado.getWriteRights(), f); 
			}
		}
		else if ( no.site.endsWith( "addresses/address_new_drafts" ) ) {
			if ( no.name.equals( "DRAFTS" ) ) {
				try {
					// The formatter is built from the language code in lower and upper case, so
					// "de" gives ("de", "DE"). putSite writes the drafts list straight to no.out
					// instead of no.value.
					FormatDate fd = new FormatDate( no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase() );
					HTMLDraftsSite hds = new HTMLDraftsSite( "addresses", no.getUser() );
					hds.setFormatDate( fd );
					hds.setPlusButton(new StringBuffer().append(nasObject.imgDir).append("icons/icon_mini_plus.png").toString()
					);
					File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).
					    append('/').
					    append(no.getLanguage()).
					    append("/drafts/site.htm").toString());
					hds.putSite( no.user, f, no.out  );
				}
				catch ( NumberFormatException nfe ) { System.out.println(new StringBuffer("Error@Drafts OnAfterNasGetO ->").append(nfe).toString()); }
			}
		} 
		
		ugh.close();
		
		// VAR INSERTS-->
		
		if ( no.name.indexOf("prg_contacts") != -1 || no.name.indexOf("prg_addresses") != -1 ) {
			no.value = TagConvert.removeSpecialTags( no.value );
		}
	}

	public AddressInsEdit(nasObject no) {
		this.no = no;
		// The helper shares the request's connection, so its queries run on the same connection as
		// the prepared statements here.
		nrs = new NasResultSet( no.con );
	}

	/**
	 * Stores a new address from ado and no.user, and returns the new intfield01. The steps run in
	 * this order: stamp the creator, normalise float01, settle the rights, draw an id, derive the
	 * rights id, insert, write the rights tables, and set up the redirect. FULLNAME must be in
	 * no.global, otherwise toString throws before anything is written.
	 */
	public String addressInsert(AddressDataObject ado)
			throws ComfireMandatoryException, Exception {

		String id = "";
		
		// A new record carries no change stamp; the creation date and creator come from SYSDATE
		// and FULLNAME.
		no.user.remove("rs1.prg_addresses.changed_from");
		no.user.remove("rs1.prg_addresses.changing_date");
		no.user.put("rs1.prg_addresses.creating_date",GlobalConfig.getParameter("SYSDATE"));
		no.user.put("rs1.prg_addresses.created_from", no.global.get("FULLNAME").toString());
		
		try {
			// "3,5" becomes 3.5 and is stored as "3.5"; "12" is stored as "12.0". Unparsable text
			// throws NumberFormatException, which is not caught here and reaches the caller.
			String tmp = no.user.get( "rs1.prg_addresses.float01" ).toString();
			tmp = tmp.replace( ',', '.' );
			double f = ( new Double( tmp ) ).doubleValue();
			ado.addData( "rs1.prg_addresses.float01", new StringBuffer().append( f ).toString() );
		}
		catch ( NullPointerException npe ) {}

		// Without a group right, the record defaults to "s".
		if ( ! ado.containsData( "rs1.prg_addresses.group_right" ) ) {
			ado.addData( "rs1.prg_addresses.group_right", "s" );
		}

		UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
		try {
		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect( ugh, no.con, "addr_r" );
		
		hugs.removeAllWithNoRight( ado.getReadRights(), no.getCode("all") );
		hugs.removeAllWithNoRight( ado.getWriteRights(), no.getCode("all") );
		
		// Must run before group_right is recomputed, so the write selections already appear in the
		// read set.
		matchReadRights( ado );
		
		String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
		groupright = UserGroupCorrect.correctUserGroupOnDraftPage( ado.getReadRights(), ado.getWriteRights(), groupright, no.getCode("all") );
		ado.addData( "rs1.prg_addresses.group_right", groupright );

		// user_right is the owner chosen on the write page (tid) or, without one, the creating
		// user.
		if ( ado.containsData( "rs1.prg_addresses.tid" ) ) {
			ado.addData( "rs1.prg_addresses.user_right", ado.getData(
							"rs1.prg_addresses.tid" ).toString() );
		} else {
			ado.addData( "rs1.prg_addresses.user_right", no.getUser() );
		}
		
		no.user.putAll( ado.getData() );

		InsertHandler ih = new InsertHandler(no);
		ih.init("serial_id", "intfield01", "address_ins.md");
		
		// The new id is drawn before the rights id, so it can serve as the rights id when no
		// existing combination matches.
		String uniqueID = ih.getSequenceID();
		
		Consolidation cosd = new Consolidation( no.con, no.getCode("all") );
		String coi = cosd.getRightsID( "prg_addresses", ado.getReadRights(),
				ado.getWriteRights() );
		
		// A null result means no record shares this read/write combination. The record then holds
		// its own rights id, for example id 57 also stored as intfield06 57.
		if ( coi == null ) {
			coi = uniqueID;
		}
		
		no.user.put("rs1.prg_addresses.intfield06", coi );
		ih.setUniqueID(uniqueID);
		uniqueID = ih.doInsert();
		
		// Writes the read and write groups and users for rights id coi into prg_addresses_read and
		// prg_addresses_mod, using the stored group right and the all code.
		RightsHandle rh;
		( rh = new RightsHandle() ).updateRWGroupsAndUser( no.con, (String) no.user
				.get( "rs1.prg_addresses.group_right" ), "prg_addresses_read",
				"prg_addresses_mod", coi, (HashSet) ado.getReadRights().get(
						"groups"), HTMLUserGroupSelect.getSelectedUsers( ado
						.getReadRights() ), (HashSet) ado.getWriteRights().get(
						"groups"), HTMLUserGroupSelect.getSelectedUsers( ado
						.getWriteRights() ), no.getCode("all") );
		
		id = uniqueID;
		no.user.put("redirect-header", no.getCode("ad010") );
		no.user.put("redirect-message", no.getCode("ad011") );
		no.user.put("redirect", "addresses/address_show");
		// The vkn in the redirect query string points address_show at the new record, for example
		// "&vkn=57".
		no.user.put("nameValuePair", new StringBuffer("&vkn=").append(uniqueID).toString() ); 
		
		no.site = "redirect";

		no.user.put( "rs1.prg_addresses.intfield01", uniqueID );
		}
		finally {
			ugh.close();
		}

		// LAST ACTIONS
		no.global.remove("addressdataobject");
		
		return id;

	}

	/**
	 * Writes an edited address back under vkn, following the same rights steps as addressInsert,
	 * then stamps every linked contact.
	 */
	public void addressUpdate(AddressDataObject ado, String vkn)
			throws ComfireMandatoryException, Exception {

		no.user.put("upd_vkn", vkn);

		// Creation stamps are dropped so the update leaves the stored values as they are.
		no.user.remove("rs1.prg_addresses.creating_date");
		no.user.remove("rs1.prg_addresses.created_from");

		// float01
		try {
			String tmp = no.user.get( "rs1.prg_addresses.float01" ).toString();
			tmp = tmp.replace( ',', '.' );
			double f = ( new Double( tmp ) ).doubleValue();
			ado.addData( "rs1.prg_addresses.float01", new StringBuffer().append( f ).toString() );
		}
		catch ( NullPointerException npe ) {}

		if ( ! ado.containsData("rs1.prg_addresses.group_right") ) {
			ado.addData( "rs1.prg_addresses.group_right", "s" );
		}

		UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
		try {
		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect( ugh, no.con, "addr_r" );
		
		hugs.removeAllWithNoRight( ado.getReadRights(), no.getCode("all") );
		hugs.removeAllWithNoRight( ado.getWriteRights(), no.getCode("all") );
		
		matchReadRights( ado );
		
		String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
		groupright = UserGroupCorrect.correctUserGroupOnDraftPage( ado.getReadRights(), ado.getWriteRights(), groupright, no.getCode("all") );
		ado.addData( "rs1.prg_addresses.group_right", groupright );		
		
		if ( ado.containsData( "rs1.prg_addresses.tid" ) ) {
			ado.addData( "rs1.prg_addresses.user_right", ado.getData("rs1.prg_addresses.tid").toString() );
		}
		else { 
			// Without an owner, user_right becomes the current user only if that user already
			// holds modify access to record vkn; otherwise ado keeps its previous user_right.
			if ( RightsHandle.hasAccess(no.con, "prg_addresses", "prg_addresses_mod", vkn,
					no.getUser(), no.global.get("memberingroups").toString() ) ) {
				ado.addData( "rs1.prg_addresses.user_right", no.getUser() );
			}
		}
		
		no.user.putAll( ado.getData() );

		// Set after putAll because ado may still hold the changed_from and changing_date loaded
		// from the row, which would otherwise overwrite the new stamp.
		no.user.put("rs1.prg_addresses.changed_from", no.global.get("FULLNAME").toString());
		no.user.put("rs1.prg_addresses.changing_date", GlobalConfig.getParameter("SYSDATE"));

		UpdateHandler uh = new UpdateHandler(no);
		uh.init(no.user.get("upd_vkn").toString(), "intfield01", "address_upd.md");
		
		Consolidation cosd = new Consolidation( no.con, no.getCode("all") );
		String coi = cosd.getRightsID( "prg_addresses", ado.getReadRights(), ado.getWriteRights() );
		
		// With no shared rights id, group right "s" uses rights id "0" and any other group right
		// draws a fresh serial_id value.
		if ( coi == null ) {
			uh.setSequence("serial_id");
			if ( ((String) no.user.get("rs1.prg_addresses.group_right") ).equals("s") ) { coi = "0"; }
			else { coi = uh.getSequenceID(); }
		}
		
		no.user.put("rs1.prg_addresses.intfield06", coi );
		
		uh.doUpdate();
		
		RightsHandle rh = null; 
		( rh = new RightsHandle() ).updateRWGroupsAndUser( no.con, (String) no.user.get("rs1.prg_addresses.group_right" ),
				"prg_addresses_read",
				"prg_addresses_mod", coi, (HashSet) ado.getReadRights().get(
						"groups"), HTMLUserGroupSelect.getSelectedUsers( ado.getReadRights() ), (HashSet) ado.getWriteRights().get(
						"groups"), HTMLUserGroupSelect.getSelectedUsers( ado.getWriteRights() ), no.getCode("all") );

		
		// Contacts whose sid matches this address get the same change date and editor.
		updateAllContacts( vkn );		
			
		no.user.put("redirect-header", no.getCode("ad010") );
		no.user.put("redirect-message", no.getCode("ad012") );
		no.user.put("redirect", "addresses/address_show");
		// The redirect uses ado's intfield01, which fillInUpdateValues loaded for this record.
		no.user.put("nameValuePair", new StringBuffer("&vkn=").append((String) ado.getData("rs1.prg_addresses.intfield01")).toString() );
		
		no.site = "redirect";
		no.user.put("rs1.prg_addresses.intfield01", no.user.get( "upd_vkn" ).toString() );
		}
		finally {
			ugh.close();
		}
		
		// LAST ACTIONS
		no.global.remove("addressdataobject");

	}



	/**
	 * Adds every user id and group in minReadRights to the read set. For a new record
	 * minReadRights is absent, min.get throws, and the catch ends the method with nothing added.
	 */
	public void setMinRights( AddressDataObject ado ) {
		try {
			HashMap min = (HashMap) ado.getData( "minReadRights" );
			HashMap xu = (HashMap) min.get( "users" );
			Iterator it = xu.keySet().iterator();
			while ( it.hasNext() ) {
				String key = (String) it.next();
				ado.addSelUser( ado.getReadRights(), key );
			}
			HashSet xg = (HashSet) min.get( "groups" );
			it = xg.iterator();
			while ( it.hasNext() ) {
				String key = (String) it.next();
				ado.addSelGroup( ado.getReadRights(), key );
			}
		}
		catch ( NullPointerException npe ) {
		}
	}


	/**
	 * Collects the read rights of each contact whose sid matches this address's intfield01. They
	 * are returned as groups (a HashSet) and users (a HashMap from id to display name). A contact
	 * with group right "a" adds the all code. For other contacts, each prg_contacts_read row for
	 * the contact's intfield06 adds its group and its user. SQL errors are printed and the partial
	 * result is returned.
	 */
	public HashMap matchAddressRights() {
		String sql = "select intfield06, group_right from prg_contacts where sid like ?";
		String sid = ado.getData("rs1.prg_addresses.intfield01").toString();
		HashMap users = new HashMap();
		HashSet groups = new HashSet();
		HashMap min = new HashMap();
		boolean all = false;
		PreparedStatement ps = null;
		try {
			ps = no.con.prepareStatement( sql );
			ps.setString( 1, sid );
			ResultSet rs = ps.executeQuery();	
			while ( rs.next() ) {
				String id = rs.getString( 1 );
				String gr = rs.getString( 2 );
				// A null group right is treated like any value other than "a", so its read rows
				// are looked up.
				if ( gr == null || ! gr.trim().equals("a") ) {
					
					ResultSet rs2 = nrs.getResultSet( new StringBuffer("select group_right, user_right from prg_contacts_read where object_id like '").append(id).append('\'').toString() );
					try {
					while ( rs2.next() ) {
						String group = rs2.getString( 1 );
						
						if ( ! rs2.wasNull() ) {
							groups.add( group );
						}	
						else { all = true; }
						
						String user = rs2.getString( 2 );
						if ( ! rs2.wasNull() )	{
							UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
							String[] newUser = ugh.getForeSureName( user );
							ugh.close();
							// The display name joins the two parts from getForeSureName with ", ".
							users.put( user, new StringBuffer().append(newUser[0]).append(", ").append(newUser[1]).toString() );
						}
						else {
							// all is true only when this row's group was null, so a row with both
							// columns null adds the all code. It is reset after every row.
							if ( all )	{ groups.add( no.getCode("all") ); }
						}
						
						all = false;
					}
					}
					finally {
						rs2.close();
					}

				}
				else {
					groups.add( no.getCode("all") );
				}
			}	
			rs.close();
			ps.close();
		}
		catch ( SQLException se ) { se.printStackTrace(); }
		finally {
			if ( ps != null ) {
				try { ps.close(); } catch ( SQLException sx ) { sx.printStackTrace(); }
			}
		}
		
		min.put( "groups", groups );
		min.put( "users", users );

		return min;
	}
	
	/**
	 * Rebuilds the address read set from x (a users map and a groups set) plus the read rights of
	 * every other contact under this address except cid, then saves the address through
	 * addressUpdate. Group right "a" on the address adds the all code first.
	 */
	public void matchAddressRights( AddressDataObject ado, HashMap x, String cid )
	{
		HashMap min = new HashMap();
		HashMap users = new HashMap();
		HashSet groups = new HashSet();

		try {
			String grr = ado.getData( "rs1.prg_addresses.group_right" ).toString();
			if ( grr.equals("a") ) { groups.add( no.getCode("all") ); }
		}
		catch ( NullPointerException npe ) {}
		
		HashMap xu = (HashMap) x.get( "users" );
		Iterator it = xu.keySet().iterator();
		while ( it.hasNext() ) {
			String key = (String) it.next();
			UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
			String[] newUser = ugh.getForeSureName( key );
			ugh.close();
			users.put(key, new StringBuffer().append(newUser[0]).append(", ").append(newUser[1]).toString() );
		}
		HashSet xg = (HashSet) x.get( "groups" );
		it = xg.iterator();
		while ( it.hasNext() ) {
			String key = (String) it.next();
			groups.add( key );
		}
		
		// The text "null" becomes "-1", so the intfield01 exclusion matches no real contact.
		if ( cid.equals( "null" ) ) { cid = "-1"; } 
		
		String sql = "select intfield06, group_right from prg_contacts where sid like ? and intfield01 != ?";
		String sid = ado.getData("rs1.prg_addresses.intfield01").toString();
		try {
			PreparedStatement ps = no.con.prepareStatement( sql );
			ps.setString( 1, sid );
			ps.setString( 2, cid );
			ResultSet rs = ps.executeQuery();	
			while ( rs.next() ) {
				String id = rs.getString( 1 );
				String gr = rs.getString( 2 );
					
					ResultSet rs2 = nrs.getResultSet( "select group_right, user_right from prg_contacts_read where object_id like '" + id + '\'' );
					while ( rs2.next() ) {
						String group = rs2.getString( 1 );
						if ( ! rs2.wasNull() ) {
							groups.add( group );
						}
						else { group = null; }
						String user = rs2.getString( 2 );
						if ( ! rs2.wasNull() )	{
							UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
							String[] newUser = ugh.getForeSureName( user );
							ugh.close();
							users.put( user, new StringBuffer().append(newUser[0]).append(", ").append(newUser[1]).toString() );	
						}
						else { user = null; }
						
						// A read row with neither a group nor a user grants the all group.
						if ( user == null && group == null ) {
							groups.add( no.getCode("all") );
						}
						
					}	
					rs2.close();
			}	
			rs.close();
			ps.close();
		}
		catch ( SQLException se ) { se.printStackTrace(); }
		
		// The collected sets replace the read set entirely, then are pruned and group_right is
		// recomputed before the update.
		ado.getReadRights().put( "users", users );
		ado.getReadRights().put( "groups", groups );
		
		UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect( ugh, no.con, "addr_r" );
		
		hugs.removeAllWithNoRight( ado.getReadRights(), no.getCode("all") );
		hugs.removeAllWithNoRight( ado.getWriteRights(), no.getCode("all") );
		
		String groupright = (String) ado.getData( "rs1.prg_addresses.group_right" );
		groupright = UserGroupCorrect.correctUserGroupOnDraftPage( ado.getReadRights(), ado.getWriteRights(), groupright, no.getCode("all") );
		ado.addData( "rs1.prg_addresses.group_right", groupright );
		
		try {
			// addressUpdate runs with NAS_REF_RS_NAME set to prg_addresses, and the key is set
			// back to prg_contacts afterwards. If addressUpdate throws, the exception is printed
			// and the key keeps prg_addresses.
			no.user.put( "NAS_REF_RS_NAME", "prg_addresses" );
			addressUpdate( ado, ado.getData( "rs1.prg_addresses.intfield01" ).toString() );
			no.user.put( "NAS_REF_RS_NAME", "prg_contacts" );
		}
		catch ( ComfireMandatoryException cme ) {
			cme.printStackTrace();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}		
		
		ugh.close();
	}
	
	
	/**
	 * Stamps each contact whose sid matches key with the change date and FULLNAME. SYSDATE is
	 * placed into the SQL text as an expression rather than bound. A missing FULLNAME is bound as
	 * the text "null" through String.valueOf. Failures are only printed.
	 */
	public void updateAllContacts( String key ) {
		try {
	        PreparedStatement stmt = no.con.prepareStatement(new StringBuffer("UPDATE prg_contacts set changing_date = ").append(GlobalConfig.getParameter("SYSDATE")).append(", changed_from = ? where sid like ?").toString());
			stmt.setString(1, String.valueOf(no.global.get("FULLNAME")));
			stmt.setString(2, key);
			stmt.executeUpdate();      
			stmt.close();	
		}	
		catch ( SQLException se ) { 
			
			se.printStackTrace();
		}
		
	}
	
	/**
	 * Unless the read groups already contain the all code, copies each write user and group into
	 * the read set, so everyone who can modify can also read. A missing users or groups entry
	 * throws NullPointerException, which is printed and leaves the read set partly updated.
	 */
	public void matchReadRights( AddressDataObject ado ) {
		try {
			boolean doit = true;
			HashMap isall = ado.getReadRights();
			HashSet isall2 = (HashSet) isall.get( "groups" );
			Iterator it2 = isall2.iterator();
			while ( it2.hasNext() ) {
				String key = (String) it2.next();
				if ( key.equals( no.getCode("all") ) ) { doit = false; break; }
			}

			if ( doit ) {
				
				HashMap x = ado.getWriteRights();
				HashMap xu = (HashMap) x.get( "users" );
				Iterator it = xu.keySet().iterator();
				while ( it.hasNext() ) {
					String key = (String) it.next();
					ado.addSelUser( ado.getReadRights(), key );
				}
				HashSet xg = (HashSet) x.get( "groups" );
				it = xg.iterator();
				while ( it.hasNext() ) {
					String key = (String) it.next();
					ado.addSelGroup( ado.getReadRights(), key );
				}
				
			}
		}
		catch ( NullPointerException npe ) { npe.printStackTrace(); }
	}
	
	
	
	/**
	 * Loads the address row whose intfield01 equals serial_id into ado under "rs1.prg_addresses."
	 * plus the column name, skipping null columns. It then rebuilds the selections from
	 * group_right. "g" reads groups and users, or the all group, from prg_addresses_read and
	 * prg_addresses_mod by the rights id in intfield06. "a" selects the all group on both sides
	 * and sets fullright. Any other value leaves the selections unchanged. With no matching row,
	 * group_right stays "".
	 */
	public void fillInUpdateValues( String serial_id, nasObject no, AddressDataObject ado ) throws java.sql.SQLException {
		String perm_id = "";
		String real_owner = null;

		String sql = "SELECT changing_date, changed_from, user_right, group_right, intfield01, intfield06, field01, field02, field03, field04, field05, field06 , field07, field08, field09, field10, field11, field12, field13, field14, field15, field22, field23, field24, float01, tid FROM prg_addresses WHERE intfield01=?";

		PreparedStatement ps = no.con.prepareStatement( sql );
		String group_right;
		try {
		ps.setString( 1, serial_id );
		ResultSet rs = ps.executeQuery();		
		group_right = "";

		if ( rs.next() )
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			int max = rsmd.getColumnCount();
			 
			for ( int i = 1; i <= max; i++ ) {
				String value = rs.getString( i );
				if ( value != null ) {
					// For example, column field03 is stored under "rs1.prg_addresses.field03", the
					// same key the form posts.
					ado.addData( new StringBuffer("rs1.prg_addresses.").append(rsmd.getColumnName( i )).toString(), value );
					if 		( rsmd.getColumnName( i ).equals( "intfield06" ) ) 		{ perm_id = value; }
					else if ( rsmd.getColumnName( i ).equals( "group_right" ) ) 	{ group_right = value; }
					else if ( rsmd.getColumnName( i ).equals( "tid" ) ) {
						if ( ! rs.wasNull() ) {
							real_owner = value;
							// The owner also goes into no.user so the form and a later putAll
							// agree on tid.
							no.user.put( "rs1.prg_addresses.tid", real_owner );
						}
						else { real_owner = null; }
					}
				}
			}
		}
		
		rs.close();
		}
		finally {
			ps.close();
		}
							
		UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
		try {
		
		// A stored owner is marked in the write set so the write page shows it.
		if ( real_owner != null ) {
			( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect( ugh ) ) ).setOwner( ado.getWriteRights(), real_owner );
		}

		new HTMLUserGroupSelect( ugh );
		
		if ( group_right.equals( "g" ) ) {
			// When the read table marks the all group for this rights id, only the all group is
			// selected; otherwise the stored groups and users are selected.
			if ( RightsHandle.isAllSet(no.con, "prg_addresses_read", perm_id) ) {
				HashSet group2 = new HashSet();
				group2.add(no.getCode("all"));
				( (HTMLUserGroupSelect) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedGroups( ado.getReadRights(), group2 );
			}
			else {
				HashSet group = RightsHandle.getGroups(no.con, "prg_addresses_read", perm_id);
				( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedGroups( ado.getReadRights(), group );
				HashSet user = RightsHandle.getUsers(no.con, "prg_addresses_read", perm_id);
				( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedUsers( ado.getReadRights(), user );
			}
			if ( RightsHandle.isAllSet(no.con, "prg_addresses_mod", perm_id) ) {
				HashSet group2 = new HashSet();
				group2.add(no.getCode("all"));
				( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedGroups( ado.getWriteRights(), group2 );
			}
			else {
				HashSet group = RightsHandle.getGroups(no.con, "prg_addresses_mod", perm_id);
				( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedGroups( ado.getWriteRights(), group );
				HashSet user = RightsHandle.getUsers(no.con, "prg_addresses_mod", perm_id);
				( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedUsers( ado.getWriteRights(), user );
			}	
		}
		else if ( group_right.equals( "a" ) )
		{
			HashSet group2 = new HashSet();
			group2.add(no.getCode("all"));
			( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedGroups( ado.getReadRights(), group2 );
			group2 = new HashSet();
			group2.add(no.getCode("all"));
			( ( HTMLUserGroupSelect ) ( new HTMLUserGroupSelect(ugh) ) ).setSelectedGroups( ado.getWriteRights(), group2 );
			ado.addData( "fullright", "true" );
		}
		
		// Stored trimmed, so a padded value such as "g " from the column compares equal to "g"
		// elsewhere.
		ado.addData( "rs1.prg_addresses.group_right", group_right.trim() );
		}
		finally {
			ugh.close();
		}
	}
}
