/*
 * Gson-mappable holder; seeAlso is read from the JSON key "SEE ALSO".
 */
package com.bravivan.vision;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class ISO639_2 {
    public String id;
    public URL flags;
    @SerializedName("SEE ALSO")
    public String seeAlso;
}
