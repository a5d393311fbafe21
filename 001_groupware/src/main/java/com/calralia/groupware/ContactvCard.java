/*
 * Exports one contact as a vCard 3.0 download and imports a vCard file into contact and address
 * data. export queries one contact row joined to its company address, turns NULL columns into
 * empty strings, and streams HTTP headers and vCard lines through write to the nasObject's output
 * stream. importIt reads an uploaded file line by line, matches each property name against the
 * vcard_db map built by fillDBMap, and splits the value into prg_contacts fields (collected in
 * vcard_val) and prg_addresses fields (collected in vcard_addr). The three maps are instance
 * state, so fillDBMap must run before any lookup.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Converts between vCard text and contact rows; one instance holds the lookup maps and the
 * nasObject of the last export.
 */
public class ContactvCard{
	
	/**
	 * Maps an uppercase vCard property name, including its trailing colon, to a ';'-separated list
	 * of table.column names in the order of the property's value components.
	 */
	protected Hashtable vcard_db;
	/**
	 * Imported prg_contacts values keyed as "rs1.<table>.<column>"; importIt adds to it without
	 * clearing, so it fills across calls on the same instance.
	 */
	protected Hashtable vcard_val; 
	/**
	 * Imported prg_addresses values, keyed like vcard_val, plus the metadata importIt adds before
	 * saving a new address.
	 */
	protected Hashtable vcard_addr; 
	/**
	 * Set by export so that write can reach the response stream; stays null until export runs.
	 */
	private nasObject no;
	
	/**
	 * Writes headers and card lines straight to the response; on success it sets loadHtml false
	 * and points site at the vCard template.
	 */
	public void export(nasObject no){
		this.no = no;
		try{
			NasResultSet nrs 	= new NasResultSet(no.con);																						//database connect
			// A missing "vkn" entry makes toString throw a NullPointerException, which the catch
			// at the end ignores, so nothing is written.
			String vkn				= no.user.get("vkn").toString();																			//read vkn-path
			// The value is concatenated into the SQL text below, so only an optional minus sign
			// followed by digits is accepted, e.g. "42" or "-7".
			if (!vkn.matches("-?\\d+")) return;																									//only numeric ids go into the query

			// The column order of this SELECT fixes the getString indexes below: 1-2 name, 3-9
			// company address, 10-17 contact data, 18 company URL, 19-28 private data and
			// birthday, 29 a second URL.
			ResultSet rsC 		= nrs.getResultSet(new StringBuffer("SELECT ")																//retrieve data from database
				.append("prg_contacts.field03, ")			
				.append("prg_contacts.field04, ")		
				.append("prg_addresses.field03, ")
				.append("prg_addresses.field04, ")
				.append("prg_addresses.field05, ")
				.append("prg_addresses.field06, ")
				.append("prg_addresses.field07,")
				.append("prg_addresses.field08, ")
				.append("prg_addresses.field09,")
				.append("prg_contacts.field05, ")
				.append("prg_contacts.field06, ")
				.append("prg_contacts.field07, ")
				.append("prg_contacts.field08, ")
				.append("prg_contacts.field09, ")
				.append("prg_contacts.field10, ")
				.append("prg_contacts.field11, ")
				.append("prg_contacts.field12, ")
				.append("prg_addresses.field13, ")
				.append("prg_contacts.field13, ")
				.append("prg_contacts.field15, ")
				.append("prg_contacts.field16, ")
				.append("prg_contacts.field17,")
				.append("prg_contacts.field19, ")
				.append("prg_contacts.field20, ")
				.append("prg_contacts.field26, ")
				.append("prg_contacts.field35, ")
				.append("prg_contacts.field52, ")
				.append("prg_contacts.timestampfield01, ")
				.append("prg_contacts.field32 ")
				.append(" FROM prg_contacts LEFT OUTER JOIN prg_addresses ON (prg_contacts.sid=text(prg_addresses.intfield01)) WHERE ")
				.append(" prg_contacts.intfield01 = ").append(vkn)
				.toString());
			// The " " defaults stand when no row matches: their trimmed length is 0, so the
			// optional lines are skipped and the address lines carry only blanks.
			String c_name 			= " ";
			String c_vorname 		= " ";
			String a_firma 			= " ";
			String a_zusatz 		= " ";
			String a_strasse 		= " ";
			String a_plz 				= " ";
			String a_ort 				= " ";
			String a_land 			= " ";
			String a_bundesland = " ";
			String c_titel 			= " ";
			String c_abteilung 	= " ";
			String c_telefon 		= " ";
			String c_fax 				= " ";
			String c_mobil 			= " ";
			String c_email 			= " ";
			String c_bemerkung 	= " ";
			String c_private_adr= " ";
			String a_url 				= " ";
			
			String c_pMobil 		= " ";
			String c_pLand 			= " ";
			String c_pOrt 			= " ";
			String c_pPlz 			= " ";
			String c_pBundesland= " ";
			String c_pStrasse 	= " ";
			String c_pFax 			= " ";
			String c_pKinder 		= " ";
			String c_pTelefon 	= " ";
			String c_pGeburtstag= " ";
				
			// Only the first row is read; wasNull after each getString turns SQL NULL into "" so
			// that the later trim calls and appends never see null.
			if (rsC.next()){																						
				c_name 					= rsC.getString(1);																			
				if (rsC.wasNull())c_name="";																		
				c_vorname 			= rsC.getString(2);																			
				if (rsC.wasNull())c_vorname="";																	
				a_firma 				= rsC.getString(3);																			
				if (rsC.wasNull())a_firma="";																		
				a_zusatz 				= rsC.getString(4);																			
				if (rsC.wasNull())a_zusatz="";																	
				a_strasse 			= rsC.getString(5);																			
				if (rsC.wasNull())a_strasse="";																	
				a_plz 					= rsC.getString(6);																			
				if (rsC.wasNull())a_plz="";																			
				a_ort 					= rsC.getString(7);																			
				if (rsC.wasNull())a_ort="";																			
				a_land 					= rsC.getString(8);																			
				if (rsC.wasNull())a_land="";																		
				a_bundesland 		= rsC.getString(9);																			
				if (rsC.wasNull())a_bundesland="";															
				c_titel 				= rsC.getString(10);																		
				if (rsC.wasNull())c_titel="";																		
				c_abteilung 		= rsC.getString(11);																		
				if (rsC.wasNull())c_abteilung="";																
				c_telefon 			= rsC.getString(12);																		
				if (rsC.wasNull())c_telefon="";																	
				c_fax 					= rsC.getString(13);																		
				if (rsC.wasNull())c_fax="";																			
				c_mobil 				= rsC.getString(14);																		
				if (rsC.wasNull())c_mobil="";																		
				c_email 				= rsC.getString(15);																		
				if (rsC.wasNull())c_email="";																		
				c_bemerkung 		= rsC.getString(16);																		
				if (rsC.wasNull())c_bemerkung="";																
				c_private_adr 	= rsC.getString(17);																		
				if (rsC.wasNull())c_private_adr="";															
				a_url						= rsC.getString(18);																		
				if (rsC.wasNull())a_url="";																			
				c_pMobil 				= rsC.getString(19);																		
				if (rsC.wasNull())c_pMobil="";																	
				c_pLand 				= rsC.getString(20);																		
				if (rsC.wasNull())c_pLand="";																		
				c_pOrt 					= rsC.getString(21);																		
				if (rsC.wasNull())c_pOrt="";																		
				c_pPlz 					= rsC.getString(22);																		
				if (rsC.wasNull())c_pPlz="";																		
				c_pBundesland 	= rsC.getString(23);																		
				if (rsC.wasNull())c_pBundesland="";															
				c_pStrasse 			= rsC.getString(24);																		
				if (rsC.wasNull())c_pStrasse="";																
				c_pFax 					= rsC.getString(25);																		
				if (rsC.wasNull())c_pFax="";																		
				c_pKinder 			= rsC.getString(26);																		
				if (rsC.wasNull())c_pKinder="";																	
				c_pTelefon 			= rsC.getString(27);																		
				if (rsC.wasNull())c_pTelefon="";																
				c_pGeburtstag 	= rsC.getString(28);																		
				if (rsC.wasNull())c_pGeburtstag="";																
				else c_pGeburtstag=c_pGeburtstag.substring(0,c_pGeburtstag.indexOf(" "));
				// The company address URL (column 18) wins; prg_contacts.field32 (column 29) is
				// used only when that one is blank.
				if (a_url.trim().equals("")){
					a_url					= rsC.getString(29);																		
					if (rsC.wasNull())a_url="";																		
				}
			
				
			}
			
			// output is reused and reset after N and FN; ORG is its last use, so no reset follows
			// there.
			StringBuffer output = new StringBuffer();  											 												//create vcard and output		
			// The header lines and their blank-line terminator must go out before BEGIN:VCARD
			// because everything shares one stream.
			write("Expires: 0\n");
			write("Content-Disposition: filename=\"Kontakt.vcf\"\n");
			write("Content-type: text/x-vCard; name=\"Kontakt.vcf\"\n\n");													//write needed parameter in response
			write("BEGIN:VCARD\n");
			write("VERSION:3.0\n");
			// N is "surname;given name", e.g. "Doe;John"; an empty surname still leaves the
			// separator, giving ";John".
			output.append("N:");																																		//write name values in response
			if (c_name.trim().length()!=0)output.append(c_name);
			output.append(";");
			if (c_vorname.trim().length()!=0)output.append(c_vorname);
			write(output.append('\n').toString());
			output = new StringBuffer();
			
			output.append("FN:");																																		//write full name values in response
			if (c_name.trim().length()!=0)output.append(c_name).append(' ');
			if (c_vorname.trim().length()!=0)output.append(c_vorname);
			write(output.append('\n').toString());
			output = new StringBuffer();
			
			// ORG puts company and suffix in the first component and department in the second,
			// matching the two slots of the ORG entry in fillDBMap.
			output.append("ORG:");																																	//write organisation values in response
			if (a_firma.trim().length()!=0)output.append(a_firma).append(' ');
			if (a_zusatz.trim().length()!=0)output.append(a_zusatz);
			output.append(";");
			if (c_abteilung.trim().length()!=0)output.append(c_abteilung);
			write(output.append('\n').toString());
			
			if (c_titel.trim().length()!=0)                                                 write(new StringBuffer("TITLE:").append(c_titel).append('\n').toString());
			if (c_bemerkung.trim().length()!=0)                                             write(new StringBuffer("NOTE:").append(c_bemerkung).append('\n').toString());
			
			if (c_telefon.trim().length()!=0)																								write(new StringBuffer("TEL;TYPE=work;TYPE=voice:").append(c_telefon).append('\n').toString());
			if (c_mobil.trim().length()!=0)																									write(new StringBuffer("TEL;TYPE=work;TYPE=cell:").append(c_mobil).append('\n').toString());
			if (c_fax.trim().length()!=0)																										write(new StringBuffer("TEL;TYPE=work;TYPE=fax:").append(c_fax).append('\n').toString());
			
			// ADR components run PO box; extended; street; locality; region; postal code; country,
			// so the two leading empty slots precede the street, the same order the
			// "ADR;TYPE=WORK:" map entry reads back.
			write(new StringBuffer("ADR;TYPE=work:;;").append(a_strasse).append(';').append(a_ort).append(';').append(a_bundesland).append(';').append(a_plz).append(';').append(a_land).append('\n').toString()); //write workaddress in reponse vcard strukture
			// "=0D=0A" is a quoted-printable CRLF that splits the label after the street; clear
			// turns it back into a space on import.
			write(new StringBuffer("LABEL;TYPE=work;ENCODING=QUOTED-PRINTABLE:").append(a_strasse).append("=0D=0A").append(a_ort).append(", ").append(a_bundesland).append(' ').append(a_plz).append(' ').append(a_land).append('\n').toString());
			if (a_url.trim().length()!=0)                                                		write(new StringBuffer("URL;TYPE=WORK:").append(a_url).append('\n').toString());
			if (c_email.trim().length()!=0)																									write(new StringBuffer("EMAIL;TYPE=pref;TYPE=internet:").append(c_email).append('\n').toString());
			write(new StringBuffer("ADR;TYPE=home:;;").append(c_pStrasse).append(';').append(c_pOrt).append(';').append(c_pBundesland).append(';').append(c_pPlz).append(';').append(c_pLand).append('\n').toString()); //write homeaddress in reponse vcard strukture
			write(new StringBuffer("LABEL;TYPE=home;ENCODING=QUOTED-PRINTABLE:").append(c_pStrasse).append("=0D=0A").append(c_pOrt).append(", ").append(c_pBundesland).append(' ').append(c_pPlz).append(' ').append(c_pLand).append('\n').toString());
			if (c_pTelefon.trim().length()!=0)	                                        write(new StringBuffer("TEL;TYPE=home;TYPE=voice:").append(c_pTelefon).append('\n').toString());
			if (c_pMobil.trim().length()!=0)	                                          write(new StringBuffer("TEL;TYPE=home;TYPE=cell:").append(c_pMobil).append('\n').toString());
			if (c_pFax.trim().length()!=0	)	                                            write(new StringBuffer("TEL;TYPE=home;TYPE=fax:").append(c_pFax).append('\n').toString());
			if (c_pGeburtstag.trim().length()!=0)																						write(new StringBuffer("BDAY:").append(c_pGeburtstag).append('\n').toString());
			// Reached only if nothing above threw, so the site fields below are set only after a
			// complete card.
			write("END:VCARD \n"); //write end --------|
			no.loadHtml = false;
			no.site = new StringBuffer().append(no.getLanguage()).append("contacts/contact_vcard").toString();
		} catch(NullPointerException ne){																												//no sufficient parameter or exception, do nothing
		} catch(SQLException se){																																//exception, output error
			System.out.println(new StringBuffer("!vCard-Export! SQL err --> ").append(se).toString());
		}
	}
	
	/**
	 * Encodes with the platform default charset and flushes after every line; IOException is
	 * swallowed, so a failing stream does not stop export.
	 */
	public void write(String s){
		try{
			no.out.write(s.getBytes());
			no.out.flush();
		} catch(IOException ioe){
			
		}
	}
	
	/**
	 * Returns null when the upload name is missing, the file cannot be read, or no prg_contacts
	 * value was found; address-only data never yields an object.
	 */
	public ContactDataObject importIt(nasObject no){
		ContactDataObject cdo		= null;
		FileInputStream fis		= null;

		// The map must be filled before the first lookup; filling it again only overwrites the
		// same keys.
		fillDBMap();	
		try{
			String importfile = no.user.get("NAS_FILE_UPLOAD_NAME").toString();
			fis = new FileInputStream(importfile);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			
			String line = "";
			String db_fields = "";
			while ((line = in.readLine()) != null){
				boolean found = false;
				db_fields = "";
			
				if (line.indexOf(":") != -1){
					// The key keeps its colon, e.g. "TEL;TYPE=WORK;TYPE=FAX:", because the map
					// keys end in ':'; the value is everything after the first colon.
					String key = line.substring(0, line.indexOf(":")+1);
					String value = line.substring(line.indexOf(":")+1);
					if (vcard_db.containsKey(key.toUpperCase())){
						db_fields = vcard_db.get(key.toUpperCase()).toString();
						found = true;
					} else if (key.indexOf(";") != -1){
						String vcard_field = "";
						String db_key = "";
						Enumeration e = vcard_db.keys();
						// E.g. "TEL;WORK;FAX:" gives tokens TEL, WORK and FAX:, all found in
						// "TEL;TYPE=WORK;TYPE=FAX:". Hashtable enumeration order is unspecified,
						// so with several matching keys the one reached first wins.
						while (e.hasMoreElements()){
							boolean fd=true;
							db_key = e.nextElement().toString();
							
							StringTokenizer sts = new StringTokenizer(key, ";");
							while (sts.hasMoreTokens()){
								vcard_field = sts.nextToken();
								if ( (db_key.indexOf(vcard_field.toUpperCase()) == -1) && (!vcard_field.toUpperCase().startsWith("ENCODING")) && (vcard_field.toUpperCase().indexOf("PRINTABLE") == -1) ){
									fd=false;
									break;
								}
							}
							if (fd){
								found = true;
								try{
									db_fields = vcard_db.get(db_key).toString();
									break;
								} catch (NullPointerException n){
									break;
								}
							}
						}
					} 
					// Both tokenizers return the ';' delimiters as tokens, so data tokens and
					// separators of value and column list are walked in step.
					if (found){
						boolean again = false;
						String actValue = "";
						String field = "";
						StringTokenizer stV			= new StringTokenizer(value, ";", true);
						StringTokenizer stDB		= new StringTokenizer(db_fields, ";", true);
						while (stDB.hasMoreTokens() && stV.hasMoreTokens()){
							if (!again)	field		= stDB.nextToken();
							else again = false;
							actValue = "";
							actValue  = stV.nextToken();
							// A column token paired with a non-';' value stores that value; a ';'
							// paired with ';' just advances both.
							if (!field.trim().equals(";")){
								if (!actValue.equals(";")){
									// Only prg_contacts values get cleaned or date-converted;
									// prg_addresses values are stored as read.
									if (field.startsWith("prg_contacts")){
										if (field.endsWith("timestampfield01")){
											actValue = formatDate(actValue, no);
										} else{
											actValue = clear(actValue);
										}
										vcard_val.put(new StringBuffer("rs1.").append(field).toString(), actValue);
									} else{
										vcard_addr.put(new StringBuffer("rs1.").append(field).toString(), actValue);
									}
								} 
							} else{
								// A value token where the column list has an empty slot sets
								// again, so the next pass keeps the same column ';' and lets the
								// value's own ';' pair with it. For N with "Doe;John;Middle;Dr.",
								// "Middle" is dropped and "Dr." still reaches
								// prg_contacts.field02.
								if (!actValue.equals(";")){
									again = true;
								}
							}
						}
					}
				}
			}	
			fis.close();
			// With no contact field found, no ContactDataObject is built even if address fields
			// were read.
			if (vcard_val.isEmpty()) return null;
			cdo = new ContactDataObject(no);
			cdo.putAllData(vcard_val);
		} catch (NullPointerException np){
			return null;
		} catch (IOException io){
			io.printStackTrace();
			return null;
		} finally{
			// Closes the stream when an exception skipped the close in the try block.
			if (fis != null){
				try{
					fis.close();
				} catch (IOException ce){
				}
			}
		}
		
		// A new address is created only when a company name (ORG's first component) was imported,
		// together with rights, creator and creation-date metadata.
		if (vcard_addr.containsKey("rs1.prg_addresses.field03")){
			vcard_addr.put("rs1.prg_addresses.group_right", "s");
			vcard_addr.put("rs1.prg_addresses.user_right", no.getUser());
			vcard_addr.put("rs1.prg_addresses.created_from", no.global.get("FULLNAME"));
			vcard_addr.put("rs1.prg_addresses.creating_date", GlobalConfig.getParameter("SYSDATE"));
			vcard_addr.put("NAS_REF_RS_NAME", "prg_addresses");
			vcard_addr.put("adr_group_right", "a");
			
			// cdo is non-null here because every path that leaves it null has already returned.
			cdo.setNewAddress(true);
			cdo.updateAdrData(vcard_addr);
		}
		return cdo;
	}
	
	/**
	 * Each value lists the target columns in the order of the vCard components, with empty slots
	 * where a component is not stored. The work and home ADR entries read street, locality,
	 * region, postal code and country in the same order export writes them. Bare "ADR:" maps to
	 * the home columns.
	 */
	protected void fillDBMap(){
		vcard_db.put("N:", "prg_contacts.field03;prg_contacts.field04;;prg_contacts.field02");
		vcard_db.put("ORG:", "prg_addresses.field03;prg_contacts.field06");
		vcard_db.put("ADR;TYPE=WORK:", ";;prg_addresses.field05;prg_addresses.field07;prg_addresses.field09;prg_addresses.field06;prg_addresses.field08");
		vcard_db.put("ADR;WORK:", ";;prg_addresses.field05;prg_addresses.field07;prg_addresses.field09;prg_addresses.field06;prg_addresses.field08");
		vcard_db.put("TITLE:", "prg_contacts.field05");
		vcard_db.put("TEL;TYPE=WORK;TYPE=VOICE:", "prg_contacts.field07");
		vcard_db.put("TEL;WORK;VOICE:", "prg_contacts.field07");
		vcard_db.put("TEL;TYPE=WORK;TYPE=FAX:", "prg_contacts.field08");
		vcard_db.put("TEL;TYPE=WORK;TYPE=CELL:", "prg_contacts.field09");
		vcard_db.put("TEL;TYPE=WORK;TYPE=CELL;TYPE=VOICE:", "prg_contacts.field09");
		vcard_db.put("EMAIL;TYPE=PREF;TYPE=INTERNET:", "prg_contacts.field10");
		vcard_db.put("NOTE:", "prg_contacts.field11");
		vcard_db.put("URL;TYPE=WORK:", "prg_addresses.field13");
		vcard_db.put("TEL;TYPE=HOME;TYPE=CELL:", "prg_contacts.field13");
		vcard_db.put("TEL;TYPE=HOME;TYPE=CELL;TYPE=VOICE:", "prg_contacts.field13");
		vcard_db.put("ADR;TYPE=HOME:", ";;prg_contacts.field20;prg_contacts.field16;prg_contacts.field19;prg_contacts.field17;prg_contacts.field15");
		vcard_db.put("ADR:", ";;prg_contacts.field20;prg_contacts.field16;prg_contacts.field19;prg_contacts.field17;prg_contacts.field15");
		vcard_db.put("TEL;TYPE=HOME;TYPE=FAX:", "prg_contacts.field26");
		vcard_db.put("TEL;TYPE=HOME;TYPE=VOICE:", "prg_contacts.field52");
		vcard_db.put("TEL;HOME;VOICE:", "prg_contacts.field52");
		vcard_db.put("BDAY:", "prg_contacts.timestampfield01");
	}
	
	/**
	 * Turns a vCard BDAY into the display format of FormatDate for the user's language.
	 * "1980-05-17T00:00:00Z" is cut at the T; "19800517" becomes "1980-05-17" by slicing 0-4, 4-6
	 * and 6-8. The date then gets " 00:00:00" so it looks like a database timestamp.
	 */
	protected String formatDate(String bdate, nasObject no){
		try{
			String j = "";
			String m = "";
			String t = "";
			FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());

			if (bdate.indexOf("T") != -1) bdate = bdate.substring(0, bdate.indexOf("T"));
			if ( (bdate.indexOf("-") == -1) && (bdate.length() >= 8) ){
				//yyyyMMdd -> yyyy-MM-dd
				j = bdate.substring(0, 4);
				m = bdate.substring(4, 6);
				t = bdate.substring(6, 8);
				bdate = new StringBuffer().append(j).append('-').append(m).append('-').append(t).toString();				
			}
			bdate = fd.formatDateFromPostgres(new StringBuffer().append(bdate).append(" 00:00:00").toString(), false);
		} catch (Exception e){
			e.printStackTrace();
		}
		return bdate;
	}
	
	/**
	 * Replaces each quoted-printable line break with a single space, e.g. "Main St=0D=0ABerlin"
	 * becomes "Main St Berlin"; the loop repeats until none is left.
	 */
	protected String clear(String val){
		while (val.indexOf("=0D=0A") != -1) val = new StringBuffer().append(val.substring(0,val.indexOf("=0D=0A"))).append(' ').append(val.substring(val.indexOf("=0D=0A")+6)).toString();
		return val;
	}
	
	/**
	 * The constructor relies on this to create the three maps; every method above uses them
	 * without a null check.
	 */
	private final void initFields() {
		vcard_db = new Hashtable();
		vcard_val = new Hashtable();
		vcard_addr = new Hashtable();
		no = null;
	}
	
	public ContactvCard(){
		initFields();
	}

}
