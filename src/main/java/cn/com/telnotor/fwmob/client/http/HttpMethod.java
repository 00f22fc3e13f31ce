/*
 * Request methods compared against a request line; CONNECT switches HttpTransaction to tunneling.
 */
package cn.com.telnotor.fwmob.client.http;

/**
 * HTTP/1.1 请求方法
 */
public enum HttpMethod {
	GET,
	HEAD,
	POST,
	PUT,
	DELETE,
	CONNECT,
	OPTIONS,
	TRACE;
}
