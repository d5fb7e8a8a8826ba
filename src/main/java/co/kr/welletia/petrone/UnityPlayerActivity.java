/*
 * Unity's native player activity with no behavior of its own.
 */
package co.kr.welletia.petrone;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
	
	
}
