/*
 * Compares device items by getRssi so that larger values sort first; for example -40 comes before
 * -70 because the first branch returns -1.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;

import java.util.Comparator;

// [对蓝牙设备列表根据信号强度降序排列]
public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem>{
    
	// 自定义比较方法
    @Override
    public int compare(BleDeviceItem bdItem1, BleDeviceItem bdItem2) {
        if(bdItem1.getRssi() > bdItem2.getRssi()){
            return -1;
        }else if(bdItem1.getRssi() < bdItem2.getRssi()){
            return 1;
        }
        return 0;
    }
}
