package de.symetix.mappecc.client.android.helper;

/**
 * A single action run through execute(), taking no input and returning nothing.
 */
public interface FurtherInitializationAction {

	public void execute();
}
