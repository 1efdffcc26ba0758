package com.tortavia.ims.service;

/**
 * Holds two public string constants whose values are their own names in camel case.
 */
public class QuickstartPreferences 
{
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
