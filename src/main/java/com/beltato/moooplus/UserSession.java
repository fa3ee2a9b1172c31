/*
 * Holds process-wide session state: the auth token, user name, portfolio sections and currently
 * selected entry. getInstance creates the session lazily, and reset replaces it with an empty one,
 * which drops the token and the selection. The name and title lookups scan sections and their
 * profiles in order and return the first match, or null when sections has not been set.
 */
package com.beltato.moooplus;

import portfolio.PortfolioEntry;
import portfolio.PortfolioSection;

import java.util.ArrayList;
import java.util.Hashtable;

public class UserSession {
    public String token;
    public String userName;
    private static UserSession instance;
    public ArrayList<PortfolioSection> sections;
    public PortfolioEntry current;

    public static UserSession getInstance() {
        if (UserSession.instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * Builds a new table on each call. With no token the table is empty, so no Authorization
     * header is sent. With the token abc, the header value is "Token abc".
     */
    public static Hashtable<String,String> authHeaders() {
        Hashtable<String,String> headers = new Hashtable<>();
        if (UserSession.getInstance().token != null) {
            headers.put("Authorization","Token "+UserSession.getInstance().token);
        }
        return headers;
    }

    public static void reset() {
        instance = new UserSession();
    }

    /**
     * Returns name unchanged when no entry matches, including when sections has not been loaded.
     */
    public String resolveTitle(String name) {
        PortfolioEntry entry = findByName(name);
        if (entry == null) {
            return name;
        }
        return entry.label;
    }

    /**
     * A null name matches the first entry whose name is also null; otherwise names are compared
     * with equals.
     */
    public PortfolioEntry findByName(String name) {
        if (sections == null) {
            return null;
        }
        for (PortfolioSection section : sections) {
            for (PortfolioEntry entry : section.profiles) {
                if (entry.name != null && entry.name.equals(name)) {
                    return entry;
                } else if (entry.name == null && name == null) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findByName, a null title never matches, because entries with a null label are
     * skipped.
     */
    public PortfolioEntry findByTitle(String title) {
        if (sections == null) {
            return null;
        }
        for (PortfolioSection section : sections) {
            for (PortfolioEntry entry : section.profiles) {
                if (entry.label != null && entry.label.equals(title)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public boolean hasUnnamedCurrent() {
        if (current == null) {
            return false;
        }
        if (current.name == null) {
            return true;
        }
        return false;
    }


    public boolean isCurrentTeacher() {
        if (current != null && current.isTeacher()) {
            return true;
        }
        return false;
    }

}
