package com.brimeno.utils;

/** Preference key and values of the contacts screen's sub-tab. */
public final class ViewStateVariables {

    public static final String CONTACTS_SUB_TAB = "contacts_sub_tab";
    public static final int TAB_ALL_CONTACTS = 0;
    public static final int TAB_FAV_CONTACTS = 1;
    public static final int TAB_ONNET_CONTACTS = 2;

    private ViewStateVariables() {
    }
}
