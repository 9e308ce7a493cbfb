/*
 * Holds one public string constant whose value is the cloud flag key.
 */
package com.melrolia.cloudagent2v;

public class AppidFlag {
	public static final String FLAG_CLOUD = "flag_cloud";
}
