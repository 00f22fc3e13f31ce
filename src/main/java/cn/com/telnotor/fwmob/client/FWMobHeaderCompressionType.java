/*
 * Selects which gzip flags MaaHttpTransaction sets on each request.
 */
package cn.com.telnotor.fwmob.client;

/**
 * 压缩方式: m 压缩请求头和内容 (向源站请求gzip并解压), M 只解压内容.
 */
public enum FWMobHeaderCompressionType {
	M,
	m;
}
