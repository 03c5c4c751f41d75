package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class DumpMessageString implements Serializable {

    public String msg, time, flag, sender;

    public DumpMessageString() {
    }

    public DumpMessageString(String msg, String time, String flag, String sender) {
        this.msg = msg;
        this.time = time;
        this.flag = flag;
        this.sender = sender;
    }

}
