/*
 * Holds four directional pattern values; the constructor calls init, which sets each one to 50.
 */
package co.kr.welletia.common.controller;

public class SettingPattern
{
    // pattern settings
    public int upward;
    public int downward;
    public int leftward;
    public int rightward;

    public SettingPattern()
    {
        init();
    }

    public void init()
    {
        upward = 50;
        downward = 50;
        leftward = 50;
        rightward = 50;
    }
}
