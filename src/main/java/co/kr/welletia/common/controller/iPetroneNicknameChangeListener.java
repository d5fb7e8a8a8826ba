/*
 * Callback interface with a single no-argument notification for implementers.
 */
package co.kr.welletia.common.controller;

public interface iPetroneNicknameChangeListener
{
	void onPetroneNicknameChanged();
}
