/* Stand-in for the TikTok Business SDK (not served): only the members this project calls. */
package com.tiktok.appevents.base;

public enum EventName {
    REGISTRATION, CREATE_ROLE, LOGIN, LAUNCH_APP, COMPLETE_TUTORIAL, UNLOCK_ACHIEVEMENT, JOIN_GROUP, ACHIEVE_LEVEL
}
