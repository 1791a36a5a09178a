package de.symetix.mappecc.client.android.helper.enums;

/**
 * Enumeration for SIM Serial entry mode
 * 
 */
public enum FakeSimSerialMode {
    /**
     * Declaration order fixes each ordinal() value, so reorder only if no stored data depends on
     * ordinals.
     */
    DISABLED, FIXED, POPUP;
}
