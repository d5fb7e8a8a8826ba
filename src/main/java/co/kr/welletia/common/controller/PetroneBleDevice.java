/*
 * Holds what is known about one Bluetooth LE device found by a scan: name, address, alias, latest
 * signal strength with its time, and a favourite flag. A tick counter ages the signal. updateRssi
 * resets it with a fresh reading, and once updateTimer has run 100 times without one, rssi is
 * forced to -100. Being Serializable, an instance can be passed whole, private counter included.
 */
package co.kr.welletia.common.controller;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class PetroneBleDevice implements Serializable {
	public String name;
	public String address;
	public String aliasName;
	
	public boolean isConnected;
	public int rssi;
	public String broadcast;
	public long updateTime;
	
	public boolean isFavourite;
	/**
	 * Counts updateTimer ticks since the last updateRssi and stops at 100.
	 */
	private int timer;

	public PetroneBleDevice() {
		this(null);
	}
	public PetroneBleDevice(String addr) {
		this(null, addr);
	}
	/**
	 * Every constructor ends by setting aliasName to empty. Here rssi and updateTime stay 0,
	 * unlike the scan constructors, which stamp the current time.
	 */
	public PetroneBleDevice(String name, String addr) {
		this.name = name;
		address = addr;
		aliasName = "";
	}
	public PetroneBleDevice(String name, String address, int rssi, String broadcast) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		this.broadcast = broadcast;
		updateTime = System.currentTimeMillis();
		aliasName = "";
	}
	public PetroneBleDevice(String name, String address, int rssi, String broadcast, boolean isFavourite) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		this.broadcast = broadcast;
		updateTime = System.currentTimeMillis();
		this.isFavourite = isFavourite;
		aliasName = "";
	}

	public PetroneBleDevice(BluetoothDevice device, int rssi, String broadcast) {
		// getName can return null for a device that reports no name.
		this.name = device.getName();
		this.address = device.getAddress();
		this.rssi = rssi;
		this.broadcast = broadcast;
		updateTime = System.currentTimeMillis();
		aliasName = "";
	}
	public PetroneBleDevice(BluetoothDevice device, int rssi) {
		this.name = device.getName();
		this.address = device.getAddress();
		this.rssi = rssi;
		updateTime = System.currentTimeMillis();
		aliasName = "";
	}

	/**
	 * Starting from 0, calls 1 to 100 raise timer to 100, and the 101st sets rssi to -100. Later
	 * calls keep setting it until updateRssi resets timer.
	 */
	public void updateTimer(){
		if(timer < 100){
			timer++;
		}else{
			rssi= -100;
		}
	}

	/**
	 * Leaves updateTime unchanged; only the constructors set it.
	 */
	public void updateRssi(int rssi){
		timer = 0;
		this.rssi = rssi;
	}

}
