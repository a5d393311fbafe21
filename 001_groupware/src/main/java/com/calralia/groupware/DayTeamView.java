/*
 * Renders an HTML day view for a team. For the chosen participants and resources it queries the
 * day's appointments, expands those flagged as series, places each one into a per-person grid of
 * time slots and writes the finished table rows to the request's output stream. initDayTeamView
 * stores the request object and date, then createDayTeamView runs the steps in order:
 * buildUserMaps allocates empty grids in userMaps, each row goes through toPlaceInMap to fillMaps
 * (timed) or fill24hMaps (whole day), and showTeamCal reads the grids back in sorted column order.
 * participants separately writes the participant selector or the button that toggles it.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Participants;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * All rendering state lives in instance fields shared between the methods. userMaps is created in
 * the constructor and is only ever added to, so keys from earlier calls on the same instance
 * remain in it.
 */
public class DayTeamView extends Management{
	/**
	 * Upper bound on participants plus resources shown side by side; initDayTeamView reloads it
	 * from configuration and clamps it to the range 1..40.
	 */
	private int maxUser = 4;		//max = 40
	/**
	 * Slot length in minutes. howManyRowsToShow and calcPos divide 60 by it with integer division,
	 * so it must be positive (0 throws ArithmeticException). A value that does not divide 60
	 * evenly yields a coarser grid; for example, 45 gives one row per hour.
	 */
	private int interval = 30;		//bearbeitung => in die ConfKonstante
	/**
	 * Visible hour range. With 7 to 17 and a 30-minute interval, the grid has (17-7)*2+1 = 21 slot
	 * rows.
	 */
	private int startShowTime = 7;	//hartcodiert ?
	private int endShowTime = 17;	//hartcodiert ?
	private CalendarBase cb;
	/**
	 * Search settings kept in the session under "calendardataobject"; both participants and
	 * createDayTeamView reuse the stored object, or create and store one if it is absent.
	 */
	CalendarDataObject cdo;
	private nasObject no;
	private String netprocess = null; 	// enth?lt den netprocess (servlet)
	private String nas_id = null;		// enth?lt die nas id
	/**
	 * Key layout: "U:"+id and "R:"+id map to String[maxTermin][rows] grids, "24U:"/"24R:"+id map
	 * to whole-day HTML, and "LIST_TO_MUCH" maps to the overflow row.
	 */
	private HashMap userMaps = null;	// enth?lt alle benutzer mit positionen in der TeamView
	
	/**
	 * Number of parallel sub-columns per person or resource; overlapping appointments go into the
	 * next free sub-column, and when all of them are taken, appendTooManyRow shows an overflow
	 * notice instead.
	 */
	private final int maxTermin = 5;
	
	/**
	 * Reads the slot length from configuration. Integer.parseInt throws NumberFormatException both
	 * for text that is not numeric and for null, so a missing parameter also falls back to 30.
	 */
	public DayTeamView(){
		userMaps = new HashMap();
		try{
			this.interval = Integer.parseInt(GlobalConfig.getParameter("interval_in_minutes"));
		}catch(NumberFormatException nfe){
			ComfireLogger.log("WARNING: Wrong or not set value for 'interval_in_minutes', so it's set to default = 30", 10);
			this.interval = 30;
		}
	}//Ende DayTeamView
	
	/**
	 * Entry point for the view: it stores the request object and the shown day, loads the user
	 * limit, renders the table and writes it out. Any exception during rendering is written to the
	 * output as text instead of being propagated, and the same request object is returned.
	 */
	public nasObject initDayTeamView(nasObject no, CalendarBase cb) throws Exception{
		try{
			this.no = no;
			this.cb = cb;
			try{
				this.maxUser = Integer.parseInt(GlobalConfig.getParameter("teamview_max_users"));
				// Clamps the configured value into the range; for example, 0 becomes 1 and 55
				// becomes 40. Text that is not numeric, or a missing value, falls back to 4.
				if( maxUser < 1){
					maxUser = 1;
				}else if(maxUser > 40){
					maxUser = 40;
					ComfireLogger.log("DEBUG: 'teamview_max_users' to large, so it's set to hard-max = 40", 10);			
				}
			}catch(NumberFormatException nfe){
				ComfireLogger.log("DEBUG: Wrong value for 'teamview_max_users', so it's set to default = 4", 10);
				this.maxUser = 4;			
			}	
			// These two fields must be set before rendering, because createLink, createTimeLine
			// and fill24hMaps embed them into every link they build.
			this.netprocess = no.getUrl();
			this.nas_id = no.getId();
			StringBuffer sb = new StringBuffer();
			sb = this.createDayTeamView();
			this.convString(sb.toString());
		}catch(Exception e){
			this.convString("TeamView - Global: "+e.toString());
		}		
		return no;
	}//Ende initDayTeamView
	
	/**
	 * Writes either the expanded participant chooser followed by a "hide" button, or just an
	 * "expand" button, depending on the session flag "expand-participants".
	 */
	public void participants(nasObject no) throws Exception{
		this.no = no;
		StringBuffer sb = new StringBuffer();
		
		// A hide request in the same submission removes the expand flag first, so hiding takes
		// precedence over expanding.
		if(no.user.containsKey("hide-participants")){
			no.global.remove("expand-participants");
		}	
		
		if(no.global.containsKey("calendardataobject")){
			this.cdo = (CalendarDataObject)no.global.get("calendardataobject");
		}else{
			this.cdo = new CalendarDataObject();
			no.global.put("calendardataobject", this.cdo);
		}		
		
		if(no.global.containsKey("expand-participants")){
			// Both directory handles are closed right after the template has been rendered, which
			// means they are used only within this call.
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
			Participants p = new Participants(cdo.getMembers(), no, ugh, rh);
			p.getHTML(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+(String)no.global.get("language")+"/usergroupselect/participants.htm");
			ugh.close();
			rh.close();
			sb.append("<input type=\"SUBMIT\" value=\""+no.getCode("ca037")+"\" name=\"hide-participants\">\n");
		}else{
			sb.append("<input type=\"SUBMIT\" value=\""+no.getCode("ca036")+"\" name=\"SPO_expand-participants\">\n");
		}
		this.convString(sb.toString());
	}//Ende participants
	
	/**
	 * Builds the whole table body. It resolves participants and resources, rejects empty or
	 * oversized selections with a message row, queries the day's appointments, places every row or
	 * recurring occurrence into userMaps, and finally renders the grids through showTeamCal.
	 */
	private StringBuffer createDayTeamView(){		
		StringBuffer sb = new StringBuffer();
		
		// Reusing the session object keeps the participant selection made in earlier requests;
		// storing a new one makes later requests see it.
		if(no.global.containsKey("calendardataobject")){
			this.cdo = (CalendarDataObject)no.global.get("calendardataobject");
		}else{
			this.cdo = new CalendarDataObject();
			no.global.put("calendardataobject", this.cdo);
		}
		
		CalendarESearch ces = new CalendarESearch();
		HashMap user = new HashMap();
		HashMap ress = new HashMap();
		boolean showCal = true;
		try{
			user = ces.createParticipants(this.cdo, no);
			ress = ces.createResources(this.cdo, no);	
			
			//check for too much Users
			if( (user != null && ress != null) || (user != null ||ress != null) ){
				int anzToShow = 0;
				if(user != null){
					anzToShow += user.size();
				}
				if(ress != null){
					anzToShow += ress.size();
				}
				// For example, 3 users plus 2 resources with maxUser 4 gives 5 > 4, so only the
				// warning row is written and showCal stays false.
				if( anzToShow > maxUser){
					sb.append("<tr>\n <td class=\"team-tomuch\" width=\"100%\" colspan=\"4\">");
					sb.append("<img src=\""+nasObject.imgDir+"icons/icon_achtung.png\" width=\"24\" height=\"24\" align=\"left\" border=\"0\">");
					sb.append(no.getCode("dtv002")+" "+maxUser+" "+no.getCode("dtv003"));
					sb.append("</td>\n </tr>\n");
					showCal = false;
				}
			}else{
				sb.append("<tr> <td class=\"error\" width=\"100%\">"+no.getCode("dtv001")+"</td> </tr>\n");
				showCal = false;
			}			
		}catch(Exception e){
			e.printStackTrace();
		}//ende try-catch		
		
		if(showCal){
			HashMap map = new HashMap();
			map.put("selected-folder", "00000001");
			map.put("search-subfolders", "yes");
			// The search window runs from the shown day to the same date plus one day, both
			// formatted with the DATABASE date pattern.
			map.put("search-begin", cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")));	
			//search-end ?
			CalendarBase cbende = new CalendarBase((String) no.global.get("TimeZone"));
			cbende.setCalendar(cb.getDate() );
			cbende.addValue(Calendar.DAY_OF_MONTH, 1);
			map.put("search-end", cbende.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")));
			try{
				// The grids must exist before any row is placed, because fillMaps and fill24hMaps
				// look them up in userMaps by key and write into them.
				buildUserMaps(user,ress);
				ces.initExternal(cdo, no);
				String sql_where = ces.createSQL(map, false);
				String sql = "";
				boolean free = false;
				
				CalendarSql csql = new CalendarSql();
				NasResultSet nrs = null;
				ResultSet rs = null;
				// When the user has the "mpsfsap" flag, rows come from CalendarSql's
				// member/resource query and are marked FREE_BUSY=true, which makes createLink and
				// fill24hMaps render them as anonymous blocks without titles or links. Otherwise
				// the WHERE clause built by CalendarESearch is used and FREE_BUSY is false.
				if(no.user.containsKey("mpsfsap")){		//ACHTUNG Temp. Version
					free = true;
					csql = new CalendarSql(null, 
						map.get("search-begin").toString(), 
						map.get("search-end").toString(), 
						false);
						
					if(user != null){
						csql.setMembers(user);
					}else{
						csql.setMembers(null);
					}
						
					if(ress != null){
						csql.setResources(ress);
					}else{
						csql.setResources(null);
					}
					
					csql.setSelect("SELECT intfield01, timestampfield01, timestampfield02, field01, field02, field03, field04, field05, field06, field07, field08, user_right, intfield02, intfield04, intfield05 FROM prg_dates ");
					csql.setOrder("ORDER BY timestampfield01 ASC");
					nrs = new NasResultSet(no.con);
					rs = nrs.getResultSet(csql.getMembersOrResourcesSql().toString());
				}else{
					free = false;
					sql = "SELECT intfield01, timestampfield01, timestampfield02, field01, field02, field03, field04, field05, field06, field07, field08, user_right, intfield02, intfield04, intfield05 from prg_dates WHERE "+sql_where;
					nrs = new NasResultSet(no.con);
					rs = nrs.getResultSet(sql);
				}
				
				HashMap sql_result = null;
				
				// Each database row is copied into a fresh map. NULL columns get defaults: "0" for
				// numeric ones (intfield05 gets "-1"), "" for text, and " - " for the title.
				while(rs.next()){		//Schleife für alle Einträge aus der DB
					sql_result = new HashMap();
					sql_result.put("FREE_BUSY", new Boolean(free));
					
					// wasNull refers to the column read last, so each check must directly follow
					// its own getString call.
					String intfield01 = rs.getString(1);
					if(rs.wasNull())	intfield01 = "0";
					int id = new Integer(intfield01).intValue();	//Object ID, eizigartig einem Termin zugeordnet
					sql_result.put("intfield01", new Integer(intfield01));
					String pd1 = rs.getString(2);	//Start
					sql_result.put("pd1", pd1);
					String pd2 = rs.getString(3);	//Ende
					sql_result.put("pd2", pd2);
					String field01 = rs.getString(4);	//Titel
					if(rs.wasNull())	field01 = " - ";
					sql_result.put("field01", field01);
					String field02 = rs.getString(5);	//Ort
					if(rs.wasNull())	field02 = "";
					sql_result.put("field02", field02);
					String field03 = rs.getString(6);	//Kategorie (kleines Icon des Termin)
					if(rs.wasNull())	field03 = "";
					sql_result.put("field03", field03);
					String field04 = rs.getString(7);	//Beschreibung
					if(rs.wasNull())	field04 = "";
					// Line breaks are replaced because the description later ends up inside a
					// single-quoted JavaScript popup argument in createLink.
					field04 = field04.replace('\n', ' ');
					field04 = field04.replace('\r', ' ');
					sql_result.put("field04", field04);
					String field05 = rs.getString(8);	//Typ (gtz / rpm)
					if(rs.wasNull())	field05 = "";
					sql_result.put("field05", field05);
					String field06 = rs.getString(9);	//Serien Typ, parameter der Serie
					if(rs.wasNull())	field06 = "";
					sql_result.put("field06", field06);
					String field07 = rs.getString(10);	//Serien Intervall
					if(rs.wasNull())	field07 = "";
					sql_result.put("field07", field07);
					String field08 = rs.getString(11);	//wochentag, wo der Serientermin stattfindet
					if(rs.wasNull())	field08 = "";
					sql_result.put("field08", field08);
					String user_right = rs.getString(12);//member-liste
					if(rs.wasNull())	user_right = "";
					sql_result.put("user_right", user_right);
					String intfield02 = rs.getString(13);//index; 0 = bei der normalen sql-ansicht
					if(rs.wasNull())	intfield02 = "0";
					int index = new Integer(intfield02).intValue();
					sql_result.put("intfield02", new Integer(intfield02));
					String intfield04 = rs.getString(14);//Art des Termin first/current/delete
					if(rs.wasNull())	intfield04 = "0";
					int if4 = new Integer(intfield04).intValue();
					sql_result.put("intfield04", new Integer(intfield04));
					String intfield05 = rs.getString(15);//status (inactiv, deleted, Priä4, ...)
					if(rs.wasNull())	intfield05 = "-1";
					int if5 = new Integer(intfield05).intValue();
					sql_result.put("intfield05", new Integer(intfield05));

					// "-1" marks a single appointment; a recurring occurrence sets its own
					// position before placement and is reset to "-1" afterwards.
					sql_result.put("pos", "-1");		// Position in der Liste (f?r CalendarDetails)

					//pr?fen, ob serie, anpassen ...
					if(if5 == 0){
						CalendarBase start = new CalendarBase();
						try{
							start.setLangCode(no.getLanguage() );
							start.setCalendar(cb.getFormatedValue(GlobalConfig.getDatePattern(cb.lc)));
							start.addValue(Calendar.DAY_OF_MONTH, -3);
						}catch(Exception e){
							 e.printStackTrace();
						}
						CalendarBase end = new CalendarBase();
						try{
							end.setLangCode(no.getLanguage() );
							end.setCalendar(cb.getFormatedValue(GlobalConfig.getDatePattern(cb.lc)));
							end.addValue(Calendar.DAY_OF_MONTH, 1);
						}catch(Exception e){
							 e.printStackTrace();
						}
						HashMap results = CalendarRecurringCollection.
							getCalculatedRecurringDay(no, pd1, pd2, "field06", 
							field06, "field07", field07, field08, cb, 
							start, end , if4);
						
						Iterator it = results.keySet().iterator();
						while(it.hasNext()){
							// The same sql_result map is overwritten for each occurrence; this
							// works because toPlaceInMap turns the values into HTML strings
							// immediately, during the call.
							pd1 = it.next().toString();//string-date-Format
							HashMap h = (HashMap)results.get(pd1);
							pd2 = (String)h.get(pd1); //Format-string
							sql_result.put("pd1", pd1);
							sql_result.put("pd2", pd2);
							sql_result.put("pos", (String)h.get("pos") );//int
							toPlaceInMap(sql_result, user, ress);
							sql_result.put("pos", "-1");
						}
					}else{					
						toPlaceInMap(sql_result, user, ress);
						sql_result.put("pos", "-1");
					}
				}
				// The last row's map is passed on, and it is null when the query returned no rows;
				// showTeamCal builds its output from userMaps alone.
				rs.close();				
				if(user != null && ress != null){
					sb.append(showTeamCal(user, ress, sql_result));
				}else if(user != null){
					sb.append(showTeamCal(user, null, sql_result));
				}else if(ress != null){
					sb.append(showTeamCal(null, ress, sql_result));
				}				
				
			}catch(Exception e1){				
				e1.printStackTrace();			
			}
		}//Ende if(showCal)
		return sb;
	}//Ende createDayTeamView
	
	/**
	 * Converts the start and end from the DATABASE date-time pattern into the session time zone
	 * and splits each into date, hour and minute. It then picks the placement: field05 "gtz" goes
	 * to the whole-day row; otherwise times are clipped to the shown day. For example, an
	 * appointment from the previous day at 22:00 to 09:15 on the shown day becomes
	 * fillMaps("0","01","09","15"). If the conversion throws, the date keys stay missing, neither
	 * date matches, and the last branch fills 0:01 to 23:59.
	 */
	private void toPlaceInMap(HashMap sql_result, HashMap user, HashMap ress){
		Hashtable vorSortiert = new Hashtable();
		try{
				CalendarBase cbq = new CalendarBase();
				cbq.setCalendar(sql_result.get("pd1").toString(), GlobalConfig.getDateTimePattern("DATABASE"));
				cbq.setTimeZone(((String)no.global.get("TimeZone")));
				vorSortiert.put("start", cbq.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE")) );
				vorSortiert.put("startYMD", cbq.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")) );
				vorSortiert.put("startSTD", cbq.getFormatedValue("HH") );
				vorSortiert.put("startM", cbq.getFormatedValue("mm") );
				
				cbq.setCalendar(sql_result.get("pd2").toString(), GlobalConfig.getDateTimePattern("DATABASE"));
				cbq.setTimeZone(((String)no.global.get("TimeZone")));
				vorSortiert.put("ende", cbq.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE")) );
				vorSortiert.put("endeYMD", cbq.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")) );
				vorSortiert.put("endeSTD", cbq.getFormatedValue("HH") );
				vorSortiert.put("endeM", cbq.getFormatedValue("mm") );
				
				sql_result.put("start", vorSortiert.get("start").toString() );
				sql_result.put("ende",  vorSortiert.get("ende").toString() );
				
			}catch(Exception cbE){				
				cbE.printStackTrace();			
		}		
		if( sql_result.get("field05").toString().equals("gtz") ){
				fill24hMaps(getResources(sql_result.get("intfield01").toString()), getMembers(sql_result.get("intfield01").toString()), sql_result, user, ress);
		}else if( cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("startYMD")) && 
			cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("endeYMD"))){
				fillMaps(vorSortiert.get("startSTD").toString(), 
				vorSortiert.get("startM").toString(), 
				vorSortiert.get("endeSTD").toString(), 
				vorSortiert.get("endeM").toString(), 
				sql_result, 
				getResources(sql_result.get("intfield01").toString()), 
				getMembers(sql_result.get("intfield01").toString()), user, ress);
		}else if(!cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("startYMD")) && 
			cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("endeYMD"))){
				fillMaps("0", 
				"01",
				vorSortiert.get("endeSTD").toString(),
				vorSortiert.get("endeM").toString(), 
				sql_result, 
				getResources(sql_result.get("intfield01").toString()), 
				getMembers(sql_result.get("intfield01").toString()), user, ress);
		}else if(cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("startYMD")) && 
			!cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("endeYMD"))){
				fillMaps(vorSortiert.get("startSTD").toString(),
				vorSortiert.get("startM").toString(),
				"23", //ende-std
				"59", //endeM
				sql_result, 
				getResources(sql_result.get("intfield01").toString()), 
				getMembers(sql_result.get("intfield01").toString()), user, ress);
		}else if (!cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("startYMD")) 
			&& !cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")).equals(vorSortiert.get("endeYMD")) ){
				fillMaps(
				"0", 	//start-std
				"01", 	//start-m
				"23", 	//ende-std
				"59", 	//endeM
				sql_result, 
				getResources(sql_result.get("intfield01").toString()), 
				getMembers(sql_result.get("intfield01").toString()), user, ress);
		} 
	}

	/**
	 * Allocates one grid per shown column, maxTermin sub-columns by howManyRowsToShow rows, with
	 * every cell set to "." meaning free. Whole-day entries start as "&nbsp;", which fill24hMaps
	 * uses to detect the first entry. The overflow row is reset to empty. Because of the "U:" and
	 * "R:" prefixes, the same id in both maps stays distinct.
	 */
	private void buildUserMaps(HashMap user, HashMap ress){
		int rows = 0;
		rows = howManyRowsToShow();
		Iterator it = null;
		if(user != null){
			it = user.keySet().iterator();		
			while(it.hasNext()){		
				String[][] map = new String[maxTermin][rows];
				for(int i_cols = 0; i_cols < maxTermin; i_cols++){
					for(int i_rows = 0; i_rows < rows; i_rows++){
						map[i_cols][i_rows] = ".";
					}
				}
				String u = "U:"+it.next();
				userMaps.put(u, map);
				userMaps.put("24"+u, "&nbsp;");
			}
		}
		if(ress != null){
			it = ress.keySet().iterator();
			while(it.hasNext()){
				String[][] map = new String[maxTermin][rows];
				for(int i_cols = 0; i_cols < maxTermin; i_cols++){
					for(int i_rows = 0; i_rows < rows; i_rows++){
						map[i_cols][i_rows] = ".";
					}
				}
				String r = "R:"+it.next();
				userMaps.put(r, map);
				userMaps.put("24"+r, "&nbsp;");
			}
		}
		userMaps.put("LIST_TO_MUCH", "");
	}//Ende buildUserMaps
	
	private int howManyRowsToShow(){
		int rows = 0;
		// Adds one row so that the end hour itself gets a slot; for example, 7 to 17 at 30 minutes
		// gives 21 rows.
		rows = ( (endShowTime - startShowTime) * (60 / interval) ) + 1; 
		return rows;
	}//Ende howManyRowsToShow
	
	/**
	 * Adds a whole-day appointment to the "24" cell of every shown column whose key appears in the
	 * appointment's resource or member list read from the database.
	 */
	private void fill24hMaps(Vector resources, Vector members, HashMap sql_result, HashMap user, HashMap ress){
		try{					
				StringBuffer sb = new StringBuffer();	
				int anzMapsShow = 0;
				Vector mapsToFill = new Vector();
				
				if(ress != null){
					anzMapsShow += ress.size();
					Iterator it_ress = ress.keySet().iterator();
					String nameTemp = "";
					while(it_ress.hasNext() ){
						nameTemp = it_ress.next().toString();	//name im format -> 1345243_fg
						if(resources.contains(nameTemp)){
							mapsToFill.add("R:"+nameTemp);
						}
					}
				}
				if(user != null){
					anzMapsShow += user.size();
					Iterator it_user = user.keySet().iterator();
					String nameTemp = "";
					while(it_user.hasNext() ){
						nameTemp = it_user.next().toString();
						if(members.contains(nameTemp)){		//hat der Termin einen Teilnehmer ?
							mapsToFill.add("U:"+nameTemp);
						}
					}//Ende while
				}//Ende if(user...
				
				// The holiday entry for the shown day comes first; eventStart records where the
				// appointment HTML begins.
				CalendarHoliday ch = new CalendarHoliday(no, cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")), no.getLanguage().toUpperCase());
				sb.append(ch.getDayEntry(no.getUser()));
				int eventStart = sb.length();
								
				// Free/busy rows show only the 24h icon, with no title and no link to the details
				// page.
				if( !(Boolean)sql_result.get("FREE_BUSY") ){
					sb.append("<a href=\""+netprocess+
					      "?NAS_ID="+nas_id+
					      "&SPO_recpos="+sql_result.get("pos").toString()+
					      "&sessionID="+nas_id+
					      "&SITE=calendar/calendar_detail"+
					      "&vkn="+sql_result.get("intfield01").toString()+
					      "&SPO_backurl=calendar/team\">");
					sb.append("<img src=\""+nasObject.imgDir+"icons/icon_calendar_24h.png\" border=\"0\">");
					sb.append(TagConvert.removeSpecialTags(sql_result.get("field01").toString()));
					sb.append("</a>\n");					
				}else{
					sb.append("<img src=\""+nasObject.imgDir+"icons/icon_calendar_24h.png\" border=\"0\">");
				}			
				
				for(int i = 0; i < mapsToFill.size(); i++){
					Object prev = userMaps.get("24"+mapsToFill.get(i));
					// The first event for a column stores the holiday text plus the event, while
					// later events append only the part after eventStart, so the holiday text
					// appears once per cell.
					userMaps.put("24"+mapsToFill.get(i), "&nbsp;".equals(prev) ? sb.toString() : prev + sb.substring(eventStart));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}//Ende fill24hMaps
	
	/**
	 * Converts a clipped time range into slot rows and, for each matching column, claims the first
	 * sub-column whose slots in that range are all ".". The first row of the block gets the
	 * createLink cell with rowspan equal to the block length, and the remaining rows get an HTML
	 * comment so that showTeamCal emits no extra cell for them. When every sub-column overlaps,
	 * appendTooManyRow sets the overflow notice.
	 */
	private void fillMaps(String startSTD, String startM, String endSTD, String endM, HashMap sql_result, Vector resources, Vector members, HashMap user, HashMap ress){
		try{		
				int i_startSTD = Integer.parseInt(startSTD);
				int i_startM = Integer.parseInt(startM);
				int i_endSTD = Integer.parseInt(endSTD);
				int i_endM = Integer.parseInt(endM);
				
				int anzMapsShow = 0;
				Vector mapsToFill = new Vector();
				
				if(ress != null){
					anzMapsShow += ress.size();
					Iterator it_ress = ress.keySet().iterator();
					String nameTemp = "";
					while(it_ress.hasNext() ){
						nameTemp = it_ress.next().toString();	//name im format -> 1345243_fg
						if(resources.contains(nameTemp)){
							mapsToFill.add("R:"+nameTemp);
						}
					}
				}
				
				if(user != null){
					anzMapsShow += user.size();
					Iterator it_user = user.keySet().iterator();
					String nameTemp = "";
					while(it_user.hasNext() ){
						nameTemp = it_user.next().toString();
						if(members.contains(nameTemp)){		//hat der Termin einen Teilnehmer ?
							mapsToFill.add("U:"+nameTemp);
						}
					}//Ende while
				}
				
				for(int aktMapToFill = 0; aktMapToFill < mapsToFill.size(); aktMapToFill++){
					String[][] map = (String[][])userMaps.get(mapsToFill.get(aktMapToFill));
					int startFeld = -1;
					int endFeld = -1;
					// Starts before the visible range snap to row 0, and ends at or after
					// endShowTime snap to the last row. For example, at 30-minute slots, 9:15 to
					// 10:00 gives startFeld (9-7)*2+0 = 4 and endFeld 5, covering the 9:00 and
					// 9:30 rows.
					if(i_startSTD >= startShowTime){
						startFeld = calcPos(i_startSTD, i_startM, startShowTime, true);
					}else{//Termin startet fr?her
						startFeld = 0;
					}
					if(i_endSTD < endShowTime ){
						endFeld = calcPos(i_endSTD, i_endM, startShowTime, false);
						// A zero-length appointment would otherwise end one row before its start,
						// so it is given the single row where it starts.
						if(i_startSTD == i_endSTD && i_startM == i_endM ){
							endFeld = startFeld;
						}
					}else{
						endFeld = howManyRowsToShow()-1;
					}
					
					// jetzt globale Schleife um Spalte festzulegen
					//01 ob alles frei -> Spalte ist dann in ganzem Block gleich
					//02 wenn nicht freie Spalte suchen :-)
					boolean toInsert = true;
					int toInsertCol = 0;
					Vector jobsToDO = new Vector();
					
					for(int aktCol = 0; aktCol < maxTermin; aktCol++){
						// When the range is empty, for example 5:00 to 6:00 giving startFeld 0 and
						// endFeld -3, the scan accepts sub-column 0 without checking any cell and
						// the insert loop writes nothing.
						for(int aktRow = startFeld; aktRow <= endFeld; aktRow++){
							toInsert = true;
							if(map[aktCol][aktRow] != ".")	{
								toInsert = false;
								break;
							}
						}
						if(toInsert){
							toInsertCol = aktCol;
							break;
						}
					}
					
					if(toInsert){
						int dauer = (endFeld-startFeld) + 1;
						for(int aktRow = startFeld; aktRow <= endFeld; aktRow++){
							// dauer counts down per row, so only the first row of the block still
							// equals the full length and receives the visible cell.
							if(dauer == ((endFeld-startFeld) + 1) ){
								map[toInsertCol][aktRow] = createLink(sql_result, aktRow, toInsertCol, dauer, anzMapsShow);
							}else{
								map[toInsertCol][aktRow] = "<!-- <td>&nbsp;</td> -->";
							}
							dauer--;
						}
						userMaps.put(mapsToFill.get(aktMapToFill), map);
						map = null;
					}else{	//Termin kann nicht angezeigt werden
						appendTooManyRow(user, ress);
					}
				}
		}catch(Exception e){
			e.printStackTrace();				
		}
	}//Ende fillMaps
	
	/**
	 * Stores a single error row linking to the list view; repeated overflows overwrite it with
	 * identical text. The colspan covers all sub-columns plus the time column; for example, 3
	 * columns give 5*3+1 = 16.
	 */
	private void appendTooManyRow(HashMap user, HashMap ress){	
		StringBuffer sb = new StringBuffer();
		int aktAnzToShow = 0;
		if(ress != null){
			aktAnzToShow += ress.size();
		}
		if(user != null){
			aktAnzToShow += user.size();
		}
		sb.append("<tr>");
		sb.append("<td class=\"error\" width=\"100%\" colspan=\""+
			(maxTermin*aktAnzToShow+1)+
			"\">\n");
		sb.append("&nbsp;<a href=\"javascript:document.cal.SITE.value='calendar/calendar_list';document.cal.submit();\">&nbsp;"+
			no.getCode("ca015")+"&nbsp;"+
			"<img src=\""+nasObject.imgDir+"icons/icon_mini_plus.png\" border=\"0\" align=\"absmiddle\">"+
			"</a>&nbsp;&nbsp;</td>");

		sb.append("</tr>\n");
		userMaps.put("LIST_TO_MUCH", sb.toString());
	}//Ende appendTooManyRow
	
	
	/**
	 * Slot index = (hour - startToShow) * (60/interval) + minute/interval, using integer division.
	 * An end time lying exactly on a slot boundary steps back one, so that the slot ending there
	 * is the last one covered. For example, at 30 minutes an end of 10:00 gives 6-1 = 5, while an
	 * end of 10:10 gives 6 and so includes the 10:00 slot.
	 */
	private int calcPos(int timeH, int timeM, int startToShow, boolean start){
		int pos = 0;
		float f_start = timeM / this.interval;
		Float ff_start = new Float(f_start);
		int i_start = ff_start.intValue();
		
		int i_start_probe = i_start * interval;
		Float ff_start_probe = new Float((float)i_start_probe);
		
		if(!start && i_start_probe == timeM){
			i_start--;
		}
		
		pos = ( (timeH - startToShow) * (60 / interval) ) + i_start;
		return pos;
	}//Ende calcPos

		
	/**
	 * Returns the non-null resource names for an appointment id with special tags removed. The
	 * fill methods match them against resource keys, and createLink appends the Vector itself,
	 * which prints in the bracketed "[a, b]" form.
	 */
	private Vector getResources(String intfield01){
		String r = "";
		Vector retValue = new Vector();		
		try{	
			NasResultSet nrsr = new NasResultSet(no.con);
			ResultSet rsr = nrsr.getResultSet(				//Ressourcen bekommen
				"select user_right from prg_date_resources "+
				"WHERE object_id = "+intfield01+" "+
				"AND user_right IS NOT NULL ");	
			
			 while(rsr.next()){
				r = rsr.getString(1);
				r = TagConvert.removeSpecialTags(r);
				retValue.add(r);
			}
			rsr.close();
		}catch(Exception e){						
			e.printStackTrace();
		}
		return retValue;
	}//Ende getResources
		
	/**
	 * Builds the member line for the popup: "<HR>" followed by up to five names joined with
	 * ",&nbsp;" and with commas inside names replaced by spaces. " ..." is appended only when a
	 * sixth row exists. When read access is false and strict_read_access is "true", it returns an
	 * empty string. A missing parameter throws a NullPointerException, which is printed, and the
	 * query still runs.
	 */
	private String getMembers(String intfield01, String u, boolean hasread){
		StringBuffer sb = new StringBuffer();
		String m = "";
		
		try{
			if(! hasread && GlobalConfig.getParameter("strict_read_access").equals("true") ){
				return "";
			}
		}catch(NullPointerException npe){
			npe.printStackTrace();
		}
		
		try{	
			NasResultSet nrsm = new NasResultSet(no.con);
			ResultSet rsm = nrsm.getResultSet("select member_name "+		
					"FROM prg_dates_members "+
					"WHERE object_id = '"+intfield01+"'");	
			int counter = 0;
			while(rsm.next()){
				m = rsm.getString(1);
				m = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(m));
				if(rsm.wasNull())	continue;
					if(counter == 0)sb.append("<HR>");	
					if(counter > 4){
						sb.append(" ...");
						break;
					}
					if(counter > 0)sb.append(",&nbsp;");
						sb.append(m.replace(',', ' ') );
						counter++;
			}
			rsm.close();
		}catch(Exception e){						
			e.printStackTrace();
		}
		return sb.toString();
	}//Ende getMembers
	
	/**
	 * Returns the member uids of an appointment; the fill methods compare these against the
	 * user-map keys to decide which columns the appointment belongs in.
	 */
	private Vector getMembers(String intfield01){
		String m = "";
		Vector retValue = new Vector();		
		try{	
			NasResultSet nrsm = new NasResultSet(no.con);
			ResultSet rsm = nrsm.getResultSet("SELECT member_uid FROM prg_dates_members "+
					"WHERE object_id = '"+intfield01+"'");
			while(rsm.next()){
				m = rsm.getString(1);
				m = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(m));
				retValue.add(m);
			}
			rsm.close();
		}catch(Exception e){						
			e.printStackTrace();
		}
		return retValue;
	}//Ende getMembers ALTERNATIV
	
	/**
	 * Element 0 is the header cell, and element i+1 labels slot row i, so the list holds rows+1
	 * cells. Each label links to the new-appointment form prefilled with that slot's start and end
	 * time on the shown day. Full hours are labelled "H:00" and other slots ":MM"; for example,
	 * 7:00, :30, 8:00 at 30 minutes.
	 */
	private Vector createTimeLine(){
		Vector timeLine = new Vector();
		timeLine.add("<td width=\"50\" align=\"right\" class=\"td-dv-times-top\" nowrap>"+no.getCode("ca003")+"</td>");
			int std = startShowTime;
			int min = 0;
			for(int i = 0; i < (howManyRowsToShow() ); i++){
				String time = "";
				int tempMin= min;
				int tempStd = std;
				String date_time_start = "";
				if(tempMin == 0){
					date_time_start = tempStd+":"+tempMin+"0";
				}else{
					date_time_start = tempStd+":"+tempMin;
				}
				tempMin += interval;
				String date_time_end = "";
				// Reaching 60 minutes rolls the end time over to the next full hour, so the last
				// slot of 7:30 ends at 8:00.
				if(tempMin >= 60){
					tempMin = 0;
					tempStd++;
				}
				if(tempMin == 0){
					date_time_end = tempStd+":"+tempMin+"0";
				}else{
					date_time_end = tempStd+":"+tempMin;
				}
			String href = "href=\""+
				netprocess+"?"+
				"sessionID="+nas_id+"&"+
				"NAS_ID="+nas_id+"&"+
				"SITE=calendar/cal_edit_new&"+
				"ac=n&"+
				"d="+cb.getFormatedValue("dd.MM.yyyy")+"&"+					
				"date_start_time="+date_time_start+"&"+
				"date_end_time="+date_time_end+"&"+					
				"date_start="+cb.getUserPrefredDateFormat()+"&"+
				"date_end="+cb.getUserPrefredDateFormat()+"&"+
				"SPO_backurl=calendar/team"+
				"\"";
				if(min == 0){
					time = std+":"+min+"0";
				}
				else{
					time = ":"+min;
				}
				timeLine.add("<td width=\"50\" align=\"right\" class=\"td-dv-times-top\"><a "+href+" target=\"inMain\">"+time+"</a></td>");
				min += interval;
				if(min >= 60){
					min = 0;
					std++;
				}
			}	
			return timeLine;
	}//Ende createTimeLine
	
	/**
	 * Writes the header rows and then one table row per slot. Resource columns come before user
	 * columns, each group sorted by display name. Every column emits maxTermin cells per row: "."
	 * becomes an empty styled cell, a placeholder comment renders nothing visible, and a
	 * createLink cell covers the following rows through its rowspan.
	 */
	private String showTeamCal(HashMap user, HashMap ress, HashMap sql_result){

	StringBuffer sb = new StringBuffer();
	Vector sortRess = new Vector();
	Vector sortUser = new Vector();
	int aktAnzToShow = 0;
	if(ress != null){
		aktAnzToShow += ress.size();
		sortRess = sortHash(ress);
	}
	if(user != null){
		aktAnzToShow += user.size();
		sortUser = sortHash(user);
	}
	
	// The group header row appears only when both resources and users are shown; percentages use
	// integer division, so 1 resource out of 3 columns gets 100/3*1 = 33%.
	if(user != null && ress != null){
		sb.append("<tr>\n");
			sb.append("<td class=\"team-groups\" width=\"50\"><img src=\""+nasObject.imgDir+"dummy.png\" border=\"0\" height=\"1\" width=\"50\"></td>\n");
			// The literal colspan of 5 per column matches maxTermin's 5 sub-cells, so changing
			// maxTermin requires changing these literals as well.
			sb.append("<td width=\""+100/aktAnzToShow*ress.size()+"%\" colspan=\""+5*ress.size()+"\" class=\"team-groups\">&nbsp;"+no.getCode("dtv004")+"</td>\n");
			sb.append("<td width=\""+100/aktAnzToShow*user.size()+"%\" colspan=\""+5*user.size()+"\" class=\"team-groups\">&nbsp;"+no.getCode("dtv005")+"</td>\n");
		sb.append("</tr>\n");
	}
	
	sb.append("<tr>\n");
	// Shows the number of columns against the limit, for example "3/4".
	sb.append("<td class=\"team-point-head\" nowrap>&nbsp;&nbsp;"+aktAnzToShow+"/"+maxUser+"</td>\n");
	if(ress != null){
		for(int i = 0; i < sortRess.size(); i++){
			sb.append("<td width=\""+100/aktAnzToShow+"%\" colspan=\"5\" class=\"team-point-head\" nowrap>&nbsp;"+ress.get(sortRess.get(i))+"&nbsp;</td>\n");
		}
	}
	if(user != null){
		for(int i = 0; i < sortUser.size(); i++){
			sb.append("<td width=\""+100/aktAnzToShow+"%\" colspan=\"5\" class=\"team-point-head\" nowrap>&nbsp;"+user.get(sortUser.get(i))+"&nbsp;</td>\n");
		}
	}
	sb.append("</tr>\n");	
	// The overflow notice, if any, sits above the grid; otherwise an empty string is appended.
	sb.append(userMaps.get("LIST_TO_MUCH") );
	
			
			int std = startShowTime;
			int min = 0;
			Vector timeLine = createTimeLine();
				sb.append("<tr>");
				sb.append(timeLine.get(0));
				if(ress != null){
					for(int aktRessPos = 0; aktRessPos < sortRess.size(); aktRessPos++){
						sb.append("<td class=\"td-dv-date-team\" colspan=\"5\">");
						sb.append(userMaps.get("24R:"+sortRess.get(aktRessPos)) );
						sb.append("</td>");
					}
				}
				if(user != null){				
					for(int aktUserPos = 0; aktUserPos < sortUser.size(); aktUserPos++){
						sb.append("<td class=\"td-dv-date-team\" colspan=\"5\">");
						sb.append(userMaps.get("24U:"+sortUser.get(aktUserPos)));
						sb.append("</td>");
					}
				}
				sb.append("</tr>\n");
			for(int i = 0; i < howManyRowsToShow(); i++){
				sb.append("<tr> "+timeLine.get(i+1));
				if(ress != null){
					for(int aktRessPos = 0; aktRessPos < sortRess.size(); aktRessPos++){						
						String[][] map = (String[][])userMaps.get("R:"+sortRess.get(aktRessPos));
						for(int j = 0; j < maxTermin; j++){
							if(map[j][i].equals(".")){// <--- Pr?fung !
								if(j == maxTermin-1){ 	// letzte Spalte
									// min tracks the current row's minute: 0 marks a row that
									// starts a full hour and selects the CSS class without the
									// "_2" suffix. The last sub-column uses the "-team" classes,
									// which visually separate one person from the next.
									if(min == 0){
										sb.append(" <td class=\"td-dv-date-team\">&nbsp;</td>");
									}else{
										sb.append(" <td class=\"td-dv-date-team_2\">&nbsp;</td>");
									}
								}else{//ist nicht letzte Spalte
									if(min == 0){
										sb.append(" <td class=\"td-dv-date\">&nbsp;</td>");
									}else{
										sb.append(" <td class=\"td-dv-date_2\">&nbsp;</td>");
									}
								}
							}else{
								sb.append(map[j][i]);
							}					
						}
					}
				}
				if(user != null){
					for(int aktUserPos = 0; aktUserPos < sortUser.size(); aktUserPos++){
						String[][] map = (String[][])userMaps.get("U:"+sortUser.get(aktUserPos));
						for(int j = 0; j < maxTermin; j++){
							if(map[j][i].equals(".")){// <--- Pr?fung !	
								if(j == maxTermin-1){ 	// letzte Spalte
									if(min == 0){
										sb.append(" <td class=\"td-dv-date-team\">&nbsp;</td>");
									}else{
										sb.append(" <td class=\"td-dv-date-team_2\">&nbsp;</td>");
									}
								}else{//ist nicht letzte Spalte
									if(min == 0){
										sb.append(" <td class=\"td-dv-date\">&nbsp;</td>");
									}else{
										sb.append(" <td class=\"td-dv-date_2\">&nbsp;</td>");
									}
								}
							}else{
								sb.append(map[j][i]);
							}
						}
					}
				}
				sb.append(" </tr>\n");
				min += interval;
				if(min >= 60){
					min = 0;
					std++;
				}		
			}
			return sb.toString();
	
	}//Ende showTeamCal
	
	/**
	 * Returns the keys ordered by their values. It builds "value\tkey" strings, sorts them as
	 * plain strings and maps each one back to its key, so equal display names stay distinct and
	 * are ordered by key. For example, {k1:"Room B", k2:"Room A"} gives [k2, k1]. Exceptions are
	 * printed, and whatever was collected up to that point is returned.
	 */
	private Vector sortHash(HashMap toSort){
		Vector backHash = new Vector();
		int posHash = 0;
		try{
			Iterator tempHash = toSort.keySet().iterator();
			Hashtable valueKey = new Hashtable();
			String[] values = new String[toSort.size()];
			while(tempHash.hasNext()){
				String nameTemp = tempHash.next().toString();
				values[posHash] = toSort.get(nameTemp).toString()+"\t"+nameTemp;
				valueKey.put(values[posHash],nameTemp);
				posHash++;
			}
			List lHASH = new ArrayList(Arrays.asList(values));
			Collections.sort(lHASH);
			Collection c = (Collection)lHASH;
			Vector tempV = new Vector(c);
			for(int i = 0; i < tempV.size(); i++){				
				backHash.add(i,valueKey.get((String)tempV.get(i)));
			}
		}catch(Exception e){
			e.printStackTrace();		
		}
		return backHash;
	}//Ende sortHash
	
	/**
	 * Builds the cell that starts an appointment block, spanning dauer rows. Free/busy rows become
	 * an empty red cell. Otherwise the cell holds a link to the details page carrying the object
	 * id and the recurrence position, plus a hover popup containing the times in the user's
	 * format, the description, the members and the resources, followed by the category icon, a
	 * series icon, the title and the location.
	 */
	private String createLink(HashMap sql_result, int aktRow, int aktCol, int dauer, int anzMapsShow){		
		StringBuffer link = new StringBuffer();
		String image_1 = "<img src=\""+nasObject.imgDir+"/"+sql_result.get("field03")+".png"+
			"\" height=\"8\" width=\"10\" align=\"top\" vspace=\"2\" border=\"0\">";
		String image_2 = "<img src=\""+nasObject.imgDir+"/icons/serie_icon.png\" align=\"top\" border=\"0\">";
		int width = (100/(maxTermin*anzMapsShow));
		if( (maxTermin*anzMapsShow*width) < 100){
			width++;
		}
		width = (100/anzMapsShow)-width;
		if( !(Boolean)sql_result.get("FREE_BUSY") ){			
				link.append("<td class=\"ca-term-main\" rowspan=\""+dauer+"\">");
				link.append("<a href=\""+
						netprocess);

					link.append("?NAS_ID="+nas_id);
					link.append("&sessionID="+nas_id);		
					link.append("&SITE=calendar/calendar_detail&d="+cb.getFormatedValue("dd.MM.yyyy" ));
					link.append("&vkn="+sql_result.get("intfield01"));
					link.append("&SPO_recpos="+sql_result.get("pos"));
					link.append("&SPO_backurl=calendar/team");
					link.append("\" onMouseOver=\"popup('");
					try{
						CalendarBase cbq = new CalendarBase();
						cbq.setCalendar(sql_result.get("start").toString(), GlobalConfig.getDateTimePattern("DATABASE"));
						link.append(cbq.getUserPrefredDateTimeFormat() );
						cbq.setCalendar(sql_result.get("ende").toString(), GlobalConfig.getDateTimePattern("DATABASE"));
						link.append(" - "+cbq.getUserPrefredDateTimeFormat() );					
					}catch(Exception e){				
						e.printStackTrace();				
					}
					link.append("<BR>"+
						TagConvert.removeSpecialTags(TagConvert.
						removeSpecialTags(sql_result.get("field04").toString())) +"<BR>");
	
					link.append(getMembers(sql_result.get("intfield01").toString(), sql_result.get("field05").toString(), true ) );
							
					link.append("<BR>");
					//---- addRessTag	
					link.append(getResources(sql_result.get("intfield01").toString()) );			
					link.append("');\" onMouseOut=\"popout();\">&nbsp;");			
					
					link.append(image_1);//icon Art
					// intfield02 other than "0" marks an occurrence taken from a series, which
					// adds the series icon.
					if(! sql_result.get("intfield02").toString().equals("0")){
						link.append(image_2);
					}
					link.append("&nbsp;");
					link.append(TagConvert.removeSpecialTags(sql_result.get("field01").toString())+"&nbsp;");
					// The location is shown in parentheses only when it is not empty.
					if(! sql_result.get("field02").toString().equals("") ){
						link.append("("+TagConvert.removeSpecialTags(sql_result.get("field02").toString())+")&nbsp;");
					}
				link.append("</a>"+
				"</td>");							
			}else{//Free/Busy-Ansicht
				link.append("<td class=\"termin-check-red\" rowspan=\""+dauer+"\">&nbsp;</td>");							
			}
		return link.toString();
	}//Ende createLink
	
	/**
	 * Methode, die einen String in den socket schreibt
	 * @param s -> der String, der in den socket geschrieben wird
	 */
	private void convString(String s){
			// Each call encodes the text as UTF-8 and flushes, so fragments go out in call order.
			// An IOException is printed and not rethrown, so callers never learn that a write
			// failed.
			try{
				no.out.write(s.getBytes("UTF-8"));
				no.out.flush();
			}catch( IOException ioe){
				ioe.printStackTrace();
		}
	}//Ende convString
	
}//Ende Klasse DayTeamView.java
