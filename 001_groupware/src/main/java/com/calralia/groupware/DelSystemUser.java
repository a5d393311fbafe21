package com.calralia.groupware;

import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Removes the rows that make a login a user of the groupware (area rights, setup rights,
 * settings, holidays, standard folders), for the command line tool deleteUserGroups after the
 * user's objects are gone. The configuration comes from the system property
 * openexchange.propfile, as DeleteObjects() reads it.
 */
public class DelSystemUser {

	private static final String[] ROWS = {
		"delete from usr_general_rights where login = ?",
		"delete from usr_setup_rights where login = ?",
		"delete from usr_settings where username = ?",
		"delete from usr_holiday where userid = ?",
		"delete from sys_holiday where userid = ?",
		"delete from oxfolder_standardfolders where owner = ?" };

	private Connection con;

	public DelSystemUser() throws Exception {
		String propfile = System.getProperty("openexchange.propfile");
		if (propfile == null)
			throw new Exception("No openexchange.propfile given in the system properties.");
		GlobalConfig.loadConf(propfile);
		Class.forName(GlobalConfig.getParameter("db_driver"));
		con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
	}

	/** Deletes all rows of login in one transaction, then closes the connection. */
	public void delDBEntry(String login) throws Exception {
		try {
			con.setAutoCommit(false);
			for (int i = 0; i < ROWS.length; i++) {
				PreparedStatement ps = con.prepareStatement(ROWS[i]);
				ps.setString(1, login);
				ps.executeUpdate();
				ps.close();
			}
			con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			con.close();
		}
	}
}
