package com.calralia.groupware;

import com.calralia.tools.conf.GlobalConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Constructs the SQL Statement depending on the tasks type
 * (all open taks, global tasks, project tasks) and the tasks
 * view type (all tasks, active tasks, ...).
 * 
 */
public class TasksSQL {
	/**
	 * View types: Show all, active, global, ...
	 */
	public static int ALL_TASKS				= 1;
	public static int GLOBAL_TASKS			= 2;
	public static int PROJECT_TASKS			= 3;
	
	public static int tasksType			= ALL_TASKS;

	/**
	 * View types: Show all, active, ...
	 */
	public static int ACTIVE_TASKS				= 2;
	public static int	NEXT_7_DAYS_TASKS		= 3;
	public static int	PAST_DUE_TASKS			= 4;
	public static int	AFTER_CATEGORIES_TASKS	= 5;
	public static int	DELEGATED_TASKS			= 6;
	public static int	AFTER_PERSONS_TASKS		= 7;
	public static int	FINISHED_TASKS			= 8;
	
	public static int tasksViewType		= ALL_TASKS;

	/**
	 * tasks type and tasks view type of this instance
	 */
	private int selectedTasksType		= ALL_TASKS;
	private int selectedTasksViewType	= ALL_TASKS;

	/**
	 * the folder to search
	 */
	private String folder = null;

	/**
	 * the user to search tasks for
	 */
	private String nas_user;

	/**
	 * members in the groups management
	 */
	private String memberInGroups;

	// local vars
	private HashMap participants;
	private String since;

	/**
	 * sql members table; its member_uid is the participant id (the mail address), whose part
	 * before the @ is the login compared with nas_user
	 */
	private String sqlMemberTable = "prg_tasks_members";

	/**
	 * local vars
	 */
	private String sqlSelect;
	private String sqlWhere;
	private String sqlOrder;

	public TasksSQL(){
		super();
	}
	
	public void setFolder(String folder){
		this.folder = folder;
	}
	
	public void setTasksType(int tasksType){
		this.selectedTasksType = tasksType;
	}
	
	public void setTasksViewType(int tasksViewType){
		this.selectedTasksViewType = tasksViewType;
	}

	/**
	 * sets the nas_user temp object
	 */
	public void setUser(String nas_user){
		this.nas_user = nas_user;
	}

	public void setSQLSelect(String sqlSelect){
		this.sqlSelect = sqlSelect;
	}

	public void setSQLWhere(String sqlWhere){
		this.sqlWhere = sqlWhere;
	}

	public void setSQLOrder(String sqlOrder){
		this.sqlOrder = sqlOrder;
	}

	/**
	 * sets an alternate sql members table
	 */
	public void setSQLMemberTable(String sqlMemberTable){
		this.sqlMemberTable = sqlMemberTable;
	}

	/**
	 * sets members in groups
	 */
	public void setMemberInGroups(String memberInGroups){
		this.memberInGroups = memberInGroups;
	}

	/**
	 * sets a list of participants which must participate in these tasks
	 */
	public void setParticipants(HashMap participants){
		this.participants = participants;
		if(participants != null){
			if(participants.size() == 0){
				this.participants = null;
			}
		}
	}
	
	/**
	 * retrieves the standard SELECT
	 */
	public String getStandardSQL(){
		return new StringBuffer().append(sqlSelect).append(sqlWhere).append(sqlOrder).toString();
	}
	
	/**
	 * Retrieves every private folder task
	 * considering tasks view type
	 * directly from the user but not
	 * from the public folders.
	 */
	public StringBuffer getPrivateFolderTasks(){
		StringBuffer sb = new StringBuffer();
		if(sqlSelect != null){
			sb.append(sqlSelect);
			sb.append(" ");
		}
		sb.append("WHERE");
		getTasksType(sb);
		getTasksViewType(sb);
		
		if(since != null){
			sb.append(new StringBuffer().append(" (creating_date >= '").append(since).append("' OR changing_date >= '").append(since).append("') AND").toString());
		}

		sb.append(new StringBuffer().append(" (fid = -1 AND (((created_from LIKE '")
			.append(nas_user)
			.append("' OR user_right LIKE '")
			.append(nas_user)
			.append("') AND tid LIKE '")
			.append(folder)
			.append("') OR intfield01 IN (SELECT object_id FROM ")
			.append(sqlMemberTable)
			.append(" WHERE (pfid = -1 OR pfid = ")
			.append(folder)
			.append(") AND split_part(member_uid, '@', 1) LIKE '")
			.append(nas_user)
			.append("')))").toString());

		if(sqlOrder != null){
			sb.append(new StringBuffer(" ").append(sqlOrder).toString());
		}

		return sb;
	}

	/**
	 * Retrieves every private folder task
	 * considering tasks view type
	 * directly from the user but not
	 * from the public folders.
	 */
	public StringBuffer getAllPrivateFolderTasksSince(){
		StringBuffer sb = new StringBuffer();
		if(sqlSelect != null){
			sb.append(sqlSelect);
			sb.append(" ");
		}
		sb.append("WHERE");
		getTasksType(sb);
		getTasksViewType(sb);
		
		sb.append(new StringBuffer().append(" (fid = -1 AND ((creating_date >= '").append(since).append("' OR changing_date >= '").append(since).append("')").toString());

		sb.append(new StringBuffer().append(" AND (user_right LIKE '")
			.append(nas_user)
			.append("' OR intfield01 IN (SELECT object_id FROM ")
			.append(sqlMemberTable)
			.append(" WHERE split_part(member_uid, '@', 1) LIKE '")
			.append(nas_user)
			.append("'))))").toString());

		if(sqlOrder != null){
			sb.append(new StringBuffer(" ").append(sqlOrder).toString());
		}

		return sb;
	}

	/**
	 * retrieves all tasks which are directly 
	 * under the folder and where the user is 
	 * member and the additional WHERE clause.
	 * don't add the AND !!!!!!
	 */
	public void getPrivateFolderSQL(StringBuffer sb, String folder, String nas_user, boolean dos){
		sb.append(" AND fid = -1 ");
		sb.append(new StringBuffer().append(" AND (((created_from LIKE '")
			.append(nas_user)
			.append("' OR user_right LIKE '")
			.append(nas_user)
			.append("') ").toString());
		sb.append(new StringBuffer().append(" AND tid LIKE '")
			.append(folder)
			.append("') OR intfield01 IN (SELECT object_id FROM ")
			.append(sqlMemberTable)
			.append(" WHERE (pfid = ")
			.append(folder)
			.append(" AND split_part(member_uid, '@', 1) LIKE '")
			.append(nas_user)
			.append("') ").toString());
		sb.append(new StringBuffer().append(" AND split_part(member_uid, '@', 1) LIKE '")
			.append(nas_user)
			.append("'))").toString());
		
		if(dos){
			sb.append(")");
		}
	}

	/**
	 * retrieves all tasks which are directly 
	 * under the folder and where the user is 
	 * member and the additional WHERE clause.
	 * don't add the AND !!!!!!
	 */
	public void getPrivateFolderSQLSub(StringBuffer sb, String nas_user, String sqlfolderin){
		sb.append(" AND fid = -1 ");
		sb.append(new StringBuffer().append(" AND (((created_from LIKE '")
			.append(nas_user)
			.append("' OR user_right LIKE '")
			.append(nas_user)
			.append("') ").toString());
		sb.append(new StringBuffer().append(" AND tid LIKE '")
			.append(folder)
			.append("')").toString());

		sb.append(new StringBuffer().append(" OR intfield01 IN (SELECT object_id FROM ")
			.append(sqlMemberTable)
			.append(" WHERE pfid IN ")
			.append(sqlfolderin)
			.append(" AND split_part(member_uid, '@', 1) LIKE '")
			.append(nas_user)
			.append("'))").toString());
	}


	/**
	 * Retrieves all tasks of the public 
	 * folder and all visible tasks from
	 * the are more general ability.
	 */
	public StringBuffer getReadablePublicFolderTasks(){
		StringBuffer sb = new StringBuffer();
		if(sqlSelect != null){
			sb.append(sqlSelect);
			sb.append(" ");
		}
		sb.append("WHERE");
		getTasksType(sb);
		getTasksViewType(sb);

		if(since != null){
			sb.append(new StringBuffer().append("((creating_date >= '").append(since).append("' OR changing_date >= '").append(since).append("') AND").toString());
		}

		// ((tasks oder folder shareable)))
		sb.append(new StringBuffer().append(" (fid = ")
			.append(folder)
			.append(" AND fid IN (SELECT pid FROM oxfolder_permissions WHERE orp > 0))").toString());

		if(since != null){
			sb.append(")");
		}

		if(sqlOrder != null){
			sb.append(new StringBuffer(" ").append(sqlOrder).toString());
		}
		
		return sb;
	}

	/**
	 * Retrieves the current WHERE clause to the <code>sb</code> based on
	 * the <code>folder</code> value and the rights of the entity
	 */
	public void getPublicFolderSQL(StringBuffer sb, String folder, boolean dos){
		sb.append(new StringBuffer(" fid = ").append(folder).toString());
		appendPerm(sb);
		if(dos){
			sb.append(")");
		}
	}

	public void getPublicFolderSQLSub(StringBuffer sb, String sqlfolderin){
		sb.append(new StringBuffer(" fid IN ").append(sqlfolderin).toString());
		appendPerm(sb);
	}
	
	
	private void appendPerm(StringBuffer sb){
		sb.append(" AND fid IN (SELECT pid FROM oxfolder_permissions WHERE (orp >= 4 AND (role = 256 AND entity LIKE '");
		sb.append(nas_user);
		sb.append("' OR role = 32768 AND entity LIKE '");
		sb.append(nas_user);
		sb.append("' OR role = 512 AND entity IN (");
		sb.append(memberInGroups);
		sb.append(")) OR (orp = 2) AND prg_tasks.created_from LIKE '");
		sb.append(nas_user);
		sb.append("' AND (role = 256 AND entity LIKE '");
		sb.append(nas_user);
		sb.append("' OR role = 32768 AND entity LIKE '");
		sb.append(nas_user);
		sb.append("' OR role = 512 AND entity IN (");
		sb.append(memberInGroups);
		sb.append("))))");
	}

	/**
	 * retrieves all shared folder tasks
	 */
	public void getSharedFolderSQL(StringBuffer sb, String folder, String nas_user){
		sb.append(" AND fid = -1 ");
		sb.append(new StringBuffer().append(" AND intfield01 IN (SELECT object_id FROM ")
			.append(sqlMemberTable)
			.append(" WHERE pfid = ")
			.append(folder)
			.append(" AND split_part(member_uid, '@', 1) LIKE '")
			.append(nas_user)
			.append("' ").toString());

		sb.append(new StringBuffer().append("AND pfid IN (SELECT pid FROM oxfolder_permissions WHERE (orp >= 4 AND (role = 1024 AND entity LIKE '")
			.append(this.nas_user)
			.append("') OR (orp = 2) AND prg_tasks.created_from LIKE '")
			.append(this.nas_user)
			.append("' AND (role = 1024 AND entity LIKE '")
			.append(this.nas_user)
			.append("'))))").toString());
	}
	
	/**
	 * gets the participant SQL statement
	 */
	public StringBuffer getParticipantSQL(){
		StringBuffer sb = new StringBuffer();
		if(participants != null){
			sb.append(new StringBuffer().append(" AND intfield01 IN (SELECT object_id FROM ").append(sqlMemberTable).append(" WHERE intfield01 = object_id AND (").toString());
			int c = 0;
			for(Iterator it = participants.keySet().iterator(); it.hasNext(); ){
				String mu = it.next().toString();
				if(c != 0){
					sb.append(new StringBuffer().append(" OR member_uid LIKE '")
						.append(mu)
						.append("'").toString());
				}
				else{
					sb.append(new StringBuffer().append(" member_uid LIKE '")
						.append(mu)
						.append("'").toString());
				}
				c ++;
			}
			sb.append("))");
			return sb;
		}
		return sb;
	}

	/**
	 * Retrieves all tasks from which was created or was changed an the specified time
	 */
	public void setSince(long l) throws Exception{
		CalendarBase cs;
		Date ds = new Date();
		ds.setTime(l);
		cs = new CalendarBase();
		cs.setTimeZone("GMT");
		cs.setCalendar(ds);
		cs.setDefaultTimeZone();
		since = cs.getFormatedValue(new StringBuffer().append(GlobalConfig.getDateTimePattern("DATABASE")).append(":ss").toString());
	}
	
	private void getTasksType(StringBuffer sb){
		if(selectedTasksType == GLOBAL_TASKS){
			sb.append(" (field03 IS NULL OR field03 LIKE '') AND");
		}
		else if(selectedTasksType == PROJECT_TASKS){
			sb.append(" (field03 IS NOT NULL AND field03 NOT LIKE '') AND");
		}
	}
	
	private void getTasksViewType(StringBuffer sb){
		// ACTIVE_TASKS
		if(selectedTasksViewType == ACTIVE_TASKS){
			sb.append(" (field05 < 100) AND");
		}
		// NEXT_7_DAYS_TASKS
		else if(selectedTasksViewType == NEXT_7_DAYS_TASKS){
			sb.append(new StringBuffer().append(" ((timestampfield02 >= 'today' AND timestampfield02 <= ")
				.append(GlobalConfig.getParameter("SYSDATE"))
				.append(" + '7 days') AND field05 < 100) AND ").toString());
		}
		// PAST_DUE_TASKS
		else if(selectedTasksViewType == PAST_DUE_TASKS){
			sb.append(" (timestampfield02 <= 'today' AND field05 < 100) AND");
		} 
		// DELEGATED_TASKS
		else if(selectedTasksViewType == DELEGATED_TASKS){
			sb.append(new StringBuffer().append(" (group_right NOT LIKE 's' AND (intfield01 NOT IN (select object_id FROM ")
				.append(sqlMemberTable)
				.append(" WHERE intfield01 = object_id AND split_part(member_uid, '@', 1) LIKE '")
				.append(nas_user)
				.append("'))) AND").toString());
		} // FINISHED_TASKS
		else if(selectedTasksViewType == FINISHED_TASKS){
			sb.append(" (field05 = 100) AND");
		}
	}
}
