/*
 * Holds one battle item's definition (stat modifiers, per-axis speeds, rates, locks and
 * directions, status flags, HP/TP checks and timing), built from a JSON object, copied from
 * another item, or left at defaults. Apart from the running timer, fields are set only in the
 * constructors and read through getters. updateDeltaTime advances the timer and isTimeOver checks
 * it. A caller that wants a fresh timer for an item should take a copy, which starts its elapsed
 * time at zero.
 */
package co.kr.welletia.common.controller;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BattleItemInfo {
	int itemID = 0;
	int equipStyle = 0;
	int startType = 0;
	int effectType = 0;
	int useStyle = 0;
	int processMode = 0;
	int range = 0;
	int attack = 0;
	int attackPercent = 0;
	int defence = 0;
	int defencePercent = 0;
	int damage = 0;
	int damagePercent = 0;
	float throttleSpeed = 0;
	float yawSpeed = 0;
	float pitchSpeed = 0;
	float rollSpeed = 0;
	float throttleRate = 0;
	float yawRate = 0;
	float pitchRate = 0;
	float rollRate = 0;
	boolean throttleLock = false;
	boolean yawLock = false;
	boolean pitchLock = false;
	boolean rollLock = false;
	boolean throttleDirection = false;
	boolean yawDirection = false;
	boolean pitchDirection = false;
	boolean rollDirection = false;
	boolean clearDebuff = false;
	boolean disableAttack = false;
	boolean invincible = false;
	boolean changeTeam = false;
	int useTP = 0;
	int applyRange = 0;
	int checkHP = 0;
	int checkTP = 0;
	int hpUpDown = 0;
	int tpUpDown = 0;
	float durationTime = 0;
	float coolTime = 0;
	/**
	 * Elapsed time since the item took effect. Every constructor starts it at zero, and only
	 * updateDeltaTime changes it afterwards.
	 */
	float deltaTime = 0;
	/**
	 * The three strings have no field initializer, so they stay null unless a constructor assigns
	 * them.
	 */
	String iconSprite;
	String title;
	String description;

	/**
	 * Default item has zero numbers, false flags and empty strings. Its durationTime is zero, so
	 * isTimeOver always returns false for it.
	 */
	public BattleItemInfo() {
		this.iconSprite = "";
		this.title = "";
		this.description = "";
	}

	/**
	 * Copies every definition field from item. The Strings are shared references, which is
	 * harmless because Java strings are immutable.
	 */
	public BattleItemInfo(BattleItemInfo item) {
		this.itemID = item.itemID;
		this.equipStyle = item.equipStyle;
		this.startType = item.startType;
		this.effectType = item.effectType;
		this.useStyle = item.useStyle;
		this.processMode = item.processMode;
		this.range = item.range;
		this.attack = item.attack;
		this.attackPercent = item.attackPercent;
		this.defence = item.defence;
		this.defencePercent = item.defencePercent;
		this.damage = item.damage;
		this.damagePercent = item.damagePercent;
		this.throttleSpeed = item.throttleSpeed;
		this.yawSpeed = item.yawSpeed;
		this.pitchSpeed = item.pitchSpeed;
		this.rollSpeed = item.rollSpeed;
		this.throttleRate = item.throttleRate;
		this.yawRate = item.yawRate;
		this.pitchRate = item.pitchRate;
		this.rollRate = item.rollRate;
		this.throttleLock = item.throttleLock;
		this.yawLock = item.yawLock;
		this.pitchLock = item.pitchLock;
		this.rollLock = item.rollLock;
		this.throttleDirection = item.throttleDirection;
		this.yawDirection = item.yawDirection;
		this.pitchDirection = item.pitchDirection;
		this.rollDirection = item.rollDirection;
		this.clearDebuff = item.clearDebuff;
		this.disableAttack = item.disableAttack;
		this.invincible = item.invincible;
		this.changeTeam = item.changeTeam;
		this.useTP = item.useTP;
		this.applyRange = item.applyRange;
		this.checkHP = item.checkHP;
		this.checkTP = item.checkTP;
		this.hpUpDown = item.hpUpDown;
		this.tpUpDown = item.tpUpDown;
		this.durationTime = item.durationTime;
		this.coolTime = item.coolTime;
		this.deltaTime = 0; // never clone delta time
		this.iconSprite = item.iconSprite;
		this.title = item.title;
		this.description = item.description;
	}

	/**
	 * Reads each field by its exact key. Every key is required, since the get* calls throw
	 * JSONException on a missing or unconvertible value.
	 */
	public BattleItemInfo(JSONObject obj) {
		try {
			this.itemID = obj.getInt("itemID");
			this.equipStyle = obj.getInt("equipStyle");
			this.startType = obj.getInt("startType");
			this.effectType = obj.getInt("effectType");
			this.useStyle = obj.getInt("useStyle");
			this.processMode = obj.getInt("processMode");
			this.range = obj.getInt("range");
			this.attack = obj.getInt("attack");
			this.attackPercent = obj.getInt("attackPercent");
			this.defence = obj.getInt("defence");
			this.defencePercent = obj.getInt("defencePercent");
			this.damage = obj.getInt("damage");
			this.damagePercent = obj.getInt("damagePercent");
			// Speeds are read with getInt and widened to float, so a fractional JSON value such as
			// 2.5 arrives as 2.0. The rates below keep their fractions because they use getDouble.
			this.throttleSpeed = (float)obj.getInt("throttleSpeed");
			this.yawSpeed = (float)obj.getInt("yawSpeed");
			this.pitchSpeed = (float)obj.getInt("pitchSpeed");
			this.rollSpeed = (float)obj.getInt("rollSpeed");
			this.throttleRate = (float)obj.getDouble("throttleRate");
			this.yawRate = (float)obj.getDouble("yawRate");
			this.pitchRate = (float)obj.getDouble("pitchRate");
			this.rollRate = (float)obj.getDouble("rollRate");
			this.throttleLock = obj.getBoolean("throttleLock");
			this.yawLock = obj.getBoolean("yawLock");
			this.pitchLock = obj.getBoolean("pitchLock");
			this.rollLock = obj.getBoolean("rollLock");
			this.throttleDirection = obj.getBoolean("throttleDirection");
			this.yawDirection = obj.getBoolean("yawDirection");
			this.pitchDirection = obj.getBoolean("pitchDirection");
			this.rollDirection = obj.getBoolean("rollDirection");
			this.clearDebuff = obj.getBoolean("clearDebuff");
			this.disableAttack = obj.getBoolean("disableAttack");
			this.invincible = obj.getBoolean("invincible");
			this.changeTeam = obj.getBoolean("changeTeam");
			this.useTP = obj.getInt("useTP");
			this.applyRange = obj.getInt("applyRange");
			this.checkHP = obj.getInt("checkHP");
			this.checkTP = obj.getInt("checkTP");
			this.hpUpDown = obj.getInt("hpUpDown");
			this.tpUpDown = obj.getInt("tpUpDown");
			this.durationTime = (float)obj.getDouble("durationTime");
			// coolTime also goes through getInt, so it holds whole numbers only, unlike
			// durationTime.
			this.coolTime = (float)obj.getInt("coolTime");
			this.deltaTime = 0;
			this.iconSprite = obj.getString("iconSprite");
			this.title = obj.getString("title");
			this.description = obj.getString("description");
		} catch (JSONException e) {
			Log.v("PETRONE", "Battle item loading exception!");
		}
	}

	public int getItemID() { return itemID; }
	public int getEquipStyle() { return equipStyle; }
	public int getStartType() { return startType; }
	public int getEffectType() { return effectType; }
	public int getUseStyle() { return useStyle; }
	public int getProcessMode() { return processMode; }
	public int getRange() { return range; }
	public int getAttack() { return attack; }
	public int getAttackPercent() { return attackPercent; }
	public int getDefence() { return defence; }
	public int getDefencePercent() { return defencePercent; }
	public int getDamage() { return damage; }
	public int getDamagePercent() { return damagePercent; }
	public float getThrottleSpeed() { return throttleSpeed; }
	public float getYawSpeed() { return yawSpeed; }
	public float getPitchSpeed() { return pitchSpeed; }
	public float getRollSpeed() { return rollSpeed; }
	public float getThrottleRate() { return throttleRate; }
	public float getYawRate() { return yawRate; }
	public float getPitchRate() { return pitchRate; }
	public float getRollRate() { return rollRate; }
	public boolean getThrottleLock() { return throttleLock; }
	public boolean getYawLock() { return yawLock; }
	public boolean getPitchLock() { return pitchLock; }
	public boolean getRollLock() { return rollLock; }
	public boolean getThrottleDirection() { return throttleDirection; }
	public boolean getYawDirection() { return yawDirection; }
	public boolean getPitchDirection() { return pitchDirection; }
	public boolean getRollDirection() { return rollDirection; }
	public boolean getClearDebuff() { return clearDebuff; }
	public boolean getDisableAttack() { return disableAttack; }
	public boolean getInvincible() { return invincible; }
	public boolean getChangeTeam() { return changeTeam; }
	public int getUseTP() { return useTP; }
	public int getApplyRange() { return applyRange; }
	public int getCheckHP() { return checkHP; }
	public int getCheckTP() { return checkTP; }
	public int getHpUpDown() { return hpUpDown; }
	public int getTpUpDown() { return tpUpDown; }
	public float getDurationTime() { return durationTime; }
	public float getCoolTime() { return coolTime; }
	public String getIconSprite() { return iconSprite; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }

	/**
	 * Adds delta to the elapsed time with no clamping. It must be in the same units as
	 * durationTime, because isTimeOver compares the two directly.
	 */
	public void updateDeltaTime(float delta)
	{
		deltaTime += delta;
	}
	public boolean isTimeOver()
	{
		// A non-positive duration means the item never expires. For example, durationTime 3.0 with
		// three updates of 1.0 gives deltaTime 3.0, which is >= 3.0, so this returns true.
		if (durationTime > 0f && deltaTime >= durationTime) return true;
		return false;
	}
}
