/*
 * Static console logger filtered by a bit mask: log prints a message with its level's bracketed
 * prefix only when that level's bit is set in enabledMask. logException writes a framed block at
 * error level around the exception's stack trace.
 */
package com.taltavik.cache;

public final class Logger {
	
	/**
	 * Each level is a distinct bit so levels can be OR-ed into enabledMask; for example 0x05
	 * enables info and error.
	 */
	public static final short LEVEL_INFO 		= 0x01;
	public static final short LEVEL_WARNING 	= 0x02;
	public static final short LEVEL_ERROR 		= 0x04;
	public static final short LEVEL_USER_A 		= 0x08;
	public static final short LEVEL_USER_B 		= 0x10;
	public static final short LEVEL_USER_C 		= 0x20;
	public static final short LEVEL_USER_D 		= 0x40;
	public static final short LEVEL_AD_MANAGER 	= 0x80;
	
	// Bit mask of enabled levels
	public static short enabledMask;
	
	public static void log(String msg, short level){
		if((enabledMask & level) != 0){
			String logPrefix = null;
			// The prefix is picked by exact match, so level should be one of the constants;
			// LEVEL_USER_A (0x08) prints "[USER_A] " before the message.
			switch(level){
			case LEVEL_AD_MANAGER:
				logPrefix = "[AD_MANAGER] ";
				break;
			case LEVEL_INFO:
				logPrefix = "[INFO] ";
				break;
			case LEVEL_WARNING:
				logPrefix = "[WARNING] ";
				break;
			case LEVEL_ERROR:
				logPrefix = "[ERROR] ";
				break;
			case LEVEL_USER_A:
				logPrefix = "[USER_A] ";
				break;
			case LEVEL_USER_B:
				logPrefix = "[USER_B] ";
				break;
			case LEVEL_USER_C:
				logPrefix = "[USER_C] ";
				break;
			case LEVEL_USER_D:
				logPrefix = "[USER_D] ";
				break;
			}
			System.out.println(logPrefix + msg);
		}
	}
	
	public static void logException(String tag, Exception e){
		log("=========================Exception==============================", LEVEL_ERROR);
		log("TAG:\t" + tag, LEVEL_ERROR);
		log("EXCEPTION:\t" + e, LEVEL_ERROR);
		log("STACK_TRACE:\t", LEVEL_ERROR);
		// printStackTrace writes to System.err without checking the mask, so the trace appears
		// even when error level is disabled and the frame lines are not.
		e.printStackTrace();
		log("====================================================================", LEVEL_ERROR);
	}
}
