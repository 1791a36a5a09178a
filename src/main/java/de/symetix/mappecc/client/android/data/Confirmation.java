package de.symetix.mappecc.client.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A confirmation the server sends: title, text and the button labels; the negative button may be
 * null.
 */
public class Confirmation
{
	private String title;
	private String text;
	private String positiveButton;
	private String negativeButton;

	public Confirmation(String title, String text, String positiveButton, String negativeButton)
	{
		this.title = title;
		this.text = text;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
	}

	/**
	 * The dialog JSON DialogUtils.showGenericDialog reads; a null negative button leaves its key
	 * out.
	 */
	public JSONObject getDialogJson() throws JSONException
	{
		JSONObject dialogJson = new JSONObject();
		dialogJson.put("headline", title);
		dialogJson.put("details", text);
		dialogJson.put("positiveText", positiveButton);
		dialogJson.putOpt("negativeText", negativeButton);
		return dialogJson;
	}
}
