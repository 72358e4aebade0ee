package com.pridefen.uem.encryption.item;

/**
 * One row of a PreferenceListAdapter: a title shown on the radio button and a comment below it.
 */
public class PreferenceItem {

    private String title;
    private String comment;

    public PreferenceItem(String title, String comment) {
        this.title = title;
        this.comment = comment;
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }
}
