package co.kr.welletia.common.controller;

/**
 * Battle server events. Most hand over the received message text.
 */
public interface iPetroneBattleNetworkListener
{
	void onJoinRoom(String message);
	//연결 끊김
	void onDisconnectFromServer();
	void onChangeTeam(String message);
	//캐릭터 선택
	void onChangeMode(String message);
	//아이템 사용
	void onUseItem(String message);
	// 게임 시작
	void onStartBattle();
	// 게임 끝
	void onEndBattle(boolean win);
	//방 정보 받음
	void onRecvRoominfo();
	//게임 시작 준비 완료
	void onReady(String message);
}
