package com.lanratra.ibraceletplus.ccband;

/**
 * A band: the current one (IBraceletplusSQLiteHelper.getBleDeviceInfo), a bound one
 * (getBindedDevices, nickname = alias) or one found by a scan (with its rssi).
 */
public class BleDeviceItem {
	private String bleDeviceName;
	private String bleDeviceAddress;
	private String nickname;
	private String timestamp;
	private int rssi;
	private String type;

	public BleDeviceItem(String name, String address, String nickname, String timestamp, int rssi, String type) {
		this.bleDeviceName = name;
		this.bleDeviceAddress = address;
		this.nickname = nickname;
		this.timestamp = timestamp;
		this.rssi = rssi;
		this.type = type;
	}

	public String getBleDeviceName() {
		return bleDeviceName;
	}

	public void setBleDeviceName(String name) {
		this.bleDeviceName = name;
	}

	public String getBleDeviceAddress() {
		return bleDeviceAddress;
	}

	public String getNickname() {
		return nickname;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
}
