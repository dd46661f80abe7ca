package io.pellatro.mapwizesdk.map;

/**
 * Declaration order fixes ordinal(), so inserting or reordering values changes it.
 */
@SuppressWarnings("unused")
public enum UserTrackingMode {

    /**
     * no tracking
     **/
    NONE,
    /**
     * camera is following user location
     **/
    FOLLOW_USER,
    /**
     * same as {@link #FOLLOW_USER} but includes heading of user
     **/
    FOLLOW_USER_AND_HEADING;

}
