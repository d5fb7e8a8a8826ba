/*
 * Callbacks that pass integer status, battery percent and mode values.
 */
package co.kr.welletia.common.view;

public interface iPetroneStatusListener {
    void UpdatePetroneStatus( final int status);

    void UpdatePetroneBattery( final int percent);

    void UpdatePetroneMode( final int mode);
}
