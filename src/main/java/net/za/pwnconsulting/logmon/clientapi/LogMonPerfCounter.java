/*
 * Value object for one performance counter, holding a name, a value of any type, a unit and
 * optional details that default to the empty string. Details containing { or } are refused,
 * because the CCI client wraps the unit and the details in braces when it encodes counters into
 * one message text.
 */
package net.za.pwnconsulting.logmon.clientapi;

import net.za.pwnconsulting.javaconfig.utils.Utils;

public class LogMonPerfCounter {
    private String mCounterName;
    /**
     * Written out in its toString form when encoded, so a null value appears as the text null.
     */
    private Object mCounterValue;
    private String mCounterUnit;
    private String mCounterDetails;

    public LogMonPerfCounter(String pCounterName, Object pCounterValue, String pCounterUnit) {
        this(pCounterName, pCounterValue, pCounterUnit, "");
    }

    public LogMonPerfCounter(String pCounterName, Object pCounterValue, String pCounterUnit, String pCounterDetails) {
        if (Utils.makeProperString(pCounterDetails).indexOf("{") != -1 || Utils.makeProperString(pCounterDetails).indexOf("}") != -1) {
            throw new IllegalArgumentException("The CounterDetails argument may not contain the { or } characters");
        }
        mCounterName = pCounterName;
        mCounterValue = pCounterValue;
        mCounterUnit = pCounterUnit;
        mCounterDetails = pCounterDetails;
    }

    public String getCounterName() {
        return mCounterName;
    }

    public Object getCounterValue() {
        return mCounterValue;
    }

    public String getCounterUnit() {
        return mCounterUnit;
    }

    public String getCounterDetails() {
        return mCounterDetails;
    }
}
