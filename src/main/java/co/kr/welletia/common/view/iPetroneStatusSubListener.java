/*
 * Status callbacks that pass the absolute sensor and turnover flags, a raw IR byte buffer, integer
 * status and mode, and firmware major, minor, name and device name.
 */
package co.kr.welletia.common.view;

public interface iPetroneStatusSubListener {
    void UpdatePetroneAbsolute(boolean absoluteSensor);

    void UpdatePetroneTurnover(boolean turnOverd);

    void RecvPetroneIR(byte[] irBuffer);

    void UpdatePetroneStatus( final int status);

    void UpdatePetroneFirmware( final int fwMajor,  final int fwMinor,  final String fwName,  final String deviceName);

    void UpdatePetroneMode( final int mode);
}
