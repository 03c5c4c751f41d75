/*
 * Firebase value object for one group message, holding its text, time, flag and group; public
 * fields and the no-argument constructor let DataSnapshot map it, unknown keys are ignored, and
 * @Keep protects it from shrinking.
 */
package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
@Keep
public class MessageStringGroup implements Serializable{
    public String msg;
    public String flag;
    public String time;
    public String group;
    public MessageStringGroup() {
        // Default constructor required for calls to DataSnapshot.getValue(MessageStringGroup.class)
    }

    public MessageStringGroup(String msg, String time,String flag, String group) {
        this.msg=msg;
        this.time=time;
        this.flag=flag;
        this.group=group;
    }

}
