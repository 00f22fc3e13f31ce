/*
 * Logger compares ordinals, so the declaration order sets which messages pass.
 */
package cn.com.telnotor.fwmob.logger;

/**
 * 日志级别, 由低到高; DISABLE 关闭全部日志.
 */
public enum FWLogLevel {
	VERBOSE,
	DEBUG,
	INFO,
	WARN,
	ERROR,
	DISABLE;
}
