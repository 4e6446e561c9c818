/*
 * Holds the build's feature flags, identifiers and integer codes as static fields with no
 * behaviour of their own.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

public class Constants {

    // Feature flags
    public static final boolean EXPORT_WHITELABEL = true;
    public static final boolean HAS_SPLASH_IMAGE = true;
    public static final boolean LOGO_AS_BACKGROUND = true;
    public static final boolean HAS_VIDEO_PRESENTATION = false;

    // Demo!
    public static final boolean INITIAL_DEMO = true;

    // Theme
    public static final boolean LIGHT = true;

    public static final int INTENT_UPLOAD_FOTOS_REQUEST = 91890;

    public static final int DATABASE_CONFIG = R.raw.orm_config;

    /**
     * Unlike its neighbours this field is not final, so it can be reassigned at run time, and
     * every reader then sees the new value.
     */
    public static int COMPANY_ID = 4365;

    public static final int EVENT_ID = -1;

    public static final String DATABASE_NAME = "nacao.seara.convencao.db";

    public static final String PACKAGE_NAME = "nacao.seara.convencao";

    /**
     * Enrollment states are 1 for approved, 0 for not approved and -1 for not enrolled at all.
     */
    public static final int ENROLLMENT_APPROVED = 1;

    public static final int ENROLLMENT_NOT_APPROVED = 0;

    public static final int ENROLLMENT_NOT_ENROLLED = -1;

    public static final int IS_STAFF = 6;

    public static final int MESSAGE_EVENT = 0;

    public static final int MESSAGE_ACTIVITY = 1;

    public static final int MESSAGE_PERSON = 2;

    public static final int VIDEO_PRESENTATION = 0;
    /**
     * Constantes para a API
     */

    public static final int API_LIMIT = 20;

    /**
     * Request codes run from 1 to 6, and each is paired with a result code from 100 upward;
     * FOR_ANSWER has both an OK and a NOT_OK result.
     */
    public static final int FOR_REFRESH = 1;

    public static final int FOR_REFRESH_OK = 100;

    public static final int FOR_SELECTION_LECTURE = 2;

    public static final int FOR_SELECTION_LECTURE_OK = 101;

    public static final int FOR_SELECTION_PEOPLE = 3;

    public static final int FOR_SELECTION_PEOPLE_OK = 102;

    public static final int FOR_SEND_MESSAGE = 4;

    public static final int FOR_SEND_MESSAGE_OK = 103;

    public static final int FOR_LINKEDIN_LINKAGE = 5;

    public static final int FOR_LINKEDIN_LINKAGE_OK = 105;

    public static final int FOR_ANSWER = 6;

    public static final int FOR_ANSWER_OK = 106;

    public static final int FOR_ANSWER_NOT_OK = 107;
}
