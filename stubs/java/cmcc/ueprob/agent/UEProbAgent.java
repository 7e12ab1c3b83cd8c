// Stand-in for the China Mobile UEProb analytics SDK class cmcc.ueprob.agent.UEProbAgent (not served
// by any registry). It keeps its configuration and the screen last resumed; nothing is uploaded.
package cmcc.ueprob.agent;

import android.content.Context;

import org.json.JSONObject;

public class UEProbAgent {

	/** The configuration of the last InitialConfig call, for inspection. */
	public static JSONObject config;
	/** Class name of the screen between the last onResume and its onPause, or null. */
	public static String currentPage;

	public static void InitialConfig(JSONObject json) {
		config = json;
	}

	public static void onResume(Context context) {
		currentPage = context.getClass().getName();
	}

	public static void onPause(Context context) {
		if (context.getClass().getName().equals(currentPage)) {
			currentPage = null;
		}
	}
}
