package de.symetix.mappecc.contract;

/**
 * This ENUM represents the possible JSON Object members containing volume information in service volumes REST-Service response.
 * 
 */
public enum VolumeType {
	/**
	 * Each constant stands for one JSON member that holds volume data in the service volumes
	 * response.
	 */
	DATAVOLUME, SMSVOLUME, MMSVOLUME, VOICEVOLUME, ALLINVOLUME
}
