package de.symetix.mappecc.client.android.adapter;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Holds the header text, header layout, symbol, selected state and its container
 * of one accordion element.
 */
public class AccordionElement {
	
	/** The contents of the accordion after expanding. */
	private LinearLayout elementContainer;
	
	/** The header layout. */
	private RelativeLayout headerLayout;
	
	/** The header symbol. */
	private TextView headerSymbol;
	
	/** The item. */
	private JSONObject item;
	
	/** Whether the element is selected. */
	private Boolean selected;
	
	/** The header text. */
	private String headerText;
	
	/**
	 * Gets the header layout.
	 * 
	 * @return the header layout
	 */
	public RelativeLayout getHeaderLayout() {
		return headerLayout;
	}
	
	/**
	 * Sets the header layout.
	 * 
	 * @param headerLayout
	 *            the new header layout
	 */
	public void setHeaderLayout(RelativeLayout headerLayout) {
		this.headerLayout = headerLayout;
	}
	
	/**
	 * Gets the header symbol.
	 * 
	 * @return the header symbol
	 */
	public TextView getHeaderSymbol() {
		return headerSymbol;
	}
	
	/**
	 * Sets the header symbol.
	 * 
	 * @param headerSymbol
	 *            the new header symbol
	 */
	public void setHeaderSymbol(TextView headerSymbol) {
		this.headerSymbol = headerSymbol;
	}
	
	/**
	 * Gets the element container.
	 * 
	 * @return the element container
	 */
	public LinearLayout getElementContainer() {
		return elementContainer;
	}
	
	/**
	 * Sets the element container.
	 * 
	 * @param elementContainer
	 *            the new element container
	 */
	public void setElementContainer(LinearLayout elementContainer) {
		this.elementContainer = elementContainer;
	}
	
	/**
	 * Checks if is selected.
	 * 
	 * @return the boolean
	 */
	public Boolean isSelected() {
		// Returns null until setSelected has been called, because the field is a Boolean object
		// with no initial value. AccordionAdapter unboxes this value, so callers must set it
		// before the element is displayed.
		return selected;
	}
	
	/**
	 * Sets the selected.
	 * 
	 * @param isSelected
	 *            the new selected
	 */
	public void setSelected(Boolean isSelected) {
		// Accepts null, which puts the element back in the unset state.
		this.selected = isSelected;
	}

	/**
	 * Gets the header text.
	 * 
	 * @return the header text
	 */
	public String getHeaderText() {
		return headerText;
	}

	/**
	 * Sets the header text.
	 * 
	 * @param headerText
	 *            the new header text
	 */
	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}
	
	/**
	 * Gets the item.
	 * 
	 * @return the item
	 */
	public JSONObject getItem() {
		return item;
	}
	
	/**
	 * Sets the item.
	 * 
	 * @param item
	 *            the new item
	 */
	public void setItem(JSONObject item) {
		// Stores the given object itself. No copy is made, so later changes to it are visible
		// through getItem.
		this.item = item;
	}
}
