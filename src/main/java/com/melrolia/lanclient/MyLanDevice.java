/*
 * Plain holder for a LAN device's id, name, addresses and protocol.
 */
package com.melrolia.lanclient;

public class MyLanDevice {
	public long id;// id
	public String name;
	public String ip;// ip
	public String mac;// mac
	public long protocol;
}
