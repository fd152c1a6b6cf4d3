// Stand-in for the Unity engine's UnityPlayer (stubs/): the engine is not rebuilt here. Each message
// the bridge sends to the game is printed and logged under the tag "Unity" instead.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("Unity <- " + line);
        Log.i("Unity", line);
    }
}
