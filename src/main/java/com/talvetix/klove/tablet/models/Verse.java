/*
 * Holds one day's verse as plain values: its text, devotional, version, reference, a context link
 * and the day as a Calendar. Every field starts null and is filled through its setter.
 */
package com.talvetix.klove.tablet.models;

import java.util.Calendar;

/**
 * The verse of one day, as VerseBuilder reads it.
 */
public class Verse {
    private String text;
    private String devotional;
    private String contextLink;
    private String version;
    private String reference;
    /**
     * The Calendar passed to setDate is stored as is, so a later change to that same object also
     * changes this verse's day.
     */
    private Calendar date;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDevotional(String devotional) {
        this.devotional = devotional;
    }

    public String getContextLink() {
        return contextLink;
    }

    public void setContextLink(String contextLink) {
        this.contextLink = contextLink;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
}
