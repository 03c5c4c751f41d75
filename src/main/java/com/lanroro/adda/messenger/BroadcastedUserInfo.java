/*
 * Serializable holder of a user's number, name and image path. It exposes them both as public
 * fields and through getters and setters, and its empty constructor allows it to be created first
 * and filled in afterwards. @Keep keeps shrinking tools from renaming the class or its members.
 */
package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class BroadcastedUserInfo implements Serializable {

    public String usernumber,username,userimagepath;

    public BroadcastedUserInfo() {
    }

    public String getUserimagepath() {
        return userimagepath;
    }

    public String getUsername() {
        return username;
    }

    public String getUsernumber() {
        return usernumber;
    }

    public void setUserimagepath(String userimagepath) {
        this.userimagepath = userimagepath;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUsernumber(String usernumber) {
        this.usernumber = usernumber;
    }

    /**
     * Arguments are stored in the same order the fields are declared.
     */
    public BroadcastedUserInfo(String usernumber, String username, String userimagepath) {
        this.usernumber = usernumber;
        this.username = username;
        this.userimagepath = userimagepath;
    }
}
