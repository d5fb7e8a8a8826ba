/*
 * Holds one battle participant's stats and state, filled either from explicit values or from a
 * JSON object. The character type drives a fixed stat table in setPlayer(int). The other setters
 * call it last, so it can overwrite HP values they have just stored. HP and TP gains are capped at
 * their maxima, but there is no lower bound.
 */
package co.kr.welletia.common.view;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BattlePlayer {
	// value
	public int	atk;
	public int def;
	// init
	public String mNickname;
	public int mHP;
	public int maxHP;
	public int mTP;
	public int maxTP;
	public boolean mRedTeam;
	public byte mCharacter;
	public int mUID;
	public int mLevel;
	public int mScore;
	public int mKill;
	public BattleStatus mStatus;
	public boolean ready;
	public BattlePlayer()
	{
	}
	//캐릭터 타입
	public void setPlayer(int type)
	{
		// Stats reset only when the type changes, so passing the current type keeps the current HP
		// and TP. The int is cut to a byte first, so 257 acts as 1.
		if(mCharacter != (byte)type)
		{
			mCharacter = (byte)type;
			switch(mCharacter)
			{
			case 1:
				atk = 100;
				def = 50;
				mTP = 750;
				maxTP = 750;
				mHP = 300;
				maxHP = 300;
				break;
			case 2:
				atk = 75;
				def = 100;
				mTP = 500;
				maxTP = 500;
				mHP = 300;
				maxHP = 300;
				break;
			case 3:
				atk = 50;
				def = 75;
				mTP = 1000;
				maxTP = 1000;
				mHP = 300;
				maxHP = 300;
				break;
			// Any type other than 1, 2 or 3, including 0 from clear, sets every stat to 1.
			default:
				atk = 1;
				def = 1;
				mTP	= 1;
				maxTP = 1;
				mHP = 1;
				maxHP = 1;
			}
		}
		
	}
	//팀 선택
	public void setTeam(boolean redTeam)
	{
		mRedTeam = redTeam;
	}
	//팀 정보
	public boolean getTeam()
	{
		return mRedTeam;
	}
	//캐릭터 타입 표시
	public byte getCharacter()
	{
		return mCharacter;
	}
	//닉네임
	public String getNickname()
	{
		return mNickname;
	}
	//레벨
	public int getLevel()
	{
		return mLevel;
	}
	//준비완료 상태
	public boolean getReady()
	{
		return ready;
	}
	//전투력
	public void setATK(int atk)
	{
		this.atk = atk;
	}
	//방어력
	public void setDEF(int def)
	{
		this.def = def;
	}
	
	public void setPlayer(boolean team, int uid, String nickname, int maxHP, int hp, int charac, int level)
	{
		mRedTeam = team;
		mUID = uid;
		mNickname = nickname;
		this.maxHP = maxHP;
		this.mHP = hp;
		mLevel = level;
		mScore = 0;
		mKill = 0;
		ready = false;
		// Runs last: if charac differs from the current character, the table overwrites the hp and
		// maxHP just set with 300 and 300.
		setPlayer(charac);
	}
	
	public void clear()
	{
		mUID = 0;
		mNickname = "";
		maxHP = 0;
		mHP = 0;
		mLevel = 0;
		mScore = 0;
		mKill = 0;
		ready = false;
		// Team and mStatus are left as they were.
		setPlayer(0);
	}
	
	public void setPlayer(boolean team, JSONObject json)
	{
		mRedTeam = team;
		try
		{
			mStatus = BattleStatus.READY;
			// Keys are read in order; a missing or mistyped key stops reading and is logged,
			// leaving earlier fields updated and later ones unchanged.
			mUID = json.getInt("uid");
			mNickname = json.getString("name");
			mLevel = json.getInt("level");
			mHP = json.getInt("hp");
			maxHP = json.getInt("mhp");
			mKill = json.getInt("kill");
			mScore = json.getInt("score");
			ready = json.getBoolean("ready");
			if(ready)
				mStatus = BattleStatus.BATTLE;
			setPlayer(json.getInt("mode"));
		} catch (JSONException e) {
			Log.d("BattlePlayer", e.toString());
		}
	}
	
	public int getUID()
	{
		return mUID;
	}
	//유저 HP
	public int getHP()
	{
		return mHP;
	}
	//최대 HP
	public int getMaxHP()
	{
		return maxHP;
	}
	//최대 TP
	public int getMaxTP()
	{
		return maxTP;
	}
	//HP 채우기
	public void addHP(int value)
	{
		mHP += value;
		if(mHP > maxHP)
		{
			mHP = maxHP;
		}
	}
	//TP
	public int getTP()
	{
		return mTP;
	}
	//TP 채우기
	public void addTP(int value)
	{
		mTP += value;
		if(mTP > maxTP)
		{
			mTP = maxTP;
		}
	}
	//최대 HP 변경
	public void updateMHP(int value)
	{
		// Negative values shrink the maximum and positive ones heal; e.g. maxHP 300, mHP 300 and
		// value -50 give maxHP 250, and mHP is clamped to 250.
		if(value < 0)
		{
			maxHP += value;
		}
		else
		{
			mHP += value;
		}
		
		if(mHP > maxHP)
		{
			mHP = maxHP;
		}
	}
	//최대 TP 변경
	public void updateMTP(int value)
	{
		if(value < 0)
		{
			maxTP += value;
		}
		else
		{
			mTP += value;
		}
		
		if(mTP > maxTP)
		{
			mTP = maxTP;
		}
	}
	//전투력
	public int getATK()
	{
		return atk;
	}
	//방어력
	public int getDEF()
	{
		return def;
	}
	//점수
	public int getScore()
	{
		return mScore;
	}
	//킬 스코어
	public int getKill()
	{
		return mKill;
	}
}
