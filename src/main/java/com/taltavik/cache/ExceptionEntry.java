/*
 * Plain holder pairing a tag string with the exception it labels.
 */
package com.taltavik.cache;

final class ExceptionEntry{
	public String tag;
	public Exception exception;
	
	public ExceptionEntry(String tag, Exception exception){
		this.tag = tag;
		this.exception = exception;
	}
}
