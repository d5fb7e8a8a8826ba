// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: there is no Unity game here,
// so each message meant for a game object is printed to stdout and nothing else is kept.
package com.unity3d.player;

import android.app.Activity;

/**
 * Not a view here, where Unity's UnityPlayer is a FrameLayout.
 */
public class UnityPlayer {

    /** The activity the game runs in; UnityPlayerNativeActivity sets it when it is created. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
