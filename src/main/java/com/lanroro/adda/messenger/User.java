/*
 * Plain data record for a user in Firebase Realtime Database. The public fields map to child keys,
 * the empty constructor lets Firebase build it, and extra children are ignored.
 */
package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
@Keep
public class User implements Serializable{
    public String imageurls;
    public String fullname;
    public String mobile;
    public String email;
    public String userIds;

    public User() {

    }


/**
 * Argument order is fullname, mobile, email, imageurls, userIds, unlike the field order.
 */
public User(String fullname,String mobile,String email,String imageurls,String userIds) {
    this.fullname = fullname;
    this.mobile= mobile;
    this.email= email;
    this.imageurls= imageurls;
    this.userIds= userIds;

}

}
