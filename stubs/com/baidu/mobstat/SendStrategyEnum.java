/*
 * Stand-in for Baidu mobstat (com.baidu.mobstat), which no registry reached here serves: the send
 * strategy Statistics names; the stand-in StatService sends nothing under any strategy.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START
}
