package com.calralia.server;

import java.util.Map;

/**
 * Called when a user's session ends. The groupware registers its own subclass, which saves the
 * user's settings; this base does nothing.
 */
public class UserLogout {

    private static UserLogout registered = new UserLogout();

    public static void registerUserLogout(UserLogout userLogout) {
        registered = userLogout;
    }

    public static UserLogout getRegistered() {
        return registered;
    }

    protected UserLogout() {
    }

    public void logout(Map global) {
    }
}
