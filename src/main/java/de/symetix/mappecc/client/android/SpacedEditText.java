/*
 * Regroups an EditText's text into blocks of four characters after every edit, and returns it
 * without the spaces on request.
 */
package de.symetix.mappecc.client.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input field for cash codes: shows what is typed in groups of four, separated by spaces.
 */
public class SpacedEditText extends EditText {

	private static final int GROUP_SIZE = 4;

	public SpacedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// All spaces are dropped first, so typed or deleted spaces never survive:
				// 123456789 becomes 1234 5678 9.
				String plain = s.toString().replace(" ", "");
				StringBuilder spaced = new StringBuilder();
				for (int i = 0; i < plain.length(); i++) {
					if (i > 0 && i % GROUP_SIZE == 0) {
						spaced.append(' ');
					}
					spaced.append(plain.charAt(i));
				}
				// Replacing the text calls this watcher again; the second pass finds the text
				// already grouped and stops.
				if (!spaced.toString().equals(s.toString())) {
					s.replace(0, s.length(), spaced);
				}
			}
		});
	}

	public String getTextWithoutSpaces() {
		return getText().toString().replace(" ", "");
	}
}
