/*
 * Callbacks for a lever press, a move given as pixel offsets from centre, and a release.
 */
package co.kr.welletia.common.view;

import android.view.View;

public interface OnLeverListener
{
	void	onButtonDown( View view );
	void	onButtonMove( View view, int x, int y );
	void	onButtonUp( View view );

}
