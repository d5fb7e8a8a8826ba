package co.kr.welletia.common.controller;

/**
 * Connection state events for the Petrone link and its FPV stream.
 */
public interface iPetroneConnectionListener
{
	//패트론 연결
	public void onPetroneConnected();
	//패트론 연결 끊김
	public void onPetroneDisconnected();
	//패트론, fpv 연결 끊김
	public void onPetroneFPVConnectionError();
}
