/*
 * Holds four RGB colors, one per field, each kept as separate red, green and blue components.
 * ColorRGB is a non-static inner class, so each instance is created through a SettingColor, and
 * the copy constructors give fully independent copies.
 */
package co.kr.welletia.common.controller;

public class SettingColor {
    public class ColorRGB {
        public int red;
        public int green;
        public int blue;

        public ColorRGB() {
            init();
        }

        public ColorRGB(ColorRGB prev) {
            red = prev.red;
            green = prev.green;
            blue = prev.blue;
        }

        public void init() {
            red = 0;
            green = 0;
            blue = 0;
        }

        public void parse(int color) {
            // Alpha is discarded: 0xFFFF0000 gives red 255, green 0 and blue 0.
            red = (color >> 16) & 0xFF;
            green = (color >> 8) & 0xFF;
            blue = color & 0xFF;
        }

        public int toInt() {
            // Alpha is always written as 0xFF; components above 255 would overlap the neighbouring
            // channels.
            return (0xFF << 24) | (red << 16) | (green << 8) | blue;
        }
    }

    public ColorRGB flightEye;
    public ColorRGB flightArm;
    public ColorRGB driveEye;
    public ColorRGB driveArm;

    public SettingColor() {
        flightEye = new ColorRGB();
        flightArm = new ColorRGB();
        driveEye = new ColorRGB();
        driveArm = new ColorRGB();
    }

    public SettingColor(SettingColor prev) {
        flightEye = new ColorRGB(prev.flightEye);
        flightArm = new ColorRGB(prev.flightArm);
        driveEye = new ColorRGB(prev.driveEye);
        driveArm = new ColorRGB(prev.driveArm);
    }

    public void init() {
        // Unlike the constructor, which leaves all four colors black, this sets both flight colors
        // to red and both drive colors to blue.
        flightEye.parse(0xFFFF0000);
        flightArm.parse(0xFFFF0000);
        driveEye.parse(0xFF0000FF);
        driveArm.parse(0xFF0000FF);
    }
}
