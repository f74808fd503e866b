/*
 * Stand-in for the device firmware's android.util.secutil.Log, which no package serves:
 * secD, secI and i hand each message on to android.util.Log.
 */
package android.util.secutil;

public final class Log {

	public static int secD(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int secI(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}
}
