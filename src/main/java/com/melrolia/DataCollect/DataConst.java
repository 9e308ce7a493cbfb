package com.melrolia.DataCollect;

public class DataConst {

    /**
     * When collected data would be sent: at every app launch, or every given period.
     */
    public enum SendStrategy {
        APP_LAUNCH,
        PERIOD
    }
}
