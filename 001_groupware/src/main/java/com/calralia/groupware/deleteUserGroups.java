/*
 * Command-line tool that takes a command and a name and removes a user's or a group's data through
 * DeleteObjects and DelSystemUser. For deleteUser, three steps run in order. Only a failure in the
 * first ends the process with status 1; errors in the webmail and database steps are printed and
 * the run continues.
 */
package com.calralia.groupware;

public class deleteUserGroups {
    /**
     * Fixed owner name passed to delUserObjects along with the user.
     */
    static private final String new_owner="mailadmin";

    public static void main(String[] args) {
        // A wrong argument count exits with status 2, and an unknown command exits with status 3.
        if (args.length!=2) {
            System.out.println("Usage: deleteUserGroups deleteUser [user]");
            System.out.println("Usage: deleteUserGroups deleteGroup [group]");
            System.exit(2);
        } else if (args[0].equals("deleteUser")) {
            System.out.println("Delete all private Objects for user: "+args[1]);
	        System.out.println("Owner user "+args[1]+" will be changed to "+new_owner);

            try {
	            DeleteObjects delete=new DeleteObjects();
                // Names are trimmed before every call, so surrounding whitespace in the argument
                // is ignored.
                delete.delUserObjects(args[1].trim(),new_owner);
            } catch (Exception e1) {
                 e1.printStackTrace();
                 System.exit(1);
            }

            try {
	            DeleteObjects delete=new DeleteObjects();
                delete.delWebmailObjects(args[1].trim());
            } catch (Exception e1) {
                 System.out.println("!ERR! Error while delete Webmail-User-Objects -->");
                 e1.printStackTrace();
            }

            try {
               DelSystemUser dsu=new DelSystemUser();
               dsu.delDBEntry(args[1].trim());
            } catch (Exception e1) {
               System.out.println("!ERR! Error while deleting systemuser from database");
               e1.printStackTrace();
            }
        } else if (args[0].equals("deleteGroup")) {
            System.out.println("Delete group rights: "+args[1]);
            try {
                DeleteObjects delete=new DeleteObjects();
                delete.delGroupObjects(args[1].trim());
            } catch (Exception e1) {
                e1.printStackTrace();
                System.exit(1);
            }
        } else {
            System.out.println("Usage: deleteUserGroups deleteUser [user]");
            System.out.println("Usage: deleteUserGroups deleteGroup [goup]");
            System.exit(3);
        }
    }
}
