/*
 * An empty interface that declares no methods, so implementing it requires none.
 */
package co.kr.welletia.common.view;

public interface iPetroneMenuListener {
}
