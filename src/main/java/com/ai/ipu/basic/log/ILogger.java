package com.ai.ipu.basic.log;

/**
 * Logger from IpuLoggerFactory; its holders call no method of it yet.
 */
public interface ILogger {
}
