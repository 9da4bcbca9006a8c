package com.taltavik.riextensions.ui.dialogbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ButtonSpec
{
	String text;
	JSONArray actions;

	ButtonSpec(JSONObject spec) throws JSONException
	{
		// A missing text gives an empty label, and missing actions none.
		text = spec.optString("text");
		actions = spec.has("actions") ? spec.getJSONArray("actions") : new JSONArray();
	}
}
