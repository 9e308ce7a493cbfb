/*
 * Plain holder for one row of the provider's user table, filled by LanDeviceUtil.resetUser.
 */
package com.melrolia.lanclient;

public class MyLanUser {
	public long id;// id
	public String name;
	public String ip;// ip
	public String mac;// mac
	public String deviceName;
	public long protocol;
	public long deviceId;
	public long current;
	public String domainName;
	public boolean available;
}
