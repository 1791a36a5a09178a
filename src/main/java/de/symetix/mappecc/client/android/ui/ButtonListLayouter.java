package de.symetix.mappecc.client.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;

import de.symetix.mappecc.client.android.data.TypeButtonRest;
import de.symetix.mappecc.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out buttons in a grid where every button takes the width of the widest one, filling rows
 * left to right.
 */
public class ButtonListLayouter {
    private Context context;

    public ButtonListLayouter(Context context) {
        this.context = context;
    }

    public ButtonMatrixInfos calculateButtonSchema(List<TypeButtonRest> buttons, double layoutWidth,
            double minMargin,
            float scale) {

        ButtonMatrixInfos returnValue = new ButtonMatrixInfos();
        // Check for the global size of buttons
        double maxButtonWidth = 0;
        for (TypeButtonRest button : buttons) {
            double curWidth = calculateButtonSize(button, scale);
            if (curWidth > maxButtonWidth) {
                maxButtonWidth = curWidth;
            }
        }

        // Check for maximum buttons per row
        int anzButtonPerRow = 0;
        // Counts how many buttons of the widest width fit. n buttons need n widths plus n-1
        // margins. With width 100, margin 10 and layout 330, 3 need 320 and 4 need 430, so 3 per
        // row. The count never exceeds the list size, and a button wider than the layout still
        // gets a row of its own.
        for (TypeButtonRest rest : buttons) {
            anzButtonPerRow++;
            if (anzButtonPerRow > 1 && (anzButtonPerRow * (maxButtonWidth + minMargin)) - minMargin > layoutWidth) {
                anzButtonPerRow--;
                break;
            }
        }

        int buttonCount = buttons.size();
        returnValue.ButtonLines = new ArrayList<List<TypeButtonRest>>();
        // With an empty list both counts are 0, and NaN casts to 0, so no rows are produced.
        int rowCount = (int) Math.ceil((double) buttonCount / (double) anzButtonPerRow);

        // Check for buttonTransfer:
        boolean buttonTransfer = rowCount > 1 && anzButtonPerRow > 2 && buttonCount % anzButtonPerRow == 1;

        int curButtonPos = 0;
        for (int i = 0; i < rowCount; i++) {
            List<TypeButtonRest> buttonLine = new ArrayList<TypeButtonRest>();
            for (int k = 0; k < anzButtonPerRow && curButtonPos < buttons.size(); k++) {
                // When the last row would hold a single button, the second-to-last row leaves its
                // final slot empty. For 7 buttons at 3 per row this gives rows 3, 2, 2 instead of
                // 3, 3, 1.
                if (!(buttonTransfer && i == rowCount - 2 && k == anzButtonPerRow - 1)) {
                    buttonLine.add(buttons.get(curButtonPos));
                    curButtonPos++;
                }
            }
            returnValue.ButtonLines.add(buttonLine);
        }

        double realMargin = 0;
        if (anzButtonPerRow > 1) {
            // The space left over is spread evenly between the buttons, with none at the outer
            // edges. With 330 width and 3 buttons of 100, the margin is 15. A single column keeps
            // 0.
            realMargin = (layoutWidth - (anzButtonPerRow * maxButtonWidth)) / (double) (anzButtonPerRow - 1);
        }

        returnValue.setButtonSize(maxButtonWidth);
        returnValue.setMargin(realMargin);
        return returnValue;
    }

    /**
     * Returns the text width at the style's textSize, times scale, plus a fixed 70. Text measuring
     * 50 at scale 2 gives 170.
     */
    public float calculateButtonSize(TypeButtonRest button, float scale) {
        Paint p = new Paint();
        int[] attrs = {
                android.R.attr.textSize
        };
        float textSize = 17;
        if (!StringUtils.isNullOrEmpty(button.getStyle())) {
            int styleResourceId = context.getResources().getIdentifier(button.getStyle(), "style",
                    context.getPackageName());
            TypedArray ta = context.obtainStyledAttributes(styleResourceId, attrs);
            // Falls back to 17 when the style does not set textSize. The dimension comes in pixels
            // and is turned back into the unscaled size that the 17 is given in.
            textSize = ta.getDimension(0, 17 * scale) / scale;
            ta.recycle();
        }
        p.setTextSize(textSize);
        float width = p.measureText(button.getText());
        width = (width * scale) + 70;
        return width;
    }

    public class ButtonMatrixInfos {
        private double buttonSize;
        private double margin;
        private List<List<TypeButtonRest>> ButtonLines;

        public double getButtonSize() {
            return buttonSize;
        }

        public void setButtonSize(double buttonSize) {
            this.buttonSize = buttonSize;
        }

        public double getMargin() {
            return margin;
        }

        public void setMargin(double margin) {
            this.margin = margin;
        }

        public List<List<TypeButtonRest>> getButtonLines() {
            return ButtonLines;
        }

        public void setButtonLines(List<List<TypeButtonRest>> buttonLines) {
            ButtonLines = buttonLines;
        }
    }
}
