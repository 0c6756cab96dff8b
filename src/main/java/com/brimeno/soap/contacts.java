package com.brimeno.soap;

/** One contact or friend entry: name and phone number. */
public class contacts {
    public String name;
    public String number;
}
