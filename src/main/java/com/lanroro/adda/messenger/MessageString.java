/*
 * Firebase value object for one chat message, holding its text, time, flag and read state; public
 * fields and the no-argument constructor let DataSnapshot map it, unknown keys are ignored, and
 * @Keep protects it from shrinking.
 */
package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
@Keep
public class MessageString implements Serializable {
    public String msg;
    public String flag,read;
    public String time;
    public MessageString() {
        // Default constructor required for calls to DataSnapshot.getValue(MessageString.class)
    }

    /**
     * The arguments come in the order msg, time, flag, read, which differs from the field order.
     */
    public MessageString(String msg, String time,String flag,String read) {
        this.msg=msg;
        this.time=time;
        this.flag=flag;
        this.read=read;
    }



}
