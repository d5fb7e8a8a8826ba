/*
 * Battle phases of a player, each paired with a fixed integer code from 0 to 6.
 */
package co.kr.welletia.common.view;

public enum BattleStatus
{
	NONE(0),
	WAIT(1),
	READY(2),
	START(3),
	BATTLE(4),
	DOWN(5),
	END(6)
	;
	
	private int status;
	BattleStatus(int status)
	{
		this.status = status;
	}
	
	public int getStatus()
	{
		return status;
	}
}
