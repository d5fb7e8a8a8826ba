/*
 * Callbacks that each pass one integer trim: four flight axes and one drive left-right axis.
 */
package co.kr.welletia.common.view;

public interface iPetroneTrimListener {
    void updateFlightTrimUpDown(int trimUpDown);

    void updateFlightTrimFrontRear(int trimFrontRear);

    void updateFlightTrimLeftRight(int trimLeftRight);

    void updateFlightTrimTurn(int trimTurn);

    void updateDriveTrimLeftRight(int trimLeftRight);
}
