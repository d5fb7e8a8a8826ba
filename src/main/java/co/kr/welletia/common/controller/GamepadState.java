/*
 * Holds raw stick values and the gamepadMode and shot flags that GamepadController reads and
 * changes; Clone copies the sticks and shot, leaving gamepadMode false.
 */
package co.kr.welletia.common.controller;

final public class GamepadState {
	public boolean gamepadMode = false;
	public boolean shot = false;
	
	public int xLeft = 0;
	public int xRight = 0;
	public int yLeft = 0;
	public int yRight = 0;
	
	public GamepadState() {
		super();
	}
	
	public GamepadState Clone()
	{
		GamepadState copy = new GamepadState();
		
		copy.xLeft = this.xLeft;
		copy.yLeft = this.yLeft;
		copy.xRight = this.xRight;
		copy.yRight = this.yRight;
		copy.shot = this.shot;
		
		return copy;
	}
}
