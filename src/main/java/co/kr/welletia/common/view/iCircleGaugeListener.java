/*
 * A single callback that passes one integer value to its implementer.
 */
package co.kr.welletia.common.view;

public interface iCircleGaugeListener {
    void UpdateValue(int value);
}
