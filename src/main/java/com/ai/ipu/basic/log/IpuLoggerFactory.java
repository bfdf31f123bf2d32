package com.ai.ipu.basic.log;

/**
 * Creates the logger that a class keeps in its log field.
 */
public class IpuLoggerFactory {

    /**
     * clazz is ignored; each call returns a new, separate logger.
     */
    public static ILogger createLogger(Class<?> clazz) {
        return new ILogger() {
        };
    }

}
