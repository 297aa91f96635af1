/*
 * Holds title text, an enabled flag and an icon resource id that defaults to -1.
 */
package com.teltario.microfilm.project;

public class TitleInfo {
    public String text;
    public boolean enabled = false;
    public int iconResId = -1;

    public TitleInfo() {
    }
}
