package com.calralia.groupware.links;

/**
 * The modules whose objects can be linked, and the size of a session's link repository.
 */
public class LinksFunctions {

    /** Module name, the class that loads its objects (with a no-argument constructor), dictionary key of its name. */
    private static final String[][] MODULES = {
        { "calendar", "com.calralia.groupware.CalendarDetail", "hty002" },
        { "tasks", "com.calralia.groupware.TasksDetailView", "hty004" },
        { "documents", "com.calralia.groupware.documents.LinkableDocument", "hty006" },
    };

    public static int getNumOfRepositoryItems(NASSession session) {
        return session.getRepository().size();
    }

    /** A new instance of the named module; null for an unknown module or one that can't be loaded. */
    public static Module getModule(String name) {
        for (int i = 0; i < MODULES.length; i++) {
            if (MODULES[i][0].equals(name)) {
                try {
                    return (Module) Class.forName(MODULES[i][1]).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | LinkageError e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The dictionary key of the module's name; the name itself for an unknown module. */
    static String getModuleKey(String name) {
        for (int i = 0; i < MODULES.length; i++)
            if (MODULES[i][0].equals(name))
                return MODULES[i][2];
        return name;
    }
}
