/*
 * Gives SLF4J loggers named after the class, so a log level can be set for each class.
 */
package com.lanteza.wms.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMSLoggerFactory
{
	// A null class logs as com.lanteza.wms, the parent of the class loggers, so one setting turns on all.
	public static Logger getLogger(Class<?> logClass)
	{
		return LoggerFactory.getLogger(logClass == null ? "com.lanteza.wms" : logClass.getName());
	}
}
