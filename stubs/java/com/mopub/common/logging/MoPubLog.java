// Stand-in for MoPub's MoPubLog: only the log level enum the app passes to SdkConfiguration.
package com.mopub.common.logging;

public class MoPubLog {

    public enum LogLevel {
        INFO
    }
}
