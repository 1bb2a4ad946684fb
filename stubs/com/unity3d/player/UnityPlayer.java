// Stand-in for Unity's player, which is a whole engine and is not rebuilt here. It holds only the
// member this plug-in reads: the game's activity, set by the host (here the example and the tests).
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
