/*
 * Maps a language code to the Android string resource id of each message fragment: call and SMS
 * openers, test line, content, subject, middle text, AM/PM, and hour and minute words. getInstance
 * must run once before anything else, because its constructor creates and fills the static tables
 * that the static getters read. Each getter trims the code and looks it up in its own table. It
 * falls back to a fixed default id when the code is unknown or null, or when the tables are not
 * built yet.
 */
package com.peltanor.calleridannounce.announcerid.preferences;

import com.peltanor.calleridannounce.announcerid.R;

import java.util.HashMap;
import java.util.Map;

public class LocalizedMessages {
    /**
     * All twelve tables are static but are assigned only by the private constructor, so every one
     * is null until getInstance is first called.
     */
    private static LocaleValues callMsgMap;
    private static LocaleValues smsMsgMap;
    private static LocaleValues testMsgMap;
    private static LocaleValues contentMsgMap;
    private static LocaleValues subjectMap;
    private static LocaleValues midMsgMap;
    private static LocaleValues amHrsMap;
    private static LocaleValues pmHrsMap;
    private static LocaleValues hoursMap;
    private static LocaleValues hourMap;
    private static LocaleValues minsMap;
    private static LocaleValues minMap;
    private static LocalizedMessages instance;

    /**
     * A non-static inner class, so each instance needs an enclosing LocalizedMessages; this is why
     * the tables are built inside the constructor. A table maps a language code to either an
     * Integer or a String value.
     */
    public class LocaleValues {
        /**
         * HashMap keys compare case-sensitively, so "EN" does not find the "en" entry.
         */
        private final Map<String, Object> values;

        public LocaleValues() {
            this.values = new HashMap();
        }

        /**
         * Returns false both for a missing key and for a key that holds a String.
         */
        public boolean containsIntValue(String lang) {
            return this.values.get(lang) instanceof Integer;
        }

        public boolean containsStringValue(String lang) {
            return this.values.get(lang) instanceof String;
        }

        /**
         * -1 means no int is stored, either because the key is missing or because it holds a
         * String. Every static getter below turns -1 into its default id.
         */
        public int getAsInt(String lang) {
            Object value = this.values.get(lang);
            return value instanceof Integer ? ((Integer) value).intValue() : -1;
        }

        /**
         * Returns null both for a missing key and for a key that holds an Integer.
         */
        public String getAsString(String lang) {
            Object value = this.values.get(lang);
            return value instanceof String ? (String) value : null;
        }

        /**
         * put replaces any earlier value for the same code, including one stored as a String.
         */
        public void putAsInt(String lang, int value) {
            this.values.put(lang, Integer.valueOf(value));
        }

        public void putAsString(String lang, String value) {
            this.values.put(lang, value);
        }
    }

    /**
     * Trace: " fr " trims to "fr" and returns call_start_msg_frFR, while "pt" is not in the table,
     * so getAsInt gives -1 and call_start_msg is returned. A null Language, or a call before
     * getInstance, throws NullPointerException. The assignment to result never completed, so the
     * catch returns the initial default. That default, call_start_msg, is a different id from
     * call_start_msg_en, which is stored under "en".
     */
    public static int getCallMessage(String Language) {
        int result = R.string.call_start_msg;
        try {
            result = callMsgMap.getAsInt(Language.trim());
            return result == -1 ? R.string.call_start_msg : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Follows the same lookup and catch pattern as getCallMessage, except that the fallback is the
     * very id stored under "en".
     */
    public static int getSmsMessage(String Language) {
        int result = R.string.sms_start_msg_en;
        try {
            result = smsMsgMap.getAsInt(Language.trim());
            return result == -1 ? R.string.sms_start_msg_en : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Unknown, null or not-yet-built lookups return test_line_en, the same id that "en" maps to.
     */
    public static int getTestMessage(String Language) {
        int result = R.string.test_line_en;
        try {
            result = testMsgMap.getAsInt(Language.trim());
            return result == -1 ? R.string.test_line_en : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Falls back to msg_is_en, which is also the "en" entry, when the code is missing or the
     * lookup throws.
     */
    public static int getContentMessage(String Language) {
        int result = R.string.msg_is_en;
        try {
            result = contentMsgMap.getAsInt(Language.trim());
            return result == -1 ? R.string.msg_is_en : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Falls back to subject_en, which is also the "en" entry.
     */
    public static int getSubjectMsg(String Language) {
        int result = R.string.subject_en;
        try {
            result = subjectMap.getAsInt(Language.trim());
            return result == -1 ? R.string.subject_en : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Falls back to app_middle_msg_en, which is also the "en" entry.
     */
    public static int getMidMsg(String Language) {
        int result = R.string.app_middle_msg_en;
        try {
            result = midMsgMap.getAsInt(Language.trim());
            return result == -1 ? R.string.app_middle_msg_en : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The AM table holds only en, ja, ko and zh, so any other language, for example "de", gets
     * am_hrs, the English entry.
     */
    public static int getAM(String Language) {
        int result = R.string.am_hrs;
        try {
            result = amHrsMap.getAsInt(Language.trim());
            return result == -1 ? R.string.am_hrs : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Like getAM, this returns pm_hrs for every language except ja, ko and zh.
     */
    public static int getPM(String Language) {
        int result = R.string.pm_hrs;
        try {
            result = pmHrsMap.getAsInt(Language.trim());
            return result == -1 ? R.string.pm_hrs : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Falls back to m_hours, which is also the "en" entry.
     */
    public static int getHours(String Language) {
        int result = R.string.m_hours;
        try {
            result = hoursMap.getAsInt(Language.trim());
            return result == -1 ? R.string.m_hours : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Falls back to m_hour, which is also the "en" entry.
     */
    public static int getHour(String Language) {
        int result = R.string.m_hour;
        try {
            result = hourMap.getAsInt(Language.trim());
            return result == -1 ? R.string.m_hour : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The minutes table has no "ro" entry, so "ro" returns the default m_mins, the same id as
     * "en".
     */
    public static int getMins(String Language) {
        int result = R.string.m_mins;
        try {
            result = minsMap.getAsInt(Language.trim());
            return result == -1 ? R.string.m_mins : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The table has no "ro" entry, so "ro" falls back to m_min, just as an unknown code does.
     */
    public static int getMin(String Language) {
        int result = R.string.m_min;
        try {
            result = minMap.getAsInt(Language.trim());
            return result == -1 ? R.string.m_min : result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Each table must be created before its populate method runs, because populate writes through
     * the static field and would throw NullPointerException on a null table.
     */
    private LocalizedMessages() {
        callMsgMap = new LocaleValues();
        populateCallMsg();
        smsMsgMap = new LocaleValues();
        populateSmsMsg();
        testMsgMap = new LocaleValues();
        populateTestMsg();
        contentMsgMap = new LocaleValues();
        populateContentMsg();
        subjectMap = new LocaleValues();
        populateSubject();
        midMsgMap = new LocaleValues();
        populateMidMsg();
        amHrsMap = new LocaleValues();
        populateAmHours();
        pmHrsMap = new LocaleValues();
        populatePmHours();
        hoursMap = new LocaleValues();
        populateHours();
        minsMap = new LocaleValues();
        populateMins();
        hourMap = new LocaleValues();
        populateHour();
        minMap = new LocaleValues();
        populateMin();
    }

    /**
     * Holds thirteen codes; the SMS, test, content, subject, middle-text, hours and hour tables
     * use this same set.
     */
    private void populateCallMsg() {
        callMsgMap.putAsInt("en", R.string.call_start_msg_en);
        callMsgMap.putAsInt("hi", R.string.call_start_msg_hiIN);
        callMsgMap.putAsInt("de", R.string.call_start_msg_deGM);
        callMsgMap.putAsInt("es", R.string.call_start_msg_esSP);
        callMsgMap.putAsInt("fr", R.string.call_start_msg_frFR);
        callMsgMap.putAsInt("it", R.string.call_start_msg_itIT);
        callMsgMap.putAsInt("ja", R.string.call_start_msg_jaJP);
        callMsgMap.putAsInt("ko", R.string.call_start_msg_koKR);
        callMsgMap.putAsInt("ru", R.string.call_start_msg_ruRU);
        callMsgMap.putAsInt("vi", R.string.call_start_msg_viVI);
        callMsgMap.putAsInt("zh", R.string.call_start_msg_zhZH);
        callMsgMap.putAsInt("ro", R.string.call_start_msg_roRO);
        callMsgMap.putAsInt("hu", R.string.call_start_msg_huHU);
    }

    private void populateSmsMsg() {
        smsMsgMap.putAsInt("en", R.string.sms_start_msg_en);
        smsMsgMap.putAsInt("hi", R.string.sms_start_msg_hiIN);
        smsMsgMap.putAsInt("de", R.string.sms_start_msg_deGM);
        smsMsgMap.putAsInt("es", R.string.sms_start_msg_esSP);
        smsMsgMap.putAsInt("fr", R.string.sms_start_msg_frFR);
        smsMsgMap.putAsInt("it", R.string.sms_start_msg_itIT);
        smsMsgMap.putAsInt("ja", R.string.sms_start_msg_jaJP);
        smsMsgMap.putAsInt("ko", R.string.sms_start_msg_koKR);
        smsMsgMap.putAsInt("ru", R.string.sms_start_msg_ruRU);
        smsMsgMap.putAsInt("vi", R.string.sms_start_msg_viVI);
        smsMsgMap.putAsInt("zh", R.string.sms_start_msg_zhZH);
        smsMsgMap.putAsInt("ro", R.string.sms_start_msg_roRO);
        smsMsgMap.putAsInt("hu", R.string.sms_start_msg_huHU);
    }

    /**
     * Lists zh/vi and hu/ro in a different order from the other tables, which has no effect on a
     * HashMap lookup.
     */
    private void populateTestMsg() {
        testMsgMap.putAsInt("en", R.string.test_line_en);
        testMsgMap.putAsInt("hi", R.string.test_line_hi);
        testMsgMap.putAsInt("de", R.string.test_line_de);
        testMsgMap.putAsInt("es", R.string.test_line_es);
        testMsgMap.putAsInt("fr", R.string.test_line_fr);
        testMsgMap.putAsInt("it", R.string.test_line_it);
        testMsgMap.putAsInt("ja", R.string.test_line_jp);
        testMsgMap.putAsInt("ko", R.string.test_line_ko);
        testMsgMap.putAsInt("ru", R.string.test_line_ru);
        testMsgMap.putAsInt("zh", R.string.test_line_ch);
        testMsgMap.putAsInt("vi", R.string.test_line_vi);
        testMsgMap.putAsInt("hu", R.string.test_line_hu);
        testMsgMap.putAsInt("ro", R.string.test_line_ro);
    }

    private void populateContentMsg() {
        contentMsgMap.putAsInt("en", R.string.msg_is_en);
        contentMsgMap.putAsInt("hi", R.string.msg_is_hiIN);
        contentMsgMap.putAsInt("de", R.string.msg_is_deGM);
        contentMsgMap.putAsInt("es", R.string.msg_is_esSP);
        contentMsgMap.putAsInt("fr", R.string.msg_is_frFR);
        contentMsgMap.putAsInt("it", R.string.msg_is_itIT);
        contentMsgMap.putAsInt("ja", R.string.msg_is_jaJP);
        contentMsgMap.putAsInt("ko", R.string.msg_is_koKR);
        contentMsgMap.putAsInt("ru", R.string.msg_is_ruRU);
        contentMsgMap.putAsInt("vi", R.string.msg_is_viVI);
        contentMsgMap.putAsInt("zh", R.string.msg_is_zhZH);
        contentMsgMap.putAsInt("ro", R.string.msg_is_roRO);
        contentMsgMap.putAsInt("hu", R.string.msg_is_huHU);
    }

    private void populateSubject() {
        subjectMap.putAsInt("en", R.string.subject_en);
        subjectMap.putAsInt("hi", R.string.subject_hiIN);
        subjectMap.putAsInt("de", R.string.subject_deGM);
        subjectMap.putAsInt("es", R.string.subject_esSP);
        subjectMap.putAsInt("fr", R.string.subject_frFR);
        subjectMap.putAsInt("it", R.string.subject_itIT);
        subjectMap.putAsInt("ja", R.string.subject_jaJP);
        subjectMap.putAsInt("ko", R.string.subject_koKR);
        subjectMap.putAsInt("ru", R.string.subject_ruRU);
        subjectMap.putAsInt("vi", R.string.subject_viVI);
        subjectMap.putAsInt("zh", R.string.subject_zhZH);
        subjectMap.putAsInt("ro", R.string.subject_roRO);
        subjectMap.putAsInt("hu", R.string.subject_huHU);
    }

    private void populateMidMsg() {
        midMsgMap.putAsInt("en", R.string.app_middle_msg_en);
        midMsgMap.putAsInt("hi", R.string.app_middle_msg_hiIN);
        midMsgMap.putAsInt("de", R.string.app_middle_msg_deGM);
        midMsgMap.putAsInt("es", R.string.app_middle_msg_esSP);
        midMsgMap.putAsInt("fr", R.string.app_middle_msg_frFR);
        midMsgMap.putAsInt("it", R.string.app_middle_msg_itIT);
        midMsgMap.putAsInt("ja", R.string.app_middle_msg_jaJP);
        midMsgMap.putAsInt("ko", R.string.app_middle_msg_koKR);
        midMsgMap.putAsInt("ru", R.string.app_middle_msg_ruRU);
        midMsgMap.putAsInt("vi", R.string.app_middle_msg_viVI);
        midMsgMap.putAsInt("zh", R.string.app_middle_msg_zhZH);
        midMsgMap.putAsInt("ro", R.string.app_middle_msg_roRO);
        midMsgMap.putAsInt("hu", R.string.app_middle_msg_huHU);
    }

    /**
     * Only four languages get their own AM/PM ids; every other code relies on the fallback in
     * getAM and getPM.
     */
    private void populateAmHours() {
        amHrsMap.putAsInt("en", R.string.am_hrs);
        amHrsMap.putAsInt("ja", R.string.am_hrs_jaJP);
        amHrsMap.putAsInt("ko", R.string.am_hrs_koKR);
        amHrsMap.putAsInt("zh", R.string.am_hrs_zhZH);
    }

    private void populatePmHours() {
        pmHrsMap.putAsInt("en", R.string.pm_hrs);
        pmHrsMap.putAsInt("ja", R.string.pm_hrs_jaJP);
        pmHrsMap.putAsInt("ko", R.string.pm_hrs_koKR);
        pmHrsMap.putAsInt("zh", R.string.pm_hrs_zhZH);
    }

    private void populateHours() {
        hoursMap.putAsInt("en", R.string.m_hours);
        hoursMap.putAsInt("hi", R.string.m_hours_hiIN);
        hoursMap.putAsInt("de", R.string.m_hours_deGM);
        hoursMap.putAsInt("es", R.string.m_hours_esSP);
        hoursMap.putAsInt("fr", R.string.m_hours_frFR);
        hoursMap.putAsInt("it", R.string.m_hours_itIT);
        hoursMap.putAsInt("ja", R.string.m_hours_jaJP);
        hoursMap.putAsInt("ko", R.string.m_hours_koKR);
        hoursMap.putAsInt("ru", R.string.m_hours_ruRU);
        hoursMap.putAsInt("vi", R.string.m_hours_viVI);
        hoursMap.putAsInt("zh", R.string.m_hours_zhZH);
        hoursMap.putAsInt("ro", R.string.m_hours_roRO);
        hoursMap.putAsInt("hu", R.string.m_hours_huHU);
    }

    private void populateHour() {
        hourMap.putAsInt("en", R.string.m_hour);
        hourMap.putAsInt("hi", R.string.m_hour_hiIN);
        hourMap.putAsInt("de", R.string.m_hour_deGM);
        hourMap.putAsInt("es", R.string.m_hour_esSP);
        hourMap.putAsInt("fr", R.string.m_hour_frFR);
        hourMap.putAsInt("it", R.string.m_hour_itIT);
        hourMap.putAsInt("ja", R.string.m_hour_jaJP);
        hourMap.putAsInt("ko", R.string.m_hour_koKR);
        hourMap.putAsInt("ru", R.string.m_hour_ruRU );
        hourMap.putAsInt("vi", R.string.m_hour_viVI);
        hourMap.putAsInt("zh", R.string.m_hour_zhZH);
        hourMap.putAsInt("ro", R.string.m_hour_roRO);
        hourMap.putAsInt("hu", R.string.m_hour_huHU);
    }

    /**
     * Holds twelve codes, which is the call table's set without "ro".
     */
    private void populateMins() {
        minsMap.putAsInt("en", R.string.m_mins);
        minsMap.putAsInt("hi", R.string.m_mins_hiIN);
        minsMap.putAsInt("de", R.string.m_mins_deGM);
        minsMap.putAsInt("es", R.string.m_mins_esSP);
        minsMap.putAsInt("fr", R.string.m_mins_frFR);
        minsMap.putAsInt("it", R.string.m_mins_itIT);
        minsMap.putAsInt("ja", R.string.m_mins_jaJP);
        minsMap.putAsInt("ko", R.string.m_mins_koKR);
        minsMap.putAsInt("ru", R.string.m_mins_ruRU);
        minsMap.putAsInt("vi", R.string.m_mins_viVI);
        minsMap.putAsInt("zh", R.string.m_mins_zhZH);
        minsMap.putAsInt("hu", R.string.m_mins_huHU);
    }

    private void populateMin() {
        minMap.putAsInt("en", R.string.m_min);
        minMap.putAsInt("hi", R.string.m_min_hiIN);
        minMap.putAsInt("de", R.string.m_min_deGM);
        minMap.putAsInt("es", R.string.m_min_esSP);
        minMap.putAsInt("fr", R.string.m_min_frFR);
        minMap.putAsInt("it", R.string.m_min_itIT);
        minMap.putAsInt("ja", R.string.m_min_jaJP);
        minMap.putAsInt("ko", R.string.m_min_koKR);
        minMap.putAsInt("ru", R.string.m_min_ruRU);
        minMap.putAsInt("vi", R.string.m_min_viVI);
        minMap.putAsInt("zh", R.string.m_min_zhZH);
        minMap.putAsInt("hu", R.string.m_min_huHU);
    }

    /**
     * The first call builds and fills all twelve tables. Later calls return the same object, so
     * the tables are filled only once.
     */
    public static LocalizedMessages getInstance() {
        if (instance == null) {
            instance = new LocalizedMessages();
        }
        return instance;
    }
}
