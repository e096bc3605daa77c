/*
 * String constants used as identifiers elsewhere; editing a value changes it for every user at
 * once.
 */
package com.lordeza.objet;

public class Const {

    public static final String TOPIC_GLOBAL = "allPhone";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";

    public static final String SHARED_PREF = "ah_firebase";

    public static final String tag_json_arry = "jarray_req";

}
