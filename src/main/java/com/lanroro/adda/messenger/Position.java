/*
 * Holds a latitude and a longitude as strings, for the realtime database to write and read back.
 * The empty public constructor and the public fields are what the database's object mapping needs,
 * and @Keep stops code shrinking from removing them.
 */
package com.lanroro.adda.messenger;

import android.support.annotation.Keep;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * A shared position under userposition/<number>, as text, the way SomeFragment reads it back.
 */
@IgnoreExtraProperties
@Keep
public class Position implements Serializable {
    public String latitude;
    public String longitude;

    public Position() {
    }

    public Position(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
