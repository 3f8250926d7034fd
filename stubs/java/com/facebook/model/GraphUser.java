/*
 * Stand-in for the Facebook SDK 3 Graph user (see com.facebook.Request).
 */
package com.facebook.model;

public class GraphUser {

    private final String id;

    public GraphUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
