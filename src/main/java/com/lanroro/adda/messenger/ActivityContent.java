/*
 * Serializable holder of one activity entry's fields, all strings. The public no-argument
 * constructor and public fields allow it to be built field by field, and @Keep stops shrinking
 * tools from removing or renaming it.
 */
package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class ActivityContent implements Serializable {
    public String url, datetime, flag, color, font, fontcolor, fontsize, sender;


    public ActivityContent() {

    }

    public ActivityContent(String url, String datetime, String flag, String color, String font, String fontcolor, String fontsize, String sender) {
        this.url = url;
        this.datetime = datetime;
        this.flag = flag;
        this.color = color;
        this.font = font;
        this.fontcolor = fontcolor;
        this.fontsize = fontsize;
        this.sender = sender;
    }


}
