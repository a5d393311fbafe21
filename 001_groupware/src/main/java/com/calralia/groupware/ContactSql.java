/*
 * Builds the text of a SQL query over prg_contacts from three parts: a fixed column list, a WHERE
 * clause and an ORDER BY clause. The WHERE clause is assembled from a Hashtable of request keys
 * together with the folder, private-folder, own-only, user and group fields. getSqlCommand joins
 * getSelect, getWhere(no.user) and getOrder in that order. The setters or constructors must fill
 * folder, user and group before getWhere runs, because its clauses read them. getWhere also stores
 * advanced-search keys in no.global, and setSince must run before getSQL_NEWCHANGE, whose date
 * filter reads lo.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.date.FormatDate;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ContactSql{

	
	private nasObject no;
	/**
	 * getSqlCommand appends the WHERE clause straight after this text, so any replacement given to
	 * setSelect must end with its table reference.
	 */
	private String select = "SELECT "+
			"prg_contacts.intfield01,"+
			"prg_contacts.sid,"+
			"prg_contacts.timestampfield01,"+
			"prg_contacts.field03,"+
			"prg_contacts.field04,"+
			"prg_contacts.field06,"+
			"prg_contacts.field07,"+
			"prg_contacts.field09,"+
			"prg_contacts.field10,"+
			"prg_contacts.intfield03,"+
			"prg_contacts.field79 FROM prg_contacts";
	/**
	 * user is escaped wherever it is quoted, but memberingroup is spliced unchanged inside "entity
	 * IN (...)", so it must already be a comma-separated list of values.
	 */
	private String where = "", order = "", user = "", memberingroup = "";
	private String onlyown;
	private String id = null;
	private String folder;
	private String privatefolder;
	private String inexuser;
	private boolean bday = false;
	private String table = "prg_contacts";
	/**
	 * Timestamp text written by setSince and read by getSQL_NEWCHANGE, so setSince has to be
	 * called first.
	 */
	private String lo;
	
	public void setID(String id){
		this.id = id;
	}

	public void setSelect(String select){
		this.select = select;
	}

	public void setOrder(String order){
		this.order = order;
	}

	public void setWhere(String where){
		this.where = where;
	}

	public void setFolder(String folder){
		this.folder = folder;
	}

	public void setPrivateFolder(String privatefolder){
		this.privatefolder = privatefolder;
	}
	public void setReadOnlyOwnFolder(String onlyown){
		this.onlyown = onlyown;
	}
	/**
	 * Supplies the user and group that the subfolder lookup and the permission subquery in
	 * getWhere use.
	 */
	public void setUser(String user, String group){
		this.user = user;
		this.memberingroup = group;
	}
	String getSelect(){
		return select;
	}

	/**
	 * Each matched key appends one condition ending in " AND ". The trailing connector is trimmed
	 * at the end, and with no key matched the result is " WHERE  1 = 1 ".
	 */
	public String getWhere(Hashtable patt){
		StringBuffer sb = new StringBuffer(" WHERE ");
		// Skipped for subfolder searches, because the SEARCH_CO branch then adds its own "fid IN"
		// list in place of this single folder.
		if (folder != null && !patt.containsKey("search-subfolders")){
			sb.append(new StringBuffer().append(" (fid = ").append(folder).append(" ").toString());
			sb.append(" AND fid IN (SELECT pid from oxfolder_permissions WHERE orp > 0)) AND ");
			}
		if (privatefolder != null && !patt.containsKey("search-subfolders")){
			sb.append(new StringBuffer().append(" (pid = ").append(privatefolder).append(") AND ").toString());
			}
		// Matches the creator column against the escaped owner text with LIKE, so any % or _ in
		// that text acts as a wildcard.
		if (onlyown != null ){
			sb.append(new StringBuffer().append(" (created_from like '").append(escape(onlyown)).append("') AND ").toString());
			}
		// Turns the user wildcards * and ? into SQL % and _ before escape runs, so escape only
		// doubles quotes and backslashes. For example, "mü*" becomes LIKE '%MÜ%%', a substring
		// match tried in both upper and lower case.
		if (patt.containsKey("show_contact")){
			String tp = patt.get("show_contact").toString();
			tp = tp.replace('*', '%');
			tp = tp.replace('?', '_');
			tp = escape(tp);
			sb.append(new StringBuffer().append(" (UPPER( prg_contacts.field01) LIKE ('%").append(tp.toUpperCase()).append("%') OR LOWER( prg_contacts.field01) LIKE ('%").append(tp.toLowerCase()).append("%')) AND ").toString());
			
		}
		// Same wildcard handling as show_contact, but the term may match any one of field01,
		// field65, field66 or field67, OR'd inside one bracket.
		if (patt.containsKey("show_contact_participants")){
			String tp = patt.get("show_contact_participants").toString();
			tp = tp.replace('*', '%');
			tp = tp.replace('?', '_');
			tp = escape(tp);
			sb.append(new StringBuffer().append(" ((UPPER( prg_contacts.field01) LIKE ('%").append(tp.toUpperCase()).append("%') OR LOWER( prg_contacts.field01) LIKE ('%").append(tp.toLowerCase()).append("%')) OR ").toString());
			sb.append(new StringBuffer().append(" (UPPER( prg_contacts.field65) LIKE ('%").append(tp.toUpperCase()).append("%') OR LOWER( prg_contacts.field65) LIKE ('%").append(tp.toLowerCase()).append("%')) OR ").toString());
			sb.append(new StringBuffer().append(" (UPPER( prg_contacts.field66) LIKE ('%").append(tp.toUpperCase()).append("%') OR LOWER( prg_contacts.field66) LIKE ('%").append(tp.toLowerCase()).append("%')) OR ").toString());
			sb.append(new StringBuffer().append(" (UPPER( prg_contacts.field67) LIKE ('%").append(tp.toUpperCase()).append("%') OR LOWER( prg_contacts.field67) LIKE ('%").append(tp.toLowerCase()).append("%'))) AND ").toString());
			
		}
		if (patt.containsKey("start-character")){
			String p = (String)patt.get("start-character");
			// A "." selects rows whose field01 sorts below 'A%' or above 'z%'. Any other value
			// becomes a case-insensitive prefix match, so "m" gives LIKE UPPER('m%').
			if (p.trim().equals(".")){
				sb.append("((prg_contacts.field01 < 'A%') OR (prg_contacts.field01 > 'z%')) AND ");
			}else{
				sb.append(new StringBuffer().append(" (UPPER(prg_contacts.field01) LIKE UPPER('").append(escape(p)).append("%')) AND ").toString());
				}
			}
		if (patt.containsKey("SEARCH_DLIST_ID")){
				String idd = patt.get("SEARCH_DLIST_ID").toString();
				// The id is compared as a quoted string literal, and the database is left to
				// convert it for the integer column.
				sb.append(new StringBuffer().append(" (intfield01 = '").append(escape(idd)).append("') AND ").toString());
			}
		// Every "cs-field..." key contributes one OR alternative, using the text after the last
		// dash as the column. For example, "cs-field02" gives prg_contacts.field02. The order of
		// Hashtable enumeration does not matter here because the alternatives are OR'd.
		if (patt.containsKey("SEARCH_DLIST")){
				Enumeration e = patt.keys();
				StringBuffer tp = new StringBuffer("(");
				while (e.hasMoreElements()){
					String key = (String)e.nextElement();
					String value = (String)patt.get(key).toString();
					if (key.startsWith("cs-field") && isColumnName(key.substring(key.lastIndexOf("-")+1))){
						value = value.replace('*', '%');
						value = value.replace('?', '_');
						value = escape(value);
						key = key.substring(key.lastIndexOf("-")+1);
						tp.append(new StringBuffer().append(" (UPPER( prg_contacts.").append(key).append(") LIKE ('").append(value.toUpperCase()).append("') OR LOWER( prg_contacts.").append(key).append(") LIKE ('").append(value.toLowerCase()).append("')) OR ").toString());
					}
				}
				// only the opening bracket means no condition was added
				if (tp.length() > 1){
					// Drops the final "OR " (three characters) left by the last alternative before
					// closing the bracket.
					sb.append(tp.substring(0, tp.length() - 3));
					sb.append(") AND ");
				}
		}
		// Advanced search: temp collects every recognised search key so the form can be restored
		// from no.global later.
		if (patt.containsKey("SEARCH_CO")){
			Hashtable temp = new Hashtable();
			if (patt.containsKey("search-subfolders")){
				temp.put("search-subfolders", "checked");
				try{
					String fi = "";
					String sqlfolderin = null;
					if (folder != null){
						fi = folder;
						// The subfolder list is fetched with the current user, group and
						// connection, then turned into the text placed after IN.
						sqlfolderin = OXFolderTools.getSubfolderList(fi, user, memberingroup, no.con);
						sqlfolderin = CalendarRecurringCollection.getSQLInString(sqlfolderin);
						sb.append(new StringBuffer().append(" fid IN ").append(sqlfolderin).append(" ").toString());
						// Restricts the folders to those with a permission row for the user or the
						// group. The created_from comparison applies only to rows with orp = 2.
						sb.append("AND fid IN (SELECT pid from oxfolder_permissions WHERE (orp >= 4 AND (role = 256 AND entity LIKE '");
						sb.append(escape(user));
						sb.append("' OR role = 32768 AND entity LIKE '");
						sb.append(escape(user));
						sb.append("' OR role = 512 AND entity IN (");
						sb.append(memberingroup);
						sb.append(")) OR (orp = 2) AND prg_contacts.created_from LIKE '");
						sb.append(escape(user));
						sb.append("' AND (role = 256 AND entity LIKE '");
						sb.append(escape(user));
						sb.append("' OR role = 32768 AND entity LIKE '");
						sb.append(escape(user));
						sb.append("' OR role = 512 AND entity IN (");
						sb.append(memberingroup);
						sb.append(")))) AND ");
					}else if (privatefolder != null){
						fi = privatefolder;
						sqlfolderin = OXFolderTools.getSubfolderList(fi, user, memberingroup, no.con);
						sqlfolderin = CalendarRecurringCollection.getSQLInString(sqlfolderin);
						sb.append(new StringBuffer().append(" fid = -1 AND pid IN ").append(sqlfolderin).append(" AND ").toString());
					}
				}catch(Exception se){
					se.printStackTrace();
					// On any failure of the subfolder lookup, "1 = 0" makes the whole query return
					// no rows instead of searching without a folder limit.
					sb.append(" 1 = 0 AND ");
				}
			}
			boolean create = true;
			boolean change = true;
			Enumeration e = patt.keys();
			while (e.hasMoreElements()){
				String key = (String)e.nextElement();
				String value = (String)patt.get(key).toString();
				// A value of "*" means no filter. If the translated value holds a %, the pattern
				// is used as given: "Sm*" becomes LIKE 'SM%', a prefix match. Otherwise it is
				// wrapped in %, so "Sm" becomes '%SM%'. The column name must pass isColumnName
				// before it is spliced in.
				if (key.startsWith("s-field") && !key.startsWith("s-field69")){
					temp.put(key, value);
					if (!value.equals("*") && isColumnName(key.substring(key.lastIndexOf("-")+1))){
						value = value.replace('*', '%');
						value = value.replace('?', '_');
						value = escape(value);
						key = key.substring(key.lastIndexOf("-")+1);
						if (value.indexOf("%") != -1){
							sb.append(new StringBuffer().append("(UPPER( prg_contacts.").append(key).append(") LIKE ('").append(value.toUpperCase()).append("') OR LOWER( prg_contacts.").append(key).append(") LIKE ('").append(value.toLowerCase()).append("')) AND ").toString());
						}else{
							sb.append(new StringBuffer().append("(UPPER( prg_contacts.").append(key).append(") LIKE ('%").append(value.toUpperCase()).append("%') OR LOWER( prg_contacts.").append(key).append(") LIKE ('%").append(value.toLowerCase()).append("%')) AND ").toString());
						}
						}
				}else if (key.startsWith("s-field69")){
					temp.put(key, value);
					if (!value.equals("*") && isColumnName(key.substring(key.lastIndexOf("-")+1))){
						value = escape(value);
						key = key.substring(key.lastIndexOf("-")+1);
						if (value.indexOf(",") != -1){
							StringTokenizer sr = new StringTokenizer(value, ",");
							while (sr.hasMoreElements()){
								String t = ((String)sr.nextToken()).trim();
								sb.append(new StringBuffer().append("(UPPER( prg_contacts.").append(key).append(") LIKE ('%").append(t.toUpperCase()).append("%') OR LOWER( prg_contacts.").append(key).append(") LIKE ('%").append(t.toLowerCase()).append("%')) AND ").toString());
							}
						}else{
							sb.append(new StringBuffer().append("(UPPER( prg_contacts.").append(key).append(") LIKE ('%").append(value.toUpperCase()).append("%') OR LOWER( prg_contacts.").append(key).append(") LIKE ('%").append(value.toLowerCase()).append("%')) AND ").toString());
						}
						}
				}else if (key.startsWith("s-created_from")){
					temp.put(key, value);
					// The pattern is used exactly, with no surrounding %, so a value with no
					// wildcard needs an exact case-insensitive match.
					if (!value.equals("*")){
						value = value.replace('*', '%');
						value = value.replace('?', '_');
						value = escape(value);
						key = key.substring(key.lastIndexOf("-")+1);
						sb.append(new StringBuffer().append("(UPPER( prg_contacts.created_from) LIKE ('").append(value.toUpperCase()).append("') OR LOWER( prg_contacts.created_from) LIKE ('").append(value.toLowerCase()).append("')) AND ").toString());
						}
				}else if (key.startsWith("dyn-field")){
					temp.put(key, value);
					
					String fid = key.substring(key.lastIndexOf("-")+1);
					String field = no.user.get(new StringBuffer("search-select-").append(fid).toString()).toString();
					
					temp.put(new StringBuffer("search-select-").append(fid).toString(), field);
					if (!value.equals("*") && isColumnName(field)){
						value = value.replace('*', '%');
						value = value.replace('?', '_');
						value = escape(value);
						if (value.indexOf("%") != -1){
							sb.append(new StringBuffer().append("(UPPER( ").append(field).append(") LIKE ('").append(value.toUpperCase()).append("') OR LOWER( ").append(field).append(") LIKE ('").append(value.toLowerCase()).append("')) AND ").toString());
						}else{
							sb.append(new StringBuffer().append("(UPPER( ").append(field).append(") LIKE ('%").append(value.toUpperCase()).append("%') OR LOWER( ").append(field).append(") LIKE ('%").append(value.toLowerCase()).append("%')) AND ").toString());
						}
					}
				}else if (key.startsWith("s-von-timestampfield01") || key.startsWith("s-bis-timestampfield01") || key.startsWith("s-von-timestampfield02") || key.startsWith("s-bis-timestampfield02") || 
						key.startsWith("s-von-creating_date") || key.startsWith("s-bis-creating_date") || key.startsWith("s-von-changing_date") || key.startsWith("s-bis-changing_date") ){
					temp.put(key, value);
					String field = key.substring(key.lastIndexOf("-")+1);
					if (sb.toString().indexOf("prg_contacts." + field + " ") == -1 && isColumnName(field)){
						try{
							String von = "*";
							String bis = "*";
							if (patt.containsKey(new StringBuffer("s-von-").append(field).toString())){
								von = patt.get(new StringBuffer("s-von-").append(field).toString()).toString();
							}
							if (patt.containsKey(new StringBuffer("s-bis-").append(field).toString())){
								bis = patt.get(new StringBuffer("s-bis-").append(field).toString()).toString();
							}
							if (!von.equals("*")){
								// The date text is converted through FormatDate with the session
								// language in lower and upper case, then escaped. If this throws,
								// later bounds for the field are skipped, but a bound already
								// appended stays in the query.
								von = escape((new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateForPostgres(von, false));
								sb.append(new StringBuffer().append("prg_contacts.").append(field).append(" >= '").append(von).append("' AND ").toString());
								
							}
							if (!bis.equals("*")){
								bis = escape((new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateForPostgres(bis, false));
								sb.append(new StringBuffer().append("prg_contacts.").append(field).append(" <= '").append(bis).append("' AND ").toString());
							}
						}catch(Exception pe){
							pe.printStackTrace();
						}
					}
					
				}else if (key.startsWith("s-von-field08") || key.startsWith("s-bis-field08") || key.startsWith("s-von-field24") || key.startsWith("s-bis-field24") || 
						key.startsWith("s-von-field28") || key.startsWith("s-bis-field28") || key.startsWith("s-von-field29") || key.startsWith("s-bis-field29") || 
						key.startsWith("s-von-field38") || key.startsWith("s-bis-field38")){
					temp.put(key, value);
					String field = key.substring(key.lastIndexOf("-")+1);
					if (sb.toString().indexOf("prg_contacts." + field + " ") == -1 && isColumnName(field)){
						String von = "*";
						String bis = "*";
						if (patt.containsKey(new StringBuffer("s-von-").append(field).toString())){
							von = patt.get(new StringBuffer("s-von-").append(field).toString()).toString();
						}
						if (patt.containsKey(new StringBuffer("s-bis-").append(field).toString())){
							bis = patt.get(new StringBuffer("s-bis-").append(field).toString()).toString();
						}
						if (!von.equals("*")){
							sb.append(new StringBuffer().append("prg_contacts.").append(field).append(" >= '").append(escape(von)).append("' AND ").toString());
							
						}
						if (!bis.equals("*")){
							sb.append(new StringBuffer().append("prg_contacts.").append(field).append(" <= '").append(escape(bis)).append("' AND ").toString());
						}
					}
					
				}
			}
			// When both folder fields are set, privatefolder wins because it is stored second.
			if (temp.size() > 0){
				if (folder != null){
					temp.put("contact-folder-select", folder);
				}
				if (privatefolder != null){
					temp.put("contact-folder-select", privatefolder);
				}
				no.global.put("contact-remember-search",temp);
			}
		}
		// "1 = 1" is appended and then everything from the last "AND" is removed, which also drops
		// it again. For example, " WHERE  (pid = 5) AND  1 = 1 " becomes " WHERE  (pid = 5) ".
		sb.append(" 1 = 1 ");
		String remove = sb.toString();
		if (remove.lastIndexOf("AND") != -1){
			remove = remove.substring(0, remove.lastIndexOf("AND"));
		}
		return new StringBuffer().append(remove).append(" ").toString();
	}

	/**
	 * Built once and cached in order. A missing "contOrder" entry makes toString throw
	 * NullPointerException, which falls back to sorting by field01. A non-empty value from
	 * setOrder is returned unchanged and must carry its own ORDER BY.
	 */
	String getOrder(){
		if (order.equals("")){
			order = " ORDER BY ";
			try{
				String x = no.global.get("contOrder").toString();
				order += x;
			}catch(NullPointerException x){
				order += " UPPER(prg_contacts.field01) ASC ";
			}
		}

		return order;
	}

	public String getSqlCommand(){
		StringBuffer sb = new StringBuffer();
		sb.append(getSelect());
		// no.user serves as the pattern table here, so its keys select which conditions getWhere
		// adds.
		sb.append(getWhere(no.user));
		sb.append(getOrder());

		return sb.toString();
	}

	String getFolder(){
		return folder;
	}

	public void setTable(String table){
		this.table = table;
	}
	
	/**
	 * Converts epoch milliseconds to a GMT calendar value and formats it with the database
	 * date-time pattern plus ":ss" seconds, storing the result in lo.
	 */
	public void setSince(long l) throws Exception{
		java.util.Date ds = new java.util.Date();
		ds.setTime(l);
		com.calralia.groupware.CalendarBase cs = new com.calralia.groupware.CalendarBase();
		cs.setTimeZone("GMT");
		cs.setCalendar(ds);
		cs.setDefaultTimeZone();
		lo = cs.getFormatedValue(new StringBuffer().append(com.calralia.tools.conf.GlobalConfig.getDateTimePattern("DATABASE")).append(":ss").toString());
	}
	
	public StringBuffer getSQL_NEW(){
		return null;
	}
	
	public StringBuffer getSQL_CHANGED(){
		return null;
	}
	
	/**
	 * With priv false, getWhere gets an empty table, so only the folder, private-folder and
	 * own-only clauses apply. With priv true, only rows with fid = -1 whose user_right matches
	 * owner are kept. Either way the result has no trailing AND, so the creation-or-change filter
	 * can be appended directly.
	 */
	public StringBuffer getSQL_NEWCHANGE(boolean priv, String owner){
		StringBuffer sb = new StringBuffer();
		Hashtable empty = new Hashtable();
		
		if (!priv){
			sb.append(getWhere(empty));
		}else{
			sb.append(new StringBuffer().append(" WHERE ((fid = -1) AND (user_right like '").append(escape(owner)).append("')) ").toString());
		}
		
		sb.append(new StringBuffer().append(" AND (creating_date >= '").append(lo).append("' OR changing_date >= '").append(lo).append("') ").toString());
		return sb;
		
	}
	
	/**
	 * Doubles each single quote and backslash: O'Brien becomes O''Brien. It leaves % and _
	 * unchanged, so they still act as LIKE wildcards, and null input returns null.
	 */
	private static String escape(String s){
		if (s == null){
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if (c == '\'' || c == '\\'){
				sb.append(c);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Accepts only letters, digits, underscore and dot, and rejects null and empty input.
	 * "field02" passes and "field02)" fails, so only plain identifiers are spliced in as column
	 * names.
	 */
	private static boolean isColumnName(String s){
		if (s == null || s.length() == 0){
			return false;
		}
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.'){
				return false;
			}
		}
		return true;
	}

	public ContactSql(nasObject no){
		this.no = no;
	}

	/**
	 * Sets user and group up front, leaving both folder fields null until their setters run.
	 */
	public ContactSql(nasObject no, String user, String group){
		this.no = no;
		this.user = user;
		this.memberingroup = group;
	}

	/**
	 * Sets the public folder as well, so getWhere restricts results to it unless a subfolder
	 * search is requested.
	 */
	public ContactSql(nasObject no, String user, String group,String folder){
		this.no = no;
		this.folder = folder;
		this.user = user;
		this.memberingroup = group;
	}
}
