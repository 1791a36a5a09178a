/*
 * Builds an Android screen from a JSON layout description: doLayout clears the target LinearLayout
 * and walks its "items" array, dispatching each entry by its "@xsi.type" to a render method that
 * inflates views and appends them. Input widgets register ParameterProvider objects with one
 * ParametersCollector per layout, and that collector is read only when a button, clickable text or
 * change action fires, so the widget values current at that moment are sent along. Click handling
 * turns an "onClickActivity" JSON object into an ActivitySpec and then finishes the screen,
 * executes directly, goes back in the navigation or starts an Intent for another screen,
 * optionally after a confirmation dialog. The smsCapable flag is filled asynchronously through the
 * SignalCheckCallback, and radioHelper tracks radio selection for every radio list this instance
 * renders.
 */
package de.symetix.mappecc.client.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.adapter.AccordionAdapter;
import de.symetix.mappecc.client.android.adapter.AccordionElement;
import de.symetix.mappecc.client.android.adapter.DropDownAdapter;
import de.symetix.mappecc.client.android.adapter.SpinnerEntry;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.data.TypeButtonRest;
import de.symetix.mappecc.client.android.ecclogin.GsmSignalChecker;
import de.symetix.mappecc.client.android.ecclogin.SignalCheckCallback;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.ActivitySpec.Action;
import de.symetix.mappecc.client.android.helper.ActivitySpec.ActivityType;
import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.contract.StatusProperty;
import de.symetix.mappecc.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio helper and the SMS flag are fields rather than locals, so they outlive a single
 * doLayout call and are shared by everything this instance renders.
 */
public class LayoutManager implements SignalCheckCallback {

    /**
     * Intent extra key under which createActivityIntent stores the extended ActivitySpec for the
     * started screen.
     */
    public static final String ACTIVITY_SPEC = "activity";
    private static final String logTag = "ui.LayoutManager";

    /**
     * Maps each attribute style to the TextView layout inflated for it; both enum constants have
     * an entry and optionAttributeStyles.decode only returns one of them, so the lookup in
     * createStandardOptionAttribute never yields null.
     */
    private static final Map<optionAttributeStyles, Integer> STYLE_NAME_LAYOUT_MAPPING;

    static {
        Map<optionAttributeStyles, Integer> theMap = new EnumMap<optionAttributeStyles, Integer>(optionAttributeStyles.class);
        theMap.put(optionAttributeStyles.alert, R.layout.alertstyleattribute);
        theMap.put(optionAttributeStyles.plain, R.layout.plainstyleattribute);
        STYLE_NAME_LAYOUT_MAPPING = Collections.unmodifiableMap(theMap);
    }

    /**
     * Created on the first radio list render and then reused, so every radio group from this
     * instance is tracked by the same helper; populateRadioButton and doOnRadioButtonClick expect
     * it to be set already.
     */
    private RadioButtonHelper radioHelper;

    /**
     * One instance shared by all recharge items; renderRecharge hands each recharge view to it
     * before the view is attached.
     */
    private final RechargeEnabler rechargeEnabler = new RechargeEnabler();

    /**
     * Asked for an SMS signal check when an SMSCapable inquiry is rendered; it reports back to
     * this manager through onSignalStrengthReceived.
     */
    GsmSignalChecker gsmSignalChecker = GsmSignalChecker.instance();

    /**
     * Last signal check result; it stays false until the callback arrives, so a parameter
     * collected before then reports "false".
     */
    boolean smsCapable = false;

    /**
     * Clears earlier views first, so repeated calls replace the screen instead of appending to it;
     * the new collector means parameters from a previous layout are not carried over, while nested
     * accordion content shares this one.
     */
    public void doLayout(final BaseActivity doActivity, final JSONObject layoutJSON,
            final LinearLayout linearSpace) throws JSONException {
        linearSpace.removeAllViews();
        final ParametersCollector parametersCollector = new ParametersCollector();
        renderItemsList(doActivity, layoutJSON, linearSpace, parametersCollector);
    }

    /**
     * Walks the items array in order and remembers the type of the last typed item so renderItem
     * can decide on spacing; a layout without an items array renders nothing.
     */
    protected void renderItemsList(final BaseActivity doActivity, final JSONObject layoutJSON,
            final LinearLayout linearSpace, final ParametersCollector parametersCollector)
            throws JSONException {
        final JSONArray items = layoutJSON.optJSONArray("items");
        if (items != null) {
            String prevItemType = null;

            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);

                final String itemType = renderItem(item, doActivity, layoutJSON, linearSpace,
                        parametersCollector, prevItemType);

                // Items without an @xsi.type leave prevItemType unchanged, so the next item's
                // spacing is judged against the last typed item.
                if (itemType != null) {
                    prevItemType = itemType;
                }
            }
        }
    }

    protected String renderItem(final JSONObject item, final BaseActivity doActivity,
            final JSONObject layoutJSON, final LinearLayout linearSpace,
            final ParametersCollector parametersCollector, final String prevItemType)
            throws JSONException {
        String itemType = item.optString("@xsi.type", null);
        if (itemType != null) {
            // Add a space between the current and the previous item if those
            // items are of different types, except between "leftRightDualText"
            // and "text" items.

            if (!itemType.equals(prevItemType) // Different types
                    && (!"leftRightDualText".equals(prevItemType) || !"text".equals(itemType)) // Not
                                                                                               // leftRightDualText->text
                    && (!"leftRightDualText".equals(itemType) || !"text".equals(prevItemType))) // Not
                                                                                                // text->leftRightDualText
            {
                // Worked cases: for the first item prevItemType is null, so a spacer goes above
                // it; a button after text adds one, two buttons in a row add none, and text after
                // leftRightDualText or the reverse adds none.
                addSpacer(doActivity, linearSpace);
            }
            if ("option".equals(itemType)) {
                // lastProductsUpdate is read from the enclosing layout object, not from the option
                // item itself.
                final String lastUpdate = StringUtils.toStringNullable(layoutJSON
                        .opt("lastProductsUpdate"));
                renderOption(doActivity, linearSpace, lastUpdate, item, parametersCollector);
            } else if ("button".equals(itemType)) {
                renderButton(doActivity, linearSpace, item, parametersCollector);
            } else if ("rechargeItem".equals(itemType)) {
                renderRecharge(doActivity, linearSpace, item, parametersCollector);
            } else if ("text".equals(itemType)) {
                renderText(doActivity, linearSpace, item, parametersCollector);
            } else if ("html".equals(itemType)) {
                renderHtml(doActivity, linearSpace, item);
            } else if ("textInput".equals(itemType)) {
                renderTextInput(doActivity, linearSpace, item, parametersCollector);
            } else if ("checkBox".equals(itemType)) {
                renderCheckBox(doActivity, linearSpace, item, parametersCollector);
            } else if ("dropDown".equals(itemType)) {
                renderDropDown(doActivity, linearSpace, item, parametersCollector);
            } else if ("buttonList".equals(itemType)) {
                renderButtonList(doActivity, linearSpace, item, parametersCollector);
            } else if ("radioButtonList".equals(itemType)) {
                renderRadioButtonList(doActivity, linearSpace, item, parametersCollector);
            } else if ("captchaInput".equals(itemType)) {
                renderCaptchaInput(doActivity, linearSpace, item, parametersCollector);
            } else if ("inquiryInput".equals(itemType)) {
                renderInquiryInput(doActivity, linearSpace, item, parametersCollector);
            } else if ("accordion".equals(itemType)) {
                renderAccordion(doActivity, linearSpace, item, parametersCollector);
            } else if ("leftRightDualText".equals(itemType)) {
                renderLeftRightDualText(doActivity, linearSpace, item, parametersCollector);
            } else if ("clickableText".equals(itemType)) {
                // Clickable text shares the plain text renderer; its click behaviour comes from
                // the onClickActivity key, which renderText honours for both types.
                renderText(doActivity, linearSpace, item, parametersCollector);
            } else {
                // Unknown types render nothing but are still returned, so they count as the
                // previous type for the next item's spacing.
                Log.e(logTag, "Unknown item type " + itemType);
            }
        } else {
            itemType = null;
        }
        return itemType;
    }

    /**
     * Renders a dual text, that is a leftText aligned to the left and a rightText aligned to the right.
     */
    private void renderLeftRightDualText(final BaseActivity doActivity,
            final LinearLayout linearSpace, final JSONObject item,
            final ParametersCollector parametersCollector) {
        // Either text may be missing; it is then passed to htmlToSpanned as null.
        final String leftText = item.optString("leftText", null);
        final String rightText = item.optString("rightText", null);

        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflating with the parent but attachToRoot false gives the view the parent's layout
        // params without adding it; addView below attaches it.
        final View leftRightDualTextItem = inflater.inflate(R.layout.left_right_dual_text,
                linearSpace, false);

        final TextView leftTextView = (TextView) leftRightDualTextItem.findViewById(R.id.leftText);
        final TextView rightTextView = (TextView) leftRightDualTextItem
                .findViewById(R.id.rightText);

        leftTextView.setText(DialogUtils.htmlToSpanned(leftText));
        rightTextView.setText(DialogUtils.htmlToSpanned(rightText));

        linearSpace.addView(leftRightDualTextItem);

    }

    /**
     * Builds one collapsible section per entry in items; each entry's own items are rendered
     * recursively into its container with the same collector, so inputs inside collapsed sections
     * still contribute parameters.
     */
    private void renderAccordion(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector) throws JSONException {
        final JSONArray items = item.optJSONArray("items");
        final String selectedHeader = item.optString("selectedHeader", null);
        final List<AccordionElement> accElements = new ArrayList<AccordionElement>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                final JSONObject jsonItem = items.getJSONObject(i);
                final AccordionElement accElement = new AccordionElement();
                accElement.setHeaderText(jsonItem.optString("header", null));
                // A section starts expanded when its header equals selectedHeader; with no
                // selectedHeader all sections start collapsed, and repeated headers matching it
                // would all start expanded.
                accElement.setSelected(selectedHeader != null
                        && selectedHeader.equals(jsonItem.optString("header", null)));
                accElement.setItem(jsonItem);
                accElements.add(accElement);
            }
        }
        final AccordionAdapter aAdapter = new AccordionAdapter(doActivity,
                R.layout.accordion_element, accElements);
        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View accordion = inflater.inflate(R.layout.accordion, linearSpace, false);
        final LinearLayout accordionContainer = (LinearLayout) accordion
                .findViewById(R.id.accordionContainer);

        for (int i = 0; i < aAdapter.getCount(); i++) {
            final int index = i;
            // Views come straight from the adapter rather than through a list view, so every
            // section exists at once inside a plain LinearLayout.
            final View accordionElement = aAdapter.getView(i, null, null);
            accordionContainer.addView(accordionElement);
            final RelativeLayout header = (RelativeLayout) accordionElement
                    .findViewById(R.id.accordion_rl_header);
            final AccordionElement currentAccordionElement = aAdapter.getItem(i);

            // The element keeps references to its container, arrow and header so the click
            // listener can change any section's state later.
            currentAccordionElement.setElementContainer((LinearLayout) accordionElement
                    .findViewById(R.id.accordion_element_container));
            currentAccordionElement.setHeaderSymbol((TextView) header
                    .findViewById(R.id.accordion_arrow));
            currentAccordionElement.setHeaderLayout((RelativeLayout) accordionElement
                    .findViewById(R.id.accordion_rl_header));

            // Clicking a collapsed header expands it with an ExpandAnimation and collapses every
            // other expanded section, so afterwards only that section is open; clicking the header
            // that is already expanded changes nothing.
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    for (int i = 0; i < aAdapter.getCount(); i++) {
                        final AccordionElement accordionElement = aAdapter.getItem(i);
                        if (i == index && !accordionElement.isSelected()) {
                            accordionElement.setSelected(true);
                            final ExpandAnimation animation = new ExpandAnimation(
                                    accordionElement.getElementContainer(), 150, 0);
                            accordionElement.getElementContainer().startAnimation(animation);
                            // Expanded sections show an empty header symbol and the selected
                            // background; collapsing restores the arrow symbol and the normal
                            // background.
                            accordionElement.getHeaderSymbol().setText("");
                            accordionElement.getHeaderLayout().setBackgroundColor(
                                    doActivity.getResources().getColor(
                                            R.color.accordion_header_background_selected));
                        } else if (i != index && accordionElement.isSelected()) {
                            accordionElement.setSelected(false);
                            accordionElement.getElementContainer().setVisibility(View.GONE);
                            accordionElement.getHeaderSymbol().setText("\u25BC");
                            accordionElement.getHeaderLayout().setBackgroundColor(
                                    doActivity.getResources().getColor(
                                            R.color.accordion_header_background));
                        }
                    }
                }
            });
            // Content is rendered before the layout listener is attached, so the container already
            // holds its children when the first layout pass runs.
            this.renderItemsList(doActivity, currentAccordionElement.getItem(),
                    currentAccordionElement.getElementContainer(), parametersCollector);
            // One-shot listener: after the container's first layout pass it removes itself and
            // hides the section unless it is selected, so each section is laid out with its
            // content once before collapsed ones go to GONE.
            currentAccordionElement.getElementContainer().getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            currentAccordionElement.getElementContainer().getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            if (!currentAccordionElement.isSelected()) {
                                currentAccordionElement.getElementContainer().setVisibility(
                                        View.GONE);
                            }
                        }

                    });
        }
        linearSpace.addView(accordionContainer);
    }

    /**
     * Registers hidden parameters whose values come from the device rather than from a visible
     * widget; nothing is added to the screen.
     */
    private void renderInquiryInput(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector) {
        final String inquiryType = item.optString("inquiryType", null);
        final String inquiryName = item.optString("name", null);
        // The provider reads smsCapable only when parameters are collected, so a signal check that
        // finishes after rendering but before the click is still reflected.
        if (inquiryType.equals("SMSCapable")) {
            parametersCollector.addParameterProvider(new ParameterProvider(inquiryName) {
                @Override
                public String getValue() {
                    return Boolean.toString(smsCapable);
                }
            });
            // This manager itself is the callback, so the result lands in smsCapable through
            // onSignalStrengthReceived.
            gsmSignalChecker.startSignalCheckForTextMessages(doActivity, this,
                    doActivity.getConfigParams());
        }
        if (inquiryType.equals("DeviceRootedSince")) {
            // The rooted-since value is fetched from the application object when parameters are
            // collected, not when the item is rendered.
            parametersCollector.addParameterProvider(new ParameterProvider(inquiryName) {
                @Override
                public String getValue() {
                    return doActivity.getApp().getDeviceRootedSince();
                }
            });
        }
    }

    /**
     * Only updates the flag; providers already registered pick up the new value the next time
     * parameters are collected.
     */
    @Override
    public void onSignalStrengthReceived(final boolean hasSignalForTextMessages) {
        smsCapable = hasSignalForTextMessages;
    }

    /**
     * Shows a Base64-encoded captcha image above an answer field and registers the typed answer
     * under the item's name.
     */
    private void renderCaptchaInput(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector) {
        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View view = inflater.inflate(R.layout.captcha_input, linearSpace, false);

        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.captchaInput);
        final ImageView captchaImage = (ImageView) linearLayout
                .findViewById(R.id.captchaInputImage);
        final EditText captchaAnswer = (EditText) linearLayout.findViewById(R.id.captchaInputText);
        captchaAnswer.setBackgroundResource(R.drawable.inputtext_focus_style);

        final String captchaString = item.optString("captcha", null);
        final String captchaName = item.optString("name", null);
        final String captchaHint = item.optString("hint", null);

        captchaAnswer.setInputType(InputType.TYPE_CLASS_TEXT);
        captchaAnswer.setHint(DialogUtils.htmlToSpanned(captchaHint));
        // Malformed Base64 makes decode throw IllegalArgumentException, which propagates out of
        // rendering; decodeByteArray returns null for bytes that are not a supported image, which
        // leaves the ImageView without an image.
        final byte[] captchaBytes = Base64.decode(captchaString, Base64.DEFAULT);
        final Bitmap captchaBitmap = BitmapFactory.decodeByteArray(captchaBytes, 0,
                captchaBytes.length);
        captchaImage.setImageBitmap(captchaBitmap);
        linearSpace.addView(linearLayout);

        // Reads the field when parameters are collected, so the value is whatever the user typed
        // by the time of the click.
        parametersCollector.addParameterProvider(new ParameterProvider(captchaName) {
            @Override
            public String getValue() {
                final Editable content = captchaAnswer.getText();
                return content == null ? null : content.toString();
            }
        });
    }

    /**
     * Lists key/value entries in a Spinner, optionally preselects one by key, and reports the
     * selected entry's key rather than its display value.
     */
    private void renderDropDown(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector)
            throws JSONException {
        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View view = inflater.inflate(R.layout.dropdown_item, linearSpace, false);
        final String name = item.optString("name", null);

        final Spinner dropDown = (Spinner) view.findViewById(R.id.dropDownItem);

        final JSONArray entriesJson = item.optJSONArray("entries");
        // Entries without a key are dropped by toLinkedList, so spinner positions count only keyed
        // entries.
        final LinkedList<SpinnerEntry> entries = toLinkedList(entriesJson);

        final DropDownAdapter adapter = new DropDownAdapter(doActivity, R.layout.dropdown_entry,
                entries);
        dropDown.setAdapter(adapter);
        linearSpace.addView(dropDown);
        // Only the first entry whose key matches preselectedEntry is selected; with no match the
        // spinner keeps its default position.
        if (item.has("preselectedEntry")) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getKey().equals(item.getString("preselectedEntry"))) {
                    dropDown.setSelection(i);
                    break;
                }
            }
        }

        parametersCollector.addParameterProvider(new ParameterProvider(name) {
            @Override
            public String getValue() {
                // Returns the key of the entry selected at collection time.
                return ((SpinnerEntry)dropDown.getSelectedItem()).getKey();
            }
        });
    }

    private void renderRecharge(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector) {
        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View view = inflater.inflate(R.layout.recharge_item, linearSpace, false);

        final LinearLayout recharge = (LinearLayout) view.findViewById(R.id.recharge);
        final Button doRecharge = (Button) recharge.findViewById(R.id.doRechargeButton);
        // Being focusable in touch mode lets requestFocus take effect on a touch screen, so the
        // recharge button holds focus when the screen is shown.
        doRecharge.setFocusableInTouchMode(true);
        doRecharge.requestFocus();

        // RechargeEnabler decorates the recharge view before it is attached to the screen.
        rechargeEnabler.decorateReachargeItem(recharge, doActivity);
        linearSpace.addView(recharge);
    }

    /**
     * setMinimumHeight takes raw pixels, so the spacer's height is not scaled by screen density.
     */
    private void addSpacer(final Activity doActivity, final LinearLayout linearSpace) {
        final View spacer = new View(doActivity);
        spacer.setMinimumHeight(15);
        linearSpace.addView(spacer);
    }

    /**
     * Uses the headline layout only for style Headline; any other or missing style gets the info
     * text layout, and items without text render nothing.
     */
    private void renderText(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector)
            throws JSONException {
        final String text = item.optString("text", null);

        if (text != null) {
            final String style = item.optString("style", null);
            final int layoutId;
            if ("Headline".equals(style)) {
                layoutId = R.layout.text_headline;
            } else {
                layoutId = R.layout.text_infotext;
            }

            final View view = ((LayoutInflater) doActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId,
                    linearSpace, false);

            final TextView textView = (TextView) view.findViewById(R.id.textItem);
            textView.setText(DialogUtils.htmlToSpanned(text));

            // activate link handling, if the text is clickable
            if (item.has("onClickActivity")) {
                // getJSONObject throws if onClickActivity is present but not an object; the
                // JSONException propagates out of doLayout and later items are not rendered.
                final JSONObject onClickActivity = item.getJSONObject("onClickActivity");
                final View.OnClickListener clickListener = this.getActivityClickListener(
                        doActivity, onClickActivity, parametersCollector, null);
                textView.setOnClickListener(clickListener);
            }
            linearSpace.addView(textView);
        }
    }

    /**
     * Shows either a remote page or inline content in a WebView: type Url loads data as an
     * address, any other type loads data as a document with the given MIME type, defaulting to
     * text/html when none is set.
     */
    private void renderHtml(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item) {
        final String data = item.optString("data", null);
        if (data != null) {
            final String type = item.optString("type", null);
            final LayoutInflater inflater = ((LayoutInflater) doActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            String mimeType = item.optString("mimeType", null);
            if (StringUtils.isNullOrEmpty(mimeType)) {
                mimeType = "text/html";
            }
            final View view = inflater.inflate(R.layout.web_item, linearSpace, false);
            final WebView webView = (WebView) view.findViewById(R.id.webItem);
            if ("Url".equals(type)) {
                webView.loadUrl(data);
            } else {
                // With a null base URL, loadDataWithBaseURL uses about:blank as the base for the
                // inline content.
                webView.loadDataWithBaseURL(null, data, mimeType, "utf8", null);
            }
            linearSpace.addView(webView);
        }
    }

    /**
     * Draws a toggle with a caption, reports its state as "true" or "false", and, when
     * onChangeActivity is given, runs that activity on every check change.
     */
    private void renderCheckBox(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector)
            throws JSONException {
        final String name = item.optString("name", null);
        final String text = item.optString("caption");
        final boolean checked = item.optBoolean("checked", false);

        final CompoundButton.OnCheckedChangeListener checkedChangeListener;
        final JSONObject onChangedActivity = item.optJSONObject("onChangeActivity");
        if (onChangedActivity != null) {
            final View.OnClickListener onClickListener = this.getActivityClickListener(doActivity,
                    onChangedActivity, parametersCollector, null);
            // The activity click listener is reused by forwarding each check change to it as a
            // click on the toggle, so navigation works as for buttons; no confirmation is passed,
            // so no dialog appears.
            checkedChangeListener = onClickListener == null ? null
                    : new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView,
                                final boolean isChecked) {
                            onClickListener.onClick(buttonView);
                        }
                    };
        } else {
            checkedChangeListener = null;
        }

        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View view = inflater.inflate(R.layout.checkbox_item, linearSpace, false);

        final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.toggleButton);
        final TextView textView = (TextView) view.findViewById(R.id.checkBoxText);

        // The initial state is set before the listener is installed, so restoring it does not fire
        // the change activity.
        toggleButton.setChecked(checked);
        toggleButton.setOnCheckedChangeListener(checkedChangeListener);
        textView.setText(DialogUtils.htmlToSpanned(text));

        linearSpace.addView(view);

        parametersCollector.addParameterProvider(new ParameterProvider(name) {
            @Override
            public String getValue() {
                return Boolean.toString(toggleButton.isChecked());
            }
        });
    }

    /**
     * Renders a captioned text field whose background marks edits against originalText, registers
     * its content under name, and, with onChangeActivity, fires that activity when focus leaves a
     * changed field.
     */
    private void renderTextInput(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector)
            throws JSONException {
        final String name = item.optString("name", null);
        final String caption = item.optString("caption", null);
        final String text = item.optString("text", null);
        final String originalText = item.optString("originalText", null);
        final String hint = item.optString("hint", null);
        final boolean isPassword = item.optBoolean("password", false);
        final JSONObject onChangedActivity = item.optJSONObject("onChangeActivity");

        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View view = inflater.inflate(R.layout.text_input, linearSpace, false);

        final EditText editText = (EditText) view.findViewById(R.id.exitText);
        // The password variation on the text class masks the typed characters.
        if (isPassword) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editText.setHint(DialogUtils.htmlToSpanned(hint));
        editText.setText(DialogUtils.htmlToSpanned(text));
        // The inflated background is kept so it can be put back whenever the text matches
        // originalText again.
        final Drawable originalDrawable = editText.getBackground();

        // Initial highlight: with originalText "a" and text "b" the changed style is shown unless
        // the field is a password; with no originalText the default background stays.
        if ((originalText != null) && !(originalText.equals(text)) && !isPassword) {
            editText.setBackgroundResource(R.drawable.inputtext_changed_style);
        } else {
            editText.setBackgroundDrawable(originalDrawable);
        }
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
                // Not needed by us.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                // Re-evaluated on every keystroke against originalText; typing back to exactly
                // originalText restores the default background.
                if ((originalText != null) && !(originalText.equals(editText.getText().toString()))) {
                    editText.setBackgroundResource(R.drawable.inputtext_changed_style);
                } else {
                    editText.setBackgroundDrawable(originalDrawable);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Not needed by us.
            }
        });
        final View.OnFocusChangeListener focusChangeListener;
        if (onChangedActivity != null) {
            final View.OnClickListener onClickListener = this.getActivityClickListener(doActivity,
                    onChangedActivity, parametersCollector, null);
            if (onClickListener == null) {
                focusChangeListener = null;
            } else {
                // Fires only on focus loss and only when the current text differs from the initial
                // text value, not from originalText: with text "abc", leaving the field as "abd"
                // fires the activity, leaving it as "abc" does not, and a null initial text counts
                // as different from any content.
                focusChangeListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View v, final boolean hasFocus) {
                        if (!hasFocus) {
                            final Editable newText = editText.getText();
                            if (((newText != null) || (text != null))
                                    && ((text == null) || (newText == null)
                                            || (!text.equals(newText.toString())))) {
                                onClickListener.onClick(v);
                            }
                        }
                    }
                };
            }
        } else {
            focusChangeListener = null;
        }

        editText.setOnFocusChangeListener(focusChangeListener);

        final TextView textView = (TextView) view.findViewById(R.id.caption);
        // The caption view keeps the visibility given by its layout unless a non-empty caption is
        // present.
        if (!StringUtils.isNullOrEmpty(caption)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(DialogUtils.htmlToSpanned(caption));
        }

        linearSpace.addView(view);

        parametersCollector.addParameterProvider(new ParameterProvider(name) {
            @Override
            public String getValue() {
                final Editable content = editText.getText();
                return content == null ? null : content.toString();
            }
        });
    }

    /**
     * Renders one product option: an optional action button (icon layout or text button), a name
     * label styled by the enabled flag, an overlay when disabled, and one or many attribute rows.
     */
    private void renderOption(final BaseActivity doActivity, final LinearLayout space,
            final String lastUpdate, final JSONObject optionJSON,
            final ParametersCollector parametersCollector) throws JSONException {

        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // enabled defaults to true and selected to false; enabled drives the button, the label
        // style and the overlay together.
        final boolean optionActionEnabled = optionJSON.optBoolean("enabled", true);
        final boolean optionSelected = optionJSON.optBoolean("selected", false);
        final JSONObject buttonJson = optionJSON.optJSONObject("button");
        final boolean hasButton = buttonJson != null;

        final View theOption = inflater.inflate(hasButton ? R.layout.buttonoption
                : R.layout.nobuttonoption, space, false);
        final LinearLayout buttonSpace = (LinearLayout) theOption.findViewById(R.id.buttonspace);

        if (hasButton) {
            /** Render the Button **/
            final String iconStr = buttonJson.optString("icon");
            // An icon name that is not an IconType constant decodes to null, which falls back to a
            // plain Button showing the text field.
            final IconType iconType = iconStr == null ? null : IconType.decode(iconStr);
            final Integer iconResource = iconType == null ? null : iconType.getIconResource();

            final View actionButton;
            if (iconResource != null) {
                actionButton = inflater.inflate(iconResource, buttonSpace, false);
            } else {
                final String optionActionLabel = buttonJson.optString("text", null);
                actionButton = new Button(doActivity);
                ((Button) actionButton).setText(DialogUtils.htmlToSpanned(optionActionLabel));
            }

            actionButton.setEnabled(optionActionEnabled);
            actionButton.setSelected(optionSelected);
            final JSONObject activityJson = buttonJson.optJSONObject("onClickActivity");
            // Option buttons get no confirmation dialog; without onClickActivity the button gets
            // no click listener at all.
            if (activityJson != null) {
                this.populateActivityButton(doActivity, activityJson, actionButton,
                        parametersCollector, null);
            }
            buttonSpace.setVisibility(View.VISIBLE);
            buttonSpace.addView(actionButton);
        } else {
            buttonSpace.setVisibility(View.GONE);
        }

        final String name = optionJSON.optString("name", null);
        final TextView labelTextView = (TextView) theOption.findViewById(R.id.label);
        if (name != null) {
            labelTextView.setText(DialogUtils.htmlToSpanned(name));

            final int labelStyle;
            // Disabled options use the deactivated label style.
            if (optionActionEnabled) {
                labelStyle = R.style.attributeLabel;
            } else {
                labelStyle = R.style.deactivated_attributeLabel;
            }
            labelTextView.setTextAppearance(doActivity.getApplicationContext(), labelStyle);
            labelTextView.setVisibility(View.VISIBLE);
        } else {
            labelTextView.setVisibility(View.GONE);
        }

        final View disabledOverlay = theOption.findViewById(R.id.disabledOverlay);
        // Layouts without a disabledOverlay view skip this step.
        if (disabledOverlay != null) {
            disabledOverlay.setVisibility(optionActionEnabled ? View.GONE : View.VISIBLE);
        }

        if (optionJSON.has("attributes")) {

            // optJSONObject returns null when attributes is an array, which selects the list
            // branch; a value that is neither object nor array makes getJSONArray throw.
            final JSONObject attributeJSON = optionJSON.optJSONObject("attributes");

            if (attributeJSON != null) {
                // Only one attribute
                this.createOptionAttribute(doActivity,
                        (LinearLayout) theOption.findViewById(R.id.attributespace), attributeJSON,
                        inflater);
            } else {
                // List of attributes
                final JSONArray attributeList = optionJSON.getJSONArray("attributes");
                // All attribute rows go into the same attributespace container in array order.
                for (int k = 0; k < attributeList.length(); k++) {
                    final JSONObject attributeEntryJSON = attributeList.getJSONObject(k);
                    this.createOptionAttribute(doActivity,
                            (LinearLayout) theOption.findViewById(R.id.attributespace),
                            attributeEntryJSON, inflater);
                }
            }
        }

        space.addView(theOption);
    }

    private void createOptionAttribute(final BaseActivity doActivity, final LinearLayout space,
            final JSONObject attributeJSON, final LayoutInflater inflater) throws JSONException {

        // Only progressItemAttribute gets the progress layout; any other or missing type is
        // rendered as a text attribute.
        final String type = getXSIType(attributeJSON);

        if ("progressItemAttribute".equals(type)) {
            this.createProgressBarOptionAttribute(doActivity, space, attributeJSON, inflater);
        } else {
            createStandardOptionAttribute(space, attributeJSON, inflater);
        }

    }

    /**
     * Returns null when the key is absent instead of throwing.
     */
    private String getXSIType(final JSONObject attributeJSON) throws JSONException {
        return attributeJSON.has("@xsi.type") ? attributeJSON.getString("@xsi.type") : null;

    }

    private void createStandardOptionAttribute(final LinearLayout space,
            final JSONObject attributeJSON, final LayoutInflater inflater) throws JSONException {

        // A missing style arrives as null, which decode maps to plain before the layout is looked
        // up.
        final String attributeStyle = attributeJSON.optString("style", null);
        final int layoutId = STYLE_NAME_LAYOUT_MAPPING.get(optionAttributeStyles
                .decode(attributeStyle));

        final TextView theAttribute = (TextView) inflater.inflate(layoutId, space, false);

        // getString throws if text is missing, so every standard attribute needs a text.
        final String attributeText = attributeJSON.getString("text");

        // The movement method makes links in the attribute text clickable.
        theAttribute.setText(DialogUtils.htmlToSpanned(attributeText));
        theAttribute.setMovementMethod(LinkMovementMethod.getInstance());
        space.addView(theAttribute);
    }

    private void createProgressBarOptionAttribute(final BaseActivity doActivity,
            final LinearLayout space, final JSONObject attributeJSON, final LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout attributes are not applied; addView
        // gives it the container's default layout params.
        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.flatrate, null);

        final TextView progressLabel = (TextView) linearLayout.findViewById(R.id.progress_label);
        progressLabel.setText(DialogUtils
                .htmlToSpanned(attributeJSON.optString("text", null)));
        // Labels whose key is absent get height 0 rather than GONE, so they take no vertical space
        // while staying in the layout; currentValueText and desc follow the same rule.
        if (!attributeJSON.has("text")) {
            progressLabel.setHeight(0);
        }

        final TextView currentValueLabel = (TextView) linearLayout
                .findViewById(R.id.progress_current_value_label);
        currentValueLabel.setText(DialogUtils.htmlToSpanned(attributeJSON.optString(
                "currentValueText", null)));
        if (!attributeJSON.has("currentValueText")) {
            currentValueLabel.setHeight(0);
        }

        final TextView speedValueText = (TextView) linearLayout.findViewById(R.id.description);
        speedValueText.setText(DialogUtils
                .htmlToSpanned(attributeJSON.optString("desc", null)));
        if (!attributeJSON.has("desc")) {
            speedValueText.setHeight(0);
        }

        final ProgressBar progressBar = (ProgressBar) linearLayout.findViewById(R.id.progress_bar);

        // optInt returns 0 for a missing or non-numeric value.
        final Integer currentValue = attributeJSON.optInt("currentValue");
        final Integer maxValue = attributeJSON.optInt("maxValue");

        // The maximum is set before the progress because ProgressBar clamps progress to its
        // current maximum; with maxValue 100 and currentValue 40 the bar shows 40 of 100.
        if (maxValue != null) {
            progressBar.setMax(maxValue);
        }

        // Any failure while reading the status or picking the drawable is logged and replaced by
        // the default horizontal drawable.
        try {
            final String status = attributeJSON.optString("status", null);
            final StatusProperty statusProperty = new StatusProperty(status);

            final String volumeTypeString = attributeJSON.optString("volumeType", "");

            // inverted defaults to false; with status ERROR and inverted true the suffix becomes
            // _error_inverted.
            final boolean invertedProgressBar = attributeJSON.optBoolean("inverted", false);

            final String extraType = getProgressBarExtraType(statusProperty, invertedProgressBar);
            progressBar.setProgressDrawable(getDrawableProgressBarStyle(doActivity,
                    volumeTypeString, extraType));
        } catch (final Exception e) {
            Log.e(logTag, "Cant set progress Drawable. Using default", e);
            progressBar.setProgressDrawable(doActivity.getResources().getDrawable(
                    R.drawable.progress_horizontal_default));
        }
        if (currentValue != null) {
            progressBar.setProgress(currentValue);
        }

        space.addView(linearLayout);
    }

    /**
     * Builds a drawable name suffix: ERROR gives _error, WARN gives _warn, any other status adds
     * nothing, and _inverted is appended when inverted, so WARN inverted gives _warn_inverted.
     */
    public String getProgressBarExtraType(final StatusProperty statusProperty,
            final boolean invertedProgressBar) {
        String extraType = "";
        if (statusProperty.equals(StatusProperty.ERROR)) {
            extraType += "_error";
        } else if (statusProperty.equals(StatusProperty.WARN)) {
            extraType += "_warn";
        }

        if (invertedProgressBar) {
            extraType += "_inverted";
        }
        return extraType;
    }

    /**
     * Looks up a drawable by name at runtime: volumeType X with suffix _error becomes
     * progress_horizontal_x_error; getIdentifier returns 0 for unknown names, which selects the
     * default drawable.
     */
    private Drawable getDrawableProgressBarStyle(final BaseActivity doActivity,
            final String volumeTypeString, final String extraType) {

        String drawableName = "progress_horizontal_";
        drawableName += volumeTypeString.toLowerCase();

        if (extraType != null) {
            drawableName += extraType;
        }

        final int drawableId = doActivity.getResources().getIdentifier(drawableName, "drawable",
                doActivity.getPackageName());
        return drawableId > 0 ? doActivity.getResources().getDrawable(drawableId) : doActivity
                .getResources().getDrawable(R.drawable.progress_horizontal_default);
    }

    /**
     * A standalone button passes width 0, which lets createButton pick its layout from the style.
     */
    private void renderButton(final BaseActivity doActivity, final LinearLayout space,
            final JSONObject buttonJSON, final ParametersCollector parametersCollector)
            throws JSONException {

        final View buttonView = createButton(doActivity, space, buttonJSON, parametersCollector, 0);
        space.addView(buttonView);
    }

    /**
     * A groupButtonWidth above 0 marks a button inside a button list: it then uses the group
     * layout at that width whatever its style; otherwise Execute, Info and Information choose
     * their own layouts and anything else gets the menu layout.
     */
    private View createButton(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject buttonJSON, final ParametersCollector parametersCollector,
            final int groupButtonWidth) throws JSONException {
        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final JSONObject activityJson = buttonJSON.optJSONObject("onClickActivity");
        final String buttonStyle = buttonJSON.optString("style", null);
        final boolean buttonEnabled = buttonJSON.optBoolean("enabled", true);
        final boolean infoButton;
        final int buttonResource;
        if ("Execute".equals(buttonStyle) && (groupButtonWidth <= 0)) {
            infoButton = false;
            buttonResource = R.layout.dobutton;
        } else if ("Info".equals(buttonStyle) && (groupButtonWidth <= 0)) {
            infoButton = true;
            buttonResource = R.layout.infobutton;
        } else if ("Information".equals(buttonStyle) && (groupButtonWidth <= 0)) {
            infoButton = false;
            buttonResource = R.layout.publicinfobutton;
        } else {
            infoButton = false;
            if (groupButtonWidth > 0) {
                buttonResource = R.layout.groupbutton;
            } else {
                buttonResource = R.layout.menubutton;
            }
        }
        final View buttonView = inflater.inflate(buttonResource, linearSpace, false);
        final Button button;
        // The group layout's button is looked up by groupbutton and every other layout by
        // menubutton, so each non-group layout must contain a view with that id.
        if (groupButtonWidth > 0) {
            button = (Button) buttonView.findViewById(R.id.groupbutton);
            button.setWidth(groupButtonWidth);
        } else {
            button = (Button) buttonView.findViewById(R.id.menubutton);
        }
        // getString throws when text is missing, which aborts the layout.
        button.setText(DialogUtils.htmlToSpanned(buttonJSON.getString("text")));
        button.setEnabled(buttonEnabled);
        final JSONObject confirmationJson = buttonJSON.optJSONObject("confirmation");

        // Info buttons get their icons first; the click listener is then set for every button, and
        // it is null when there is no onClickActivity.
        if (infoButton) {
            populateInfoButton(doActivity, buttonJSON, activityJson, button);
        }
        this.populateActivityButton(doActivity, activityJson, button, parametersCollector,
                confirmationJson);
        return buttonView;
    }

    /**
     * Lays buttons out in rows: ButtonListLayouter decides how many fit per line and one common
     * width, then the buttons are created line by line in array order.
     */
    private void renderButtonList(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector)
            throws JSONException {
        final JSONArray buttons = item.getJSONArray("buttons");
        final LinearLayout lllines = new LinearLayout(doActivity);
        lllines.setOrientation(LinearLayout.VERTICAL);
        // Available width is the display width minus 20 dp: on a 1080 px display at density 3.0
        // that is 1080 - 60 = 1020 px.
        int width = doActivity.getWindowManager().getDefaultDisplay().getWidth();
        final float scale = doActivity.getResources().getDisplayMetrics().density;
        width = (int) (width - (20 * scale));
        final ButtonListLayouter bll = new ButtonListLayouter(doActivity);
        final List<TypeButtonRest> buttonsRest = new ArrayList<TypeButtonRest>();
        for (int i = 0; i < buttons.length(); i++) {
            final TypeButtonRest tbr = new TypeButtonRest();
            tbr.fillFromJSON(buttons.getJSONObject(i));
            buttonsRest.add(tbr);
        }
        final ButtonListLayouter.ButtonMatrixInfos bmi = bll.calculateButtonSchema(buttonsRest, width, 10, scale);
        // posOfButton walks the flat JSON array across all lines, so the line sizes from the
        // layouter are expected to sum to the button count; a larger sum makes getJSONObject
        // throw.
        int posOfButton = 0;
        for (int j = 0; j < bmi.getButtonLines().size(); j++) {
            final LinearLayout llbuttons = new LinearLayout(doActivity);
            llbuttons.setOrientation(LinearLayout.HORIZONTAL);
            llbuttons.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int k = 0; k < bmi.getButtonLines().get(j).size(); k++) {
                final View buttonView = createButton(doActivity, llbuttons,
                        buttons.getJSONObject(posOfButton), parametersCollector,
                        (int) bmi.getButtonSize());
                posOfButton++;
                // Every button after the first in a line gets the layouter's margin on its left,
                // so with margin 12 there are 12 px between neighbours and none before the first
                // button.
                if (k > 0) {
                    if (buttonView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        final LinearLayout.LayoutParams ll =
                                (LinearLayout.LayoutParams) buttonView.getLayoutParams();
                        ll.setMargins((int) bmi.getMargin(), 0, 0, 0);
                        buttonView.requestLayout();
                    }
                }
                llbuttons.addView(buttonView);
            }
            lllines.addView(llbuttons);
        }
        linearSpace.addView(lllines);
    }

    /**
     * Same row layout as renderButtonList, but each button is a choice in the radio group named by
     * name, and the group's selected key is registered as the parameter.
     */
    private void renderRadioButtonList(final BaseActivity doActivity, final LinearLayout linearSpace,
            final JSONObject item, final ParametersCollector parametersCollector)
            throws JSONException {
        final JSONArray buttons = item.getJSONArray("entries");
        final String radioGroup = item.getString("name");
        final LinearLayout lllines = new LinearLayout(doActivity);
        lllines.setOrientation(LinearLayout.VERTICAL);
        if (radioHelper == null) {
            radioHelper = new RadioButtonHelper(doActivity);
        }
        int width = doActivity.getWindowManager().getDefaultDisplay().getWidth();
        final float scale = doActivity.getResources().getDisplayMetrics().density;
        width = (int) (width - (20 * scale));
        final ButtonListLayouter bll = new ButtonListLayouter(doActivity);
        final List<TypeButtonRest> buttonsRest = new ArrayList<TypeButtonRest>();
        for (int i = 0; i < buttons.length(); i++) {
            final TypeButtonRest tbr = new TypeButtonRest();
            tbr.fillFromRadioButtonJSON(buttons.getJSONObject(i));
            buttonsRest.add(tbr);
        }
        final ButtonListLayouter.ButtonMatrixInfos bmi = bll.calculateButtonSchema(buttonsRest, width, 10, scale);
        int posOfButton = 0;
        for (int j = 0; j < bmi.getButtonLines().size(); j++) {
            final LinearLayout llbuttons = new LinearLayout(doActivity);
            llbuttons.setOrientation(LinearLayout.HORIZONTAL);
            llbuttons.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int k = 0; k < bmi.getButtonLines().get(j).size(); k++) {
                // Built from the parsed TypeButtonRest rather than the raw JSON, since radio
                // entries are read with fillFromRadioButtonJSON.
                final View buttonView = createRadioButton(doActivity, llbuttons,
                        buttonsRest.get(posOfButton), parametersCollector,
                        (int) bmi.getButtonSize(), radioGroup);
                posOfButton++;
                // Only lines with several buttons are weighted and spaced: with margin 20 each
                // gets 5 px left and right and 10 px below, and weight 1 shares leftover width
                // equally among them.
                if (bmi.getButtonLines().get(j).size() > 1) {
                    if (buttonView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        final LinearLayout.LayoutParams ll =
                                (LinearLayout.LayoutParams) buttonView.getLayoutParams();
                        ll.weight = 1;
                        ll.setMargins((int) bmi.getMargin() / 4, 0,
                                (int) bmi.getMargin() / 4, (int) bmi.getMargin() / 2);
                        buttonView.requestLayout();
                    }
                }
                llbuttons.addView(buttonView);
            }
            lllines.addView(llbuttons);
        }
        linearSpace.addView(lllines);
        // Preselection runs after every button of the group has been registered with the helper,
        // through the same path a user click takes.
        if (item.has("preselectedEntry")) {
            final String key = item.getString("preselectedEntry");
            doOnRadioButtonClick(radioHelper.new ButtonTag(radioGroup, key));
        }
        // Reports the helper's selected key for this group at collection time.
        parametersCollector.addParameterProvider(new ParameterProvider(radioGroup) {
            @Override
            public String getValue() {
                return radioHelper.getSelectedRadioButton(radioGroup);
            }
        });
    }

    /**
     * Radio buttons always use the group layout at the computed width and are always enabled.
     */
    private View createRadioButton(final BaseActivity doActivity, final LinearLayout linearSpace,
            final TypeButtonRest buttonRest,
            final ParametersCollector parametersCollector, final int groupButtonWidth,
            final String radioGroup) throws JSONException {
        final LayoutInflater inflater = ((LayoutInflater) doActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final int buttonResource = R.layout.groupbutton;
        final View buttonView = inflater.inflate(buttonResource, linearSpace, false);
        final Button button = (Button) buttonView.findViewById(R.id.groupbutton);
        button.setWidth(groupButtonWidth);
        button.setText(DialogUtils.htmlToSpanned(buttonRest.getText()));
        button.setEnabled(true);
        populateRadioButton(doActivity, button, buttonRest, radioGroup);
        return buttonView;
    }

    /**
     * The tag carries group and key; the listener reads the tag at click time and hands it to the
     * helper, and the button is also registered with the helper under a separate tag built from
     * the same group and key.
     */
    private void populateRadioButton(final BaseActivity doActivity, final Button button,
            final TypeButtonRest buttonRest, final String radioGroup) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doOnRadioButtonClick((RadioButtonHelper.ButtonTag) button.getTag());

            }
        };

        button.setTag(radioHelper.new ButtonTag(radioGroup, buttonRest.getKey()));
        button.setOnClickListener(clickListener);
        radioHelper.addRadioButton(radioHelper.new ButtonTag(radioGroup, buttonRest.getKey()),
                button, buttonRest, false);

    }

    /**
     * Switches the helper's selection to the button identified by the tag; used both by button
     * clicks and by preselection.
     */
    public void doOnRadioButtonClick(final RadioButtonHelper.ButtonTag tag) {
        radioHelper.switchToRadioButton(tag);
    }

    /**
     * Maps the icon name of an option button to the layout inflated for it.
     */
    private enum IconType {
        Add(R.layout.plusbutton),
        Remove(R.layout.xbutton),
        Info(R.layout.infobutton),
        Preview(R.layout.previewbutton),
        PublicInfo(R.layout.publicinfobuttoninfo),
        PublicNext(R.layout.publicinfobuttonnext);

        private final int iconResource;

        private IconType(final int iconResource) {
            this.iconResource = iconResource;
        }

        public int getIconResource() {
            return iconResource;
        }

        /**
         * Names must match a constant exactly, including case; null or unknown names log a warning
         * and return null.
         */
        public static IconType decode(final String str) {
            final IconType type;
            try {
                type = IconType.valueOf(str);
            } catch (final Exception ex) {
                Log.w(logTag, "Error while parsing IconType", ex);
                return null;
            }
            return type;
        }
    }

    /**
     * Style names for option attributes; decode always returns one of the two constants.
     */
    private enum optionAttributeStyles {
        alert,
        plain;
        public static optionAttributeStyles decode(final String str) {
            final optionAttributeStyles style;
            // An empty style, and through the caught exception a null or unknown style, all decode
            // to plain.
            if ("".equals(str)) {
                style = plain;
            } else {
                try {
                    style = optionAttributeStyles.valueOf(str);
                } catch (final Exception ex) {
                    Log.w(logTag, "Error while parsing optionAttributeStyles", ex);
                    return plain;
                }
            }
            return style;
        }

    }

    /**
     * Puts the item's icon on the leading side and, for Link or Menu activities, an arrow on the
     * trailing side.
     */
    private void populateInfoButton(final BaseActivity doActivity, final JSONObject buttonJSON,
            final JSONObject activityJson, final Button button) {
        final Drawable iconLeft = this.getIconDrawable(doActivity.getResources(),
                buttonJSON.optString("icon"), doActivity.getPackageName());
        Drawable iconLink = null;
        if ((activityJson != null)
                && isInteractiveActivityType(activityJson.optString("activityType"))) {
            iconLink = doActivity.getResources().getDrawable(R.drawable.arrow_right);
        }
        // setCompoundDrawablesWithIntrinsicBounds takes left, top, right, bottom, so when
        // ConfigParams.isLayoutRtl() is true the icon and arrow swap sides explicitly.
        if (ConfigParams.isLayoutRtl()) {
            button.setCompoundDrawablesWithIntrinsicBounds(iconLink, null, iconLeft, null);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(iconLeft, null, iconLink, null);
        }
    }

    private boolean isInteractiveActivityType(final String activityType) {
        return "Link".equals(activityType) || "Menu".equals(activityType);
    }

    /**
     * Resolves icon_ plus the lowercased name as a drawable, so icon Star becomes icon_star;
     * getIdentifier returns 0 for unknown names, which falls back to icon_info.
     */
    private Drawable getIconDrawable(final Resources res, final String iconType,
            final String packageName) {
        int resId = res.getIdentifier("icon_" + iconType.toLowerCase(), "drawable", packageName);
        if (resId == 0) {
            resId = R.drawable.icon_info;
        }
        return res.getDrawable(resId);
    }

    /**
     * A null activityJson yields a null listener, which leaves the view without click handling.
     */
    private void populateActivityButton(final BaseActivity doActivity, final JSONObject activityJson,
            final View button, final ParametersCollector parametersCollector,
            final JSONObject confirmationJson)
                    throws JSONException {
        final View.OnClickListener clickListener = this.getActivityClickListener(doActivity,
                activityJson, parametersCollector, confirmationJson);
        button.setOnClickListener(clickListener);
    }

    /**
     * Returns null when there is no activity; Close just finishes the screen, Menu or Options with
     * Execute call doActivity.execute with merged parameters, and every other case goes through
     * doOnClick, behind a confirmation dialog if one is configured. The Close and Execute paths
     * never show the confirmation.
     */
    private View.OnClickListener getActivityClickListener(final BaseActivity doActivity,
            final JSONObject activityJson, final ParametersCollector parametersCollector,
            final JSONObject confirmationJson)
                    throws JSONException {

        View.OnClickListener listener;

        if (activityJson == null) {
            listener = null;
        } else {
            // activityJson is not null here, so parseActivitySpec returns a spec; an unknown
            // executeAction makes Action.valueOf throw IllegalArgumentException while the view is
            // being rendered.
            final ActivitySpec activitySpec = parseActivitySpec(activityJson);

            switch (activitySpec.getActivityType()) {
                case Close:
                // Special handling: just finish the current activity
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            doActivity.finish();
                        }
                    };

                // Menu and Options share the Execute shortcut; with any other action they break
                // out to the generic listener below.
                case Menu: // fall-through
                case Options:


                    if (Action.Execute.equals(activitySpec.getAction())) {
                        // Special handling: directly execute the activity with
                        // the parameters collected from the current activity.
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Parameters are merged at click time, so the widget values
                                // current at the click are sent.
                                final ActivitySpec extActivitySpec = LayoutManager
                                        .updateActivitySpecDynamicParameters(activitySpec,
                                                parametersCollector);
                                doActivity.execute(extActivitySpec);
                            }
                        };
                    }
                    break;

                default:
                    break;
            }

            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (confirmationJson == null) {
                        LayoutManager.this.doOnClick(doActivity, activitySpec, parametersCollector);
                    } else {
                        // A failure while filling the dialog JSON is only logged; the dialog is
                        // still shown with whatever fields were set.
                        final JSONObject dialogJson = new JSONObject();
                        try {
                            createDialogJson(dialogJson, confirmationJson);
                        } catch (final JSONException e) {
                            Log.w(logTag, "Error while parsing confirmation dialog json", e);
                        }
                        // The positive button runs the same doOnClick as an unconfirmed click; the
                        // negative one only dismisses the dialog.
                        DialogUtils.showGenericDialog(v.getContext(),
                                dialogJson, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialogInterface,
                                            final int i) {
                                        LayoutManager.this.doOnClick(doActivity, activitySpec,
                                                parametersCollector);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface,
                                            final int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                    }
                }
            };
        }

        return listener;
    }

    /**
     * Renames the confirmation fields to the keys the generic dialog reads: title to headline,
     * text to details, positiveButton and negativeButton to positiveText and negativeText; missing
     * fields become empty strings.
     */
    private void createDialogJson(final JSONObject dialogJson, final JSONObject confirmationJson)
            throws JSONException {
        dialogJson.put("headline", confirmationJson.optString("title"));
        dialogJson.put("details", confirmationJson.optString("text"));
        dialogJson.put("positiveText", confirmationJson.optString("positiveButton"));
        dialogJson.put("negativeText", confirmationJson.optString("negativeButton"));
    }

    /**
     * Decides between going back to an open screen, terminating, and starting a new one.
     */
    private void doOnClick(final BaseActivity doActivity, final ActivitySpec activitySpec,
            final ParametersCollector parametersCollector) {
        Intent intent = null;
        /**
         * If the activity is already in the navigation and the parent is not reused, go back to it
         */
        if (doActivity.navigationContainsActivity(activitySpec) && (!activitySpec.isReuseParent())) {
            // A screen already in the navigation is returned to instead of opened again, unless
            // reuseParent asks for a new one.
            doActivity.goBackTo(activitySpec);
        } else {
            if (activitySpec.getActivityType() == ActivityType.Terminate) {
                // The exit result code is set before finishing, so a screen that started this one
                // for a result receives it.
                doActivity.setResult(LoginActivity.ECCLOGIN_RESULT_EXIT);
                // finish the activity
                doActivity.finish();
            } else {
                try {
                    intent = decodeActivityType(doActivity, activitySpec, parametersCollector);
                    if (intent != null) {
                        // The reuse flag is set on the current activity only when an intent
                        // exists, just before it is started.
                        if (activitySpec.isReuseParent()) {
                            doActivity.isReUseParent = true;
                        }
                        // Links open with startActivity, so no result comes back; all other types
                        // use startActivityForResult with the default request code.
                        if (activitySpec.getActivityType() == ActivityType.Link) {
                            doActivity.startActivity(intent);
                        } else {
                            doActivity.startActivityForResult(intent, BaseActivity.REQUEST_CODE_DEFAULT);
                        }
                    }
                } catch (final Exception e) {
                    // Any exception from building or starting the intent, such as no app handling
                    // it, is logged and the click otherwise has no effect.
                    Log.e(logTag, "Couldn't start intent " + intent + ".", e);
                }
            }
        }
    }

    /**
     * Builds an ActivitySpec from JSON: a missing executeAction means View, missing publicArea and
     * reuseParent mean false, and parameters become an ordered map or null.
     */
    private ActivitySpec parseActivitySpec(final JSONObject activityJson) throws JSONException {
        ActivitySpec spec = null;
        if (activityJson != null) {
            final String refKey = activityJson.optString("refKey", null);
            final ActivityType activityType = ActivityType.decode(activityJson.optString(
                    "activityType", null));
            final String buttonActionStr = activityJson.optString("executeAction", null);
            final Action action;
            if (buttonActionStr == null) {
                action = Action.View;
            } else {
                action = ActivitySpec.Action.valueOf(buttonActionStr);
            }
            final JSONArray parameters = activityJson.optJSONArray("parameters");
            final LinkedHashMap<String, String> parametersMap = toMap(parameters);
            final boolean publicArea;
            if (activityJson.has("publicArea")) {
                publicArea = activityJson.getBoolean("publicArea");
            } else {
                publicArea = false;
            }
            spec = new ActivitySpec(activityType, refKey, parametersMap,
                    activityJson.optBoolean("reuseParent", false), action, publicArea);
        }
        return spec;
    }

    /**
     * Turns an array of key/value objects into an ordered map; entries without a key are skipped,
     * a missing value is stored as null, and a repeated key keeps its first position but takes the
     * last value. A null array gives null rather than an empty map.
     */
    private static LinkedHashMap<String, String> toMap(final JSONArray parameters)
            throws JSONException {
        final LinkedHashMap<String, String> res;
        if (parameters == null) {
            res = null;
        } else {
            res = new LinkedHashMap<String, String>();

            final int n = parameters.length();
            for (int i = 0; i < n; i++) {
                final JSONObject entry = parameters.getJSONObject(i);
                if (entry != null) {
                    final String key = entry.optString("key", null);
                    if (key != null) {
                        final String value = entry.optString("value", null);
                        res.put(key, value);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Same rules as toMap, but keeps every keyed entry in order as a SpinnerEntry, repeated keys
     * included.
     */
    private static LinkedList<SpinnerEntry> toLinkedList(final JSONArray parameters)
            throws JSONException {
        final LinkedList<SpinnerEntry> res;
        if (parameters == null) {
            res = null;
        } else {
            res = new LinkedList<SpinnerEntry>();

            final int n = parameters.length();
            for (int i = 0; i < n; i++) {
                final JSONObject entry = parameters.getJSONObject(i);
                if (entry != null) {
                    final String key = entry.optString("key", null);
                    if (key != null) {
                        final String value = entry.optString("value", null);
                        res.add(new SpinnerEntry(key, value));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Chooses the intent target: Call dials refKey as a tel: number, Link views refKey as a URI,
     * the screen types start the matching activity with merged parameters, and any other type
     * yields null, which doOnClick treats as nothing to start.
     */
    private static Intent decodeActivityType(final Context context,
            final ActivitySpec activitySpec, final ParametersCollector parametersCollector) {
        final Intent intent;
        switch (activitySpec.getActivityType()) {
            case Call:
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission;
                // without it startActivity throws a SecurityException, which doOnClick logs.
                intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + activitySpec.getRefKey()));
                break;

            case Link:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activitySpec.getRefKey()));
                break;

            case Menu: // fall-through
            case Recharge: // fall-through
            case Terminate: // fall-through
            case Options:
                intent = createActivityIntent(context, LinearSpaceActivity.class, activitySpec, parametersCollector);
                break;

            case Resource:
                intent = createActivityIntent(context, ResourceActivity.class, activitySpec, parametersCollector);
                break;

            case ServerLink:
                intent = createActivityIntent(context, ServerLinkActivity.class, activitySpec, parametersCollector);
                break;

            default:
                intent = null;
                break;
        }
        return intent;
    }

    /**
     * The target screen receives the spec with collected parameters under ACTIVITY_SPEC, so
     * ActivitySpec has to be storable as an Intent extra.
     */
    private static Intent createActivityIntent(final Context context,
            final Class<? extends BaseActivity> activityClass, final ActivitySpec activitySpec,
            final ParametersCollector parametersCollector) {
        final ActivitySpec extActivitySpec = updateActivitySpecDynamicParameters(activitySpec,
                parametersCollector);
        final Intent intent = new Intent(context, activityClass);
        intent.putExtra(ACTIVITY_SPEC, extActivitySpec);
        return intent;
    }

    /**
     * Returns a new spec so the one captured by a listener stays unchanged across clicks. Static
     * parameters go in first and collected ones after, so a widget value overrides a static
     * parameter with the same key: static {a:1, b:2} plus collected {b:5} gives {a:1, b:5}.
     */
    private static ActivitySpec updateActivitySpecDynamicParameters(final ActivitySpec activitySpec,
            final ParametersCollector parametersCollector) {
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        if (activitySpec.getParameters() != null) {
            parameters.putAll(activitySpec.getParameters());
        }
        if (parametersCollector != null) {
            parameters.putAll(parametersCollector.getParameters());
        }
        return new ActivitySpec(activitySpec.getActivityType(),
                activitySpec.getRefKey(), parameters, activitySpec.isReuseParent(),
                activitySpec.getAction(), activitySpec.isPublicArea());
    }

    /**
     * Holds the providers registered during one doLayout call, including those inside accordion
     * sections; values are read only when getParameters runs.
     */
    private static class ParametersCollector {

        private final List<ParameterProvider> parameterProviders = new ArrayList<ParameterProvider>();

        public void addParameterProvider(final ParameterProvider parameterProvider) {
            this.parameterProviders.add(parameterProvider);
        }

        /**
         * Queries every provider in registration order and leaves out null values; a later
         * provider with the same key overwrites the earlier value while keeping its position. Each
         * call asks the providers again, so the map reflects the widgets' state at that moment.
         */
        public Map<String, String> getParameters() {
            final Map<String, String> res = new LinkedHashMap<String, String>();

            for (final ParameterProvider parameterProvider : this.parameterProviders) {
                if (parameterProvider.getValue() != null) {
                    res.put(parameterProvider.getKey(), parameterProvider.getValue());
                }
            }
            return res;
        }

    }

    /**
     * A named source of one parameter value; subclasses compute the value lazily in getValue, and
     * returning null leaves the parameter out of the collected map.
     */
    private static abstract class ParameterProvider {

        private final String key;

        public ParameterProvider(final String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        public abstract String getValue();
    }

}
