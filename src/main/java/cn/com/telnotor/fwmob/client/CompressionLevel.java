/*
 * Maps each compression level to its one-letter text and back. toString returns that text, and a
 * static map keyed by toString lets fromString find the level from its text.
 */
package cn.com.telnotor.fwmob.client;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求头的压缩级别
 */
public enum CompressionLevel {
	O("O"),
	H("H"),
	M("M"),
	L("L"),
	D("D"),
	W("W");


	private static final Map<String, CompressionLevel> stringToEnum = new HashMap<String, CompressionLevel>();
	private String text;

	static {
	    for (CompressionLevel level : values()) {
	      stringToEnum.put(level.toString(), level);
	    }
	}
	
	private CompressionLevel(String s) {
		this.text = s;
	}
	   
	 public String getText() {
		 return this.text;
	 }
	 
	 /**
	  * Case-sensitive lookup: unknown or null text returns null.
	  */
	 public static CompressionLevel fromString(String s) {
		 return stringToEnum.get(s);
	 }

	 @Override
	 public String toString() {
		 return this.text;
	 }
}
