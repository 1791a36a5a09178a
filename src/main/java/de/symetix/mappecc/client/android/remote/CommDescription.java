/*
 * Holds the string keys and fixed values of the client–server protocol as constants in a class
 * that cannot be instantiated, grouped by message part. Several constants share one string. Some
 * alias another constant (ITEM_TYPE, TEXT_INPUT_TEXT, the DROPDOWN keys, LOGON_VALID_UNTIL), and
 * others repeat the same literal, such as "name", "text", "style", "key" and "value". A key is
 * therefore unique only within the object it is read from. Changing an aliased constant changes
 * every alias with it, while changing a repeated literal changes only that one constant.
 */
package de.symetix.mappecc.client.android.remote;

/**
 * Class to store communication/protocol fields here
 * 
 * 
 */
public final class CommDescription {

    // This class cannot be instantiated
    private CommDescription() {
    }

    // Part of XSI standard
    public static final String XSI_TYPE = "@xsi.type";

    // Menu specific fields
    public static final String MENU_WRAPPER = "structure";

    // Config specific fields
    public static final String CONFIG_WRAPPER = "conf";
    /**
     * Config subjects are read with these keys; "key" and "value" are the same literals as the
     * radio button and activity parameter keys, but they are separate constants.
     */
    public static final String CONFIG_SUBJ_WRAPPER = "subjects";
    public static final String CONFIG_SUBJ = "name";
    public static final String CONFIG_SUBJ_KEY = "key";
    public static final String CONFIG_SUBJ_VALUE = "value";
    public static final String CONFIG_SUBJ_PROPERTIES = "properties";

    // Config-navigation specific fields
    public static final String NAVIGATION_NAVIGATIONINFO = "navigationInfo";
    public static final String NAVIGATION_FORCEREFRESH = "forceRefresh";
    public static final String NAVIGATION_BACKACTION = "backAction";
    public static final String NAVIGATION_SCREENS_TO_UPDATE_ON_NEXT_DISPLAY = "screensToRefreshOnNextDisplay";

    // Fields part of menu/list items
    public static final String ITEMS_LIST = "items";

    // Types of menu/lists items
    public static final String ITEM_TYPE = XSI_TYPE;
    public static final String ITEM_TYPE_BUTTON = "button";
    public static final String ITEM_TYPE_TEXT = "text";
    public static final String ITEM_TYPE_OPTION = "option";
    public static final String ITEM_TYPE_TEXT_INPUT = "textInput";
    public static final String ITEM_TYPE_CHECKBOX = "checkBox";
    public static final String ITEM_TYPE_RADIOBUTTONLIST = "radioButtonList";
    public static final String ITEM_TYPE_HTML = "html";
    public static final String ITEM_TYPE_CLICKABLE_TEXT = "clickableText";
    public static final String ITEM_TYPE_DROPDOWN = "dropDown";
    public static final String ITEM_TYPE_RECHARGE = "rechargeItem";
    public static final String ITEM_TYPE_BUTTONLIST = "buttonList";
    public static final String ITEM_TYPE_CAPTCHA_INPUT = "captchaInput";
    public static final String ITEM_TYPE_INQUIRY_INPUT = "inquiryInput";
    public static final String ITEM_TYPE_ACCORDION = "accordion";
    public static final String ITEM_TYPE_ACCORDION_ELEMENT = "accordionElement";
    public static final String ITEM_TYPE_LEFT_RIGHT_DUAL_TEXT = "leftRightDualText";

    // Fields for Button
    public static final String BUTTON_LABEL = "text";
    public static final String BUTTON_ICON = "icon";
    public static final String BUTTON_ACTIVITY = "onClickActivity";
    public static final String BUTTON_CONFIRMATION = "confirmation";
    public static final String BUTTON_ENABLED = "enabled";
    public static final String BUTTON_STYLE = "style";
    /**
     * The BUTTON_STYLE_* strings are capitalised values of the "style" key, not keys; "Execute"
     * equals ACTIVITY_ACTION_EXECUTE only by repeating the literal, so editing one leaves the
     * other unchanged.
     */
    public static final String BUTTON_STYLE_EXECUTE = "Execute";
    public static final String BUTTON_STYLE_INFO = "Info";
    public static final String BUTTON_STYLE_PUBLICINFO = "Information";

    // Fields for Text
    public static final String TEXT_STYLE = "style";
    /**
     * "Headline" is a value of TEXT_STYLE, which is the same "style" key as BUTTON_STYLE and
     * OPTION_ATTRIBUTE_STYLE.
     */
    public static final String TEXT_STYLE_HEADLINE = "Headline";
    public static final String TEXT_TEXT = "text";

    // Fields for Option
    public static final String OPTION_LABEL = "name";
    public static final String OPTION_LAST_UPDATE = "lastProductsUpdate";
    public static final String OPTION_ID = "id";
    public static final String OPTION_ENABLED = "enabled";
    public static final String OPTION_SELECTED = "selected";
    /**
     * Names the list whose entries are read with the OPTION_ATTRIBUTE_* keys below.
     */
    public static final String OPTION_ATTRIBUTES_LIST = "attributes";
    // Fields for OptionAttribute inside of Option
    public static final String OPTION_ATTRIBUTE_STYLE = "style";
    public static final String OPTION_ATTRIBUTE_LABEL = "text";
    /**
     * "button" here is a field name inside an option, spelled the same as the ITEM_TYPE_BUTTON
     * value but used as a key.
     */
    public static final String OPTION_BUTTON = "button";

    // Fields for Accordion
    public static final String ACCORDION_SELECTED_HEADER = "selectedHeader";
    public static final String ACCORDION_HEADER = "header";

    // Fields for InquiryInput
    public static final String INQUIRY_INPUT_TYPE = "inquiryType";
    /**
     * "name" is also the literal of CONFIG_SUBJ, OPTION_LABEL, INPUT_ITEM_NAME,
     * RADIOBUTTON_GROUPNAME and CAPTCHA_INPUT_NAME, each read within its own item.
     */
    public static final String INQUIRY_INPUT_NAME = "name";
    public static final String INQUIRY_IS_SMS_CAPABLE = "isSmsCapable";
    /**
     * INQUIRY_IS_SMS_CAPABLE and INQUIRY_SMS_CAPABLE are two distinct strings that differ in
     * prefix and case.
     */
    public static final String INQUIRY_SMS_CAPABLE = "SMSCapable";
    public static final String INQUIRY_DEVICE_ROOTES_SINCE = "DeviceRootedSince";

    // Fields for TextInput
    public static final String TEXT_INPUT_ORIGINALTEXT = "originalText";
    public static final String TEXT_INPUT_IS_PASSWORD = "password";
    /**
     * Aliases TEXT_TEXT, so a text input's current text uses the same "text" key as a plain text
     * item.
     */
    public static final String TEXT_INPUT_TEXT = TEXT_TEXT;
    public static final String TEXT_INPUT_HINT = "hint";

    // Fields for InputItem (TextInput and CaptchaInput)
    public static final String INPUT_ITEM_NAME = "name";
    public static final String INPUT_ITEM_CAPTION = "caption";
    public static final String INPUT_ITEM_ONCHANGE_ACTIVITY = "onChangeActivity";

    // Fields for Checkbox
    public static final String CHECKBOX_CHECKED = "checked";

    // Fields for RadioButtonList
    public static final String RADIOBUTTON_GROUPNAME = "name";
    public static final String RADIOBUTTON_PRESELECTED_ENTRY = "preselectedEntry";
    public static final String RADIOBUTTON_ENTRIES = "entries";
    public static final String RADIOBUTTON_KEY = "key";
    public static final String RADIOBUTTON_VALUE = "value";

    // Fields for Dropdown
    public static final String DROPDOWN_PRESELECTED_ENTRY = RADIOBUTTON_PRESELECTED_ENTRY;
    /**
     * Like the preselected entry above, this aliases a radio button key, so renaming
     * RADIOBUTTON_ENTRIES or RADIOBUTTON_PRESELECTED_ENTRY renames the dropdown fields too.
     */
    public static final String DROPDOWN_ENTRIES = RADIOBUTTON_ENTRIES;

    // Fields for Html
    public static final String HTML_MIME_TYPE = "mimeType";
    public static final String HTML_DATA = "data";
    public static final String HTML_TYPE = "type";
    /**
     * HTML_TYPE_URL and HTML_TYPE_HTML are capitalised values of the HTML_TYPE key, not keys
     * themselves.
     */
    public static final String HTML_TYPE_URL = "Url";
    public static final String HTML_TYPE_HTML = "Html";

    // Fields for ClickableText
    public static final String CLICKABLE_TEXT_ACTIVITY = "onClickActivity";

    // Fields for Activity
    public static final String ACTIVITY_TYPE = "activityType";
    public static final String ACTIVITY_PARAMETERS = "parameters";
    public static final String ACTIVITY_PUBLIC_AREA = "publicArea";
    public static final String ACTIVITY_ACTION = "executeAction";
    /**
     * ACTIVITY_TYPE_LINK and ACTIVITY_TYPE_MENU are values of ACTIVITY_TYPE, and
     * ACTIVITY_ACTION_EXECUTE is a value of ACTIVITY_ACTION; the other constants in this group are
     * keys.
     */
    public static final String ACTIVITY_TYPE_LINK = "Link";
    public static final String ACTIVITY_TYPE_MENU = "Menu";
    public static final String ACTIVITY_ACTION_EXECUTE = "Execute";
    public static final String ACTIVITY_REFKEY = "refKey";
    public static final String ACTIVITY_REUSE_PARENT = "reuseParent";

    // Fields for activity-parameter
    public static final String ACTIVITY_PARAMETERS_KEY = "key";
    /**
     * "key" and "value" again, the same literals as CONFIG_SUBJ_KEY and RADIOBUTTON_KEY and
     * RADIOBUTTON_VALUE.
     */
    public static final String ACTIVITY_PARAMETERS_VALUE = "value";

    // Fields for CaptchaInput
    public static final String CAPTCHA_INPUT_CAPTCHA = "captcha";
    public static final String CAPTCHA_INPUT_NAME = "name";
    public static final String CAPTCHA_INPUT_HINT = "hint";

    // Fields for ProgressBar
    public static final String PROGRESS_ITEM_ATTRIBUTE = "progressItemAttribute";
    public static final String PROGRESS_BAR_CURRENT_VALUE = "currentValue";
    public static final String PROGRESS_BAR_MAX_VALUE = "maxValue";
    public static final String PROGRESS_BAR_INVERTED = "inverted";
    public static final String PROGRESS_BAR_DESCRIPTION = "desc";
    public static final String PROGRESS_BAR_CURRENT_VALUE_TEXT = "currentValueText";
    public static final String PROGRESS_BAR_STATUS = "status";
    public static final String PROGRESS_BAR_VOLUME_TYPE = "volumeType";
    /**
     * PROGRESS_BAR_TEXT is "text", another reuse of the literal used by TEXT_TEXT and
     * BUTTON_LABEL.
     */
    public static final String PROGRESS_BAR_TEXT = "text";

    // Fields for LeftRightDualText
    public static final String DUAL_TEXT_LEFT = "leftText";
    public static final String DUAL_TEXT_RIGHT = "rightText";

    // Fields for response of startAuth
    public static final String START_AUTH_RESPONSE_ROOT = "response";
    public static final String START_AUTH_ACTION_RESULT = "result";
    public static final String START_AUTH_PARSE_REGEX = "smsParseRegex";
    public static final String START_AUTH_ERRORMESSAGE = "errorMessage";
    public static final String START_AUTH_DECRYPT_KEY = "decryptKey";
    public static final String START_AUTH_VALID_UNTIL = "validUntil";

    // Fields for response of logon
    public static final String LOGON_RESPONSE_ROOT = "logonResponse";
    public static final String LOGON_AUTH_TOKEN = "authToken";
    /**
     * Aliases START_AUTH_VALID_UNTIL, so both responses use one "validUntil" key, and renaming one
     * renames the other.
     */
    public static final String LOGON_VALID_UNTIL = START_AUTH_VALID_UNTIL;
    public static final String LOGON_MSISDN = "msisdn";
    public static final String LOGON_TERMS_ACCEPTANCE_REQUIRED = "termsOfUseAcceptanceRequired";

    public static final String NOW = "now";
}
