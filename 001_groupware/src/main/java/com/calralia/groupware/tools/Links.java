package com.calralia.groupware.tools;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class Links{
	
    /**
     * methode, die ALLE Referenzen auf ein Objekt löscht<br>
     * 
     * @param con - connection-object for datbase-access<br>
     * @param id - ID of Object<br>
     * @return - returns number of affected rows<br>
     * @throws SQLException
     */
    public static final int delLinks(Connection con, long id) throws SQLException{
        Statement stmt;
        int retint = 0;
        int[] rows;
        stmt = con.createStatement();
        try {
        stmt.addBatch("begin");
        stmt.addBatch(new StringBuffer("delete from sys_linkage where source_id = ").append(String.valueOf(id)).toString());
        stmt.addBatch( new StringBuffer("delete from sys_linkage where target_id = ").append(String.valueOf(id)).toString());
        stmt.addBatch("commit");
        rows = stmt.executeBatch();
        } finally {
        stmt.close();
        }
        for(int i = 0; i < rows.length; i++) retint += rows[i];
        return retint;
    }
}
