// Stand-in for the China Mobile UEProb analytics SDK class cmcc.ueprob.agent.UEProbAgent (not served
// by any registry). Its calls do nothing; nothing is recorded or uploaded.
package cmcc.ueprob.agent;

import android.content.Context;

import org.json.JSONObject;

public class UEProbAgent {

	public static void InitialConfig(JSONObject json) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
