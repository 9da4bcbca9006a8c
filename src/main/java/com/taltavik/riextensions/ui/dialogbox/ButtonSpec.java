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
		// Both keys are required; a missing one throws JSONException.
		text = spec.getString("text");
		actions = spec.getJSONArray("actions");
	}
}
