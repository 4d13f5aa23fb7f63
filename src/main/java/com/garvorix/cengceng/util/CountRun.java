/*
 * Runnable whose run method does nothing when executed.
 */
package com.garvorix.cengceng.util;

public class CountRun implements Runnable{
	
	@Override
	public void run() {
	}
}
