/*
 * Two tables of integer resource IDs, one for layouts and one for views, stored as plain constants
 * with no logic.
 */
package com.ixtevel.resources;

/**
 * Holds no state and is never instantiated.
 */
public final class ResourceIds {

    /**
     * Three layout IDs, kept apart from the view IDs below so each kind is read through its own
     * nested class.
     */
    public static final class LayoutIds {

        public static final int adgate_activity_play_video = 2131427358;

        public static final int adgate_activity_web_view = 2131427359;

        public static final int adgate_fragment_web_view = 2131427360;

    }

    /**
     * View IDs, used to look up the matching views inside the layouts.
     */
    public static final class ViewIds {

        /**
         * Every value here is a static final int compile-time constant, so Java inlines it into
         * each class that reads it; changing a value means recompiling those readers too.
         */
        public static final int activity_indicator = 2131296287;


        public static final int activity_main = 2131296288;

        public static final int adjust_height = 2131296298;

        public static final int adjust_width = 2131296299;

        public static final int auto = 2131296434;

        public static final int btnRefresh = 2131296446;

        public static final int close = 2131296471;

        public static final int close_button = 2131296473;

        public static final int countdown = 2131296489;

        public static final int dark = 2131296493;

        public static final int error_view = 2131296510;

        public static final int icon_only = 2131296558;

        public static final int ivLogo = 2131296568;

        public static final int light = 2131296572;

        public static final int none = 2131296604;

        public static final int standard = 2131296684;

        public static final int video_view = 2131296732;

        public static final int web_view_fragment_container = 2131296737;

        public static final int web_view_overlay = 2131296738;

        public static final int web_view_playstore = 2131296739;

        public static final int wide = 2131296742;

    }

}
