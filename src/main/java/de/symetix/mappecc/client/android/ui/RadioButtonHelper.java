/*
 * Makes plain Buttons behave as radio buttons grouped by a group name. addRadioButton registers
 * each button under its tag's group, and switchToRadioButton selects the button whose key matches
 * and restyles every button in that group. getSelectedRadioButton reads the selected key back. All
 * state lives in one map from a group name to that group's buttons in insertion order.
 */
package de.symetix.mappecc.client.android.ui;

import android.app.Activity;
import android.widget.Button;

import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.data.TypeButtonRest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper Class for switching appearance of RadioButtons
 */
public class RadioButtonHelper {

	/**
	 * Pairs a button with its tag and a selected flag; getSelectedRadioButton reads this flag, not
	 * how the button looks.
	 */
	private class RadioButtonClass {
		private String text;
		private ButtonTag tag;
		private boolean selected;
		private Button button;

		public RadioButtonClass(TypeButtonRest typeButtonRest, boolean selected,
				Button button, ButtonTag tag) {
			setText(typeButtonRest.getText());
			setTag(tag);
			setSelected(selected);
			setButton(button);
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public ButtonTag getTag() {
			return tag;
		}

		public void setTag(ButtonTag tag) {
			this.tag = tag;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public Button getButton() {
			return button;
		}

		public void setButton(Button button) {
			this.button = button;
		}
	}

	/**
	 * Tag which every radiobutton can carry. Define key and radiogroup for every radiobutton.
	 * Defines the behavior of the RadioButtons
	 */
	public class ButtonTag {
		private String radioGroup;
		private String key;

		public ButtonTag(String radioGroup, String key) {
			setRadioGroup(radioGroup);
			setKey(key);
		}

		public String getRadioGroup() {
			return radioGroup;
		}

		public void setRadioGroup(String radioGroup) {
			this.radioGroup = radioGroup;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}
	}

	/**
	 * Maps a group name to its buttons in the order they were added; a group exists only after its
	 * first addRadioButton call.
	 */
	private HashMap<String, List<RadioButtonClass>> radioButtons = new HashMap<String, List<RadioButtonClass>>();
	private Activity act;

	public RadioButtonHelper(Activity act) {
		this.act = act;
	}

	/**
	 * The tag's group must already be registered, because the map lookup is iterated directly.
	 * Every entry with an equal key is selected, so duplicate keys in one group all end up
	 * selected.
	 */
	public void switchToRadioButton(ButtonTag tag) {
		for (RadioButtonClass rbc : radioButtons.get(tag.getRadioGroup())) {
			if (rbc.getTag().getKey().equals(tag.getKey())) {
				rbc.setSelected(true);
				rbc.getButton().setBackgroundResource(
						R.drawable.selected_radiobutton_shape);
				rbc.getButton().setTextColor(act.getResources().getColor(R.color.btn_text_selected));
			} else {
				rbc.setSelected(false);
				rbc.getButton().setBackgroundResource(
						R.drawable.default_button_shape);
				rbc.getButton().setTextColor(act.getResources().getColor(R.color.btn_text));
			}
		}
	}

	/**
	 * The selected flag is stored as given without restyling the button, and adding the same
	 * button twice creates two entries.
	 */
	public void addRadioButton(ButtonTag tag, Button button, TypeButtonRest tbr, boolean selected) {
		if (radioButtons.containsKey(tag.getRadioGroup())) {
			radioButtons.get(tag.getRadioGroup()).add(
				new RadioButtonClass(tbr, selected, button, tag));
		} else {
			List<RadioButtonClass> rbcList = new ArrayList<RadioButtonClass>();
			rbcList.add(new RadioButtonClass(tbr, selected, button, tag));
			radioButtons.put(tag.getRadioGroup(), rbcList);
		}
	}

	/**
	 * Get the key of the selected RadioButton
	 * @return The tag key of the selected RadioButton, null if no button of the group is selected
	 */
	public String getSelectedRadioButton(String group) {
		// If several entries are selected, the first one added wins; an unknown group gives null.
		if (radioButtons.containsKey(group)) {
			for (RadioButtonClass rbc : radioButtons.get(group)) {
				if (rbc.isSelected()) {
					return rbc.getTag().getKey();
				}
			}
		}
		return null;
	}

}
