/*
 * Runs a time-gated, staged prompt schedule. Its state, start time, app-open counter and per-task
 * flags are all kept in the SCORINGMECH_DATA shared preferences file. goToNextState moves from
 * state 0 to 1 on its first call. It moves from 1 to 2 once 14 days have passed and every recorded
 * task is done. In state 2 it restarts the cycle after 14 days or 20 counted opens, again only
 * when the tasks are done, and each advance clears the task flags and asks isFinishAllPrompt which
 * prompt to show.
 */
package com.melrolia.ScoringMech;

import android.content.Context;
import android.content.SharedPreferences;

public class UserData {
    /**
     * Reassigned from the passed context at the top of every method, so no method relies on
     * another having set it first.
     */
    private static SharedPreferences    mSharedPreferences = null;
    
    public static final String SCORINGMECH_DATA = "SCORINGMECH_DATA";
    public static final String SCORINGMECH_PREFIX = "SCORINGMECH_";
    public static final String SCORINGMECH_STATE = "SCORINGMECH_STATE";
    public static final String SCORINGMECH_LASTTIME = "SCORINGMECH_LASTTIME";
    public static final String SCORINGMECH_APPOPEN = "SCORINGMECH_APPOPEN";
    /**
     * Task flags are stored under this key with the task index appended, e.g. SCORINGMECH_TASK0.
     */
    public static final String SCORINGMECH_TASK = "SCORINGMECH_TASK";
    public static final String SCORINGMECH_TOTALTASK = "SCORINGMECH_TOTALTASK";
    public static final String SCORINGMECH_SHOWNEXT = "SCORINGMECH_SHOWNEXT";
    public static final String SCORINGMECH_ISGFINISHED = "SCORINGMECH_ISGFINISHED";
    public static final String SCORINGMECH_ISFFINISHED = "SCORINGMECH_ISFFINISHED";
    
    /**
     * Returns 0 when nothing advanced, which includes a null context and the state 0 call.
     * Otherwise it returns the prompt code from isFinishAllPrompt: 1, 2, or 0 when neither prompt
     * can be shown.
     */
    public static int goToNextState(Context context) {
        if(context == null) {
            return 0;
        }

        mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
        int iState = mSharedPreferences.getInt(UserData.SCORINGMECH_STATE,
                0/*Init state == 0*/);

        int iRet = 0;
        boolean bGoNext = false;
        long lLastTime = getLastTime(context);
        long lCurTime = System.currentTimeMillis();

        switch(iState) {
            case 0:             // Init
                // The first call only stamps the start time, so no prompt is returned until a
                // later call finds the window elapsed.
                setLastTime(context, lCurTime);
                mSharedPreferences.edit().putInt(UserData.SCORINGMECH_STATE, 1).apply();
                break;
            case 1:             // After 14 days(1209600000 milliseconds)
                // Example: with lLastTime = 1,000,000 the 14-day window ends at 1,210,600,000, so
                // a call at 1,210,600,001 advances if all tasks are done. A stored time of 0 never
                // advances.
                if((false == bGoNext) && (0 != lLastTime)
                && ((1209600000 + lLastTime) < lCurTime)
                && (true == isFinishAllTask(context))) {
                    bGoNext = true;
                    mSharedPreferences.edit().putInt(UserData.SCORINGMECH_STATE, 2).apply();
                    setLastTime(context, lCurTime);
                    // TOTALTASK is -1 when setFinishTask never stored it, which would make this
                    // loop run zero times. Here it is known to be set, because isFinishAllTask
                    // only returns true when a total was stored.
                    int iTotal = mSharedPreferences.getInt(UserData.SCORINGMECH_TOTALTASK, -1);
                    for(int i = 0; i < iTotal; i++) {
                        mSharedPreferences.edit().putBoolean(UserData.SCORINGMECH_TASK+i, false).apply();
                    }
                }
                break;
            case 2:             // After 14 days(1209600000 milliseconds) or 20 times open app
                // State 2 never changes the stored state, so this branch repeats every cycle. The
                // open-count path lets a frequently opened app reach the next prompt before 14
                // days pass.
                if((false == bGoNext) && (0 != lLastTime)
                        && (((1209600000 + lLastTime) < lCurTime) || (true == isOpenAppTimes(context)))
                        && (true == isFinishAllTask(context))) {
                    bGoNext = true;
                    setLastTime(context, lCurTime);
                    mSharedPreferences.edit().putInt(UserData.SCORINGMECH_APPOPEN, 0).apply();
                    int iTotal = mSharedPreferences.getInt(UserData.SCORINGMECH_TOTALTASK, -1);
                    for(int i = 0; i < iTotal; i++) {
                        mSharedPreferences.edit().putBoolean(UserData.SCORINGMECH_TASK+i, false).apply();
                    }
                }
                break;
            default:break;
        }
        
        if(true == bGoNext) {
            iRet = isFinishAllPrompt(context);
        }
        return iRet;
    }
    
    /**
     * Also zeroes the open counter, so the 20-open threshold counts from the most recent
     * timestamp.
     */
    public static void setLastTime(Context context, long lLastTime) {
        if(context == null) {
            return;
        }

        mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
        mSharedPreferences.edit().putLong(UserData.SCORINGMECH_LASTTIME, lLastTime).apply();
        mSharedPreferences.edit().putInt(UserData.SCORINGMECH_APPOPEN, 0).apply();
    }
    
    /**
     * Returns 0 for a null context or when no time was ever stored, which callers treat as not
     * started.
     */
    public static long getLastTime(Context context) {
        if(context == null) {
            return 0;
        }

        mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
        return mSharedPreferences.getLong(UserData.SCORINGMECH_LASTTIME, 0);
    }
    
    /**
     * Counts an open only when bReopen is false.
     */
    public static void addOpenAppTimes(Context context, boolean bReopen) {
        if((context != null) && (false == bReopen)) {
            mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
            int iTimes = mSharedPreferences.getInt(UserData.SCORINGMECH_APPOPEN, 0);
            iTimes++;
            mSharedPreferences.edit().putInt(UserData.SCORINGMECH_APPOPEN, iTimes).apply();
        }
    }
    
    public static boolean isOpenAppTimes(Context context) {
        boolean bRet = false;

        if(context != null) {
            mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
            int iTimes = mSharedPreferences.getInt(UserData.SCORINGMECH_APPOPEN, 0);
            if(iTimes >= 20) {
                bRet = true;
            }
        }
        return bRet;
    }
    
    /**
     * Returns false when no total was stored (-1) or when any flag from index 0 to total-1 is
     * missing or false. A stored total of 0 yields true.
     */
    public static boolean isFinishAllTask(Context context) {
        boolean bRet = false;
        if(context != null) {
            mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
            int iTotal = mSharedPreferences.getInt(UserData.SCORINGMECH_TOTALTASK, -1);
            if(iTotal != -1) {
                for(int i = 0; i < iTotal; i++) {
                    bRet = mSharedPreferences.getBoolean(UserData.SCORINGMECH_TASK+i, false);
                    if(false == bRet) {
                        return bRet;
                    }
                }
                bRet = true;
            }
        }
        return bRet;
    }
    
    public static void setFinishTask(Context context, int iTask, int iTotal) {
        if(context == null) {
            return;
        }

        mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);

        int iState = mSharedPreferences.getInt(UserData.SCORINGMECH_STATE, 0);
        long lLastTime = getLastTime(context);
        long lCurTime = System.currentTimeMillis();

        // Ignores the task unless a window is open. Because && binds tighter than ||, the state 2
        // clause returns early only when 14 days have not passed and fewer than 20 opens were
        // counted.
        if((iState == 0) || (0 == lLastTime)
            || ((iState == 1) && !((1209600000 + lLastTime) < lCurTime))
            || ((iState == 2) && !((1209600000 + lLastTime) < lCurTime)
              && (false == isOpenAppTimes(context)))) {
            return;
        }
        else {
            // The total is overwritten on every call, so the latest caller's count decides how
            // many flags isFinishAllTask checks.
            mSharedPreferences.edit().putBoolean(UserData.SCORINGMECH_TASK+iTask, true).apply();
            mSharedPreferences.edit().putInt(UserData.SCORINGMECH_TOTALTASK, iTotal).apply();
        }
    }
    
    /**
     * Any key can be set this way; isFinishAllPrompt reads only SCORINGMECH_ISGFINISHED and
     * SCORINGMECH_ISFFINISHED.
     */
    public static void setFinishPrompt(Context context, String szPrompt) {
        if(context == null) {
            return;
        }
        
        mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
        mSharedPreferences.edit().putBoolean(szPrompt, true).apply();
    }
    
    /**
     * Alternates between prompt 1 and prompt 2 using the SHOWNEXT flag, falling back to the other
     * prompt when the preferred one is finished. Prompt 1 requires Google Play to be installed.
     */
    public static int isFinishAllPrompt(Context context) {
        int iShowNext = 0;
        if(context == null) {
            return iShowNext;
        }
        
        mSharedPreferences = context.getSharedPreferences(SCORINGMECH_DATA, 0);
        // Defaults to true, so a first call with Google Play present prefers prompt 1 and flips
        // the flag, and the next call prefers prompt 2.
        boolean bGoogle = mSharedPreferences.getBoolean(UserData.SCORINGMECH_SHOWNEXT, true);
        if(bGoogle && Util.isGooglePlayInstalled(context)) {
            mSharedPreferences.edit().putBoolean(UserData.SCORINGMECH_SHOWNEXT, false).apply();
            boolean isGFinished = mSharedPreferences.getBoolean(UserData.SCORINGMECH_ISGFINISHED, false);
            if(!isGFinished) {
                iShowNext = 1;
            } else {
                boolean isFFinished = mSharedPreferences.getBoolean(UserData.SCORINGMECH_ISFFINISHED, false);
                if(!isFFinished) {
                    iShowNext = 2;
                }
            }
        }
        else {
            // Also reached whenever Google Play is absent. Setting the flag back to true makes
            // prompt 1 preferred on the next call.
            mSharedPreferences.edit().putBoolean(UserData.SCORINGMECH_SHOWNEXT, true).apply();
            boolean isFFinished = mSharedPreferences.getBoolean(UserData.SCORINGMECH_ISFFINISHED, false);
            if(!isFFinished) {
                iShowNext = 2;
            } else {
                boolean isGFinished = mSharedPreferences.getBoolean(UserData.SCORINGMECH_ISGFINISHED, false);
                if(!isGFinished && Util.isGooglePlayInstalled(context)) {
                    iShowNext = 1;
                }
            }
        }
        return iShowNext;
    }
}
