package net.za.pwnconsulting.logmon.rar.cci;

import javax.resource.cci.InteractionSpec;

/**
 * Tells the LogMon connector which function an interaction runs, its execution timeout and its
 * interaction verb (one of the InteractionSpec SYNC_ constants).
 */
public class LogMonInteractionSpec implements InteractionSpec {
    private String mFunctionName;
    private long mExecutionTimeout;
    private int mInteractionVerb;

    public LogMonInteractionSpec(String pFunctionName, long pExecutionTimeout, int pInteractionVerb) {
        mFunctionName = pFunctionName;
        mExecutionTimeout = pExecutionTimeout;
        mInteractionVerb = pInteractionVerb;
    }
}
