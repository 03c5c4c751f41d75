package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class DelMessageString implements Serializable {
    public  String fromname,msg,time,flag;

    public DelMessageString() {
    }

    public DelMessageString(String fromname, String msg, String time, String flag) {
        this.fromname = fromname;
        this.msg = msg;
        this.time = time;
        this.flag = flag;
    }
}
