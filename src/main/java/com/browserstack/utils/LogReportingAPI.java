package com.browserstack.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the observability messages through the agent's logger.
 */
public class LogReportingAPI {
    private static final Logger logger = LoggerFactory.getLogger(LogReportingAPI.class);

    /**
     * Messages go out at debug level, or at info level when shown to the user.
     */
    public static void observabilityDebug(String message, boolean showToUser) {
        if (showToUser) {
            logger.info(message.trim());
        } else {
            logger.debug(message.trim());
        }
    }
}
