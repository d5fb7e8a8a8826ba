package co.kr.welletia.common.controller;

import android.view.View;

/**
 * Receives the list item view the user picked as a device.
 */
public interface iPetroneBLEListener
{
	// 리스트 선택된 디바이스
	void setSelectBLEDevice(View v);
}
