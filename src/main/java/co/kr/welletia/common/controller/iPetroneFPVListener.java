/*
 * Callbacks from the video controller for each new frame and for first-frame setup.
 */
package co.kr.welletia.common.controller;

public interface iPetroneFPVListener
{
	public void updateFrame();
	
	public void connectionCompleteFPV();
}
