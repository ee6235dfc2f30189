/*
 * Holds the string keys for values stored through SavePreferences. UrlService reads the server
 * address with IP and PORT, and JsonService stores the user id under SYSUSERID.
 */
package com.alderen.utils;

public class Const {
	
	public static final String PFNAME = "config";
	public static final String ISFIRST = "isfirst";
	public static final String ISLOGIN = "islogin";
	public static final String IP = "ip";
	public static final String PORT = "port";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String ISREMEMBER = "isremember";
	public static final String ISADMIN = "isadmin";
	public static final String ISAFTERJULY = "isafterjuly";
	/**
	 * The stored key is "userid", not the "sysuserid" field name used in the JSON reply.
	 */
	public static final String SYSUSERID = "userid";
}
