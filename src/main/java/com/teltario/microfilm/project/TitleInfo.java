package com.teltario.microfilm.project;

/**
 * Plain holder. text stays null until assigned.
 */
public class TitleInfo {
    public String text;
    public boolean bold = false;
    public int color = -1;

    public TitleInfo() {
    }
}
