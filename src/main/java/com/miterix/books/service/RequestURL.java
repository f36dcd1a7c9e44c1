/*
 * Holds the server base address, which is mutable, and fixed numeric status codes for request
 * outcomes.
 */
package com.miterix.books.service;

public class RequestURL  {
	public static String URL = "http://203.0.113.10:8080/ns";
	//请求成功时的返回码
	public final static int SUCCESS = 0;
	//无网络错误
	public final static int NET_ERROR = 2;
	//参数错误，日志、缓存和返回数据格式错误
	public final static int AbnormalParameter = 5;
	//访问失败
	public final static int FAILED = 110;

}
