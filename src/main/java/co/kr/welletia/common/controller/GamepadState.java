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
	
	/**
	 * The copy does not carry gamepadMode, so it always starts with gamepadMode false.
	 */
	public GamepadState Clone()
	{
		GamepadState t = new GamepadState();
		
		t.xLeft = this.xLeft;
		t.yLeft = this.yLeft;
		t.xRight = this.xRight;
		t.yRight = this.yRight;
		t.shot = this.shot;
		
		return t;
	}
}
