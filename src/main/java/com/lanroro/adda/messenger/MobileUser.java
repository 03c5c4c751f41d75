/*
 * Firebase value object for a user entry; the keys "mobile" and "imageurls" match those
 * MainActivity reads from allusers nodes, while the no-argument constructor and public fields
 * allow mapping and extra keys are ignored.
 */
package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
@Keep
public class  MobileUser implements Serializable{
    public String  fullname;
    public String mobile;
    public String imageurls;
    public String userIds;

    public MobileUser() {
        // Default constructor required for calls to DataSnapshot.getValue(MobileUser.class)
    }

    public MobileUser(String fullname, String mobile, String imageurls, String userIds) {

        this.fullname = fullname;
        this.mobile=mobile;
        this.imageurls=imageurls;
        this.userIds=userIds;
    }

}
