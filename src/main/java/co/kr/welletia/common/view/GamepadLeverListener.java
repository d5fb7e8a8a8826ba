/*
 * Turns lever callbacks into GamepadController calls chosen by view id. Movement on leverLeft or
 * leverRight becomes a stick position in -100..100, release resets that stick to 0,0, and a press
 * triggers buttonDown(1) only for leverRight.
 */
package co.kr.welletia.common.view;

import android.view.View;

import co.kr.welletia.common.controller.GamepadController;
import co.kr.welletia.petrone.R;

public class GamepadLeverListener implements OnLeverListener {
    GamepadController gc = GamepadController.getInstance();

    @Override
    public void onButtonDown( View view ) {
        switch(view.getId()) {
            case R.id.leverRight:
                gc.buttonDown(1);
                break;
        }
    }

    @Override
    public void onButtonUp( View view ) {
        switch(view.getId()) {
            case R.id.leverLeft:
                gc.setLeftPos(0, 0);
                break;
            case R.id.leverRight:
                gc.setRightPos(0, 0);
                break;
        }
    }

    @Override
    public void onButtonMove( View view, int x, int y ) {
        // Full deflection is half the view width minus 50 pixels: on a 300-pixel view maxValue is
        // 100, so an offset of 150 scales to 150 and is clamped to 100.
        int maxValue = (view.getRight() - view.getLeft()) / 2 - 50;
        int scaledX = Math.max( Math.min( x*100/maxValue,  100 ), -100);
        int scaledY = Math.max( Math.min( y*100/maxValue, 100 ), -100);

        switch(view.getId()) {
            case R.id.leverLeft:
                gc.setLeftPos(scaledX, scaledY);
                break;
            case R.id.leverRight:
                gc.setRightPos(scaledX, scaledY);
                break;
        }
    }
}
