/*
 * Plain holder of five public string fields, with no behaviour of its own.
 */
package com.bravivan.vision;

public class ISO639_1 {
    public String name;
    public String defaultLangName;
    public String osLangName;
    public String thisLangName;
    public String flag;


}
