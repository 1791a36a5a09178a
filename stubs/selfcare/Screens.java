// Stand-in for the self-care server, for tests and the start; not the real server: its screens and actions.
package selfcare;

import static selfcare.SelfCareServer.a;
import static selfcare.SelfCareServer.failure;
import static selfcare.SelfCareServer.json;
import static selfcare.SelfCareServer.notFound;
import static selfcare.SelfCareServer.o;
import static selfcare.SelfCareServer.success;
import static selfcare.SelfCareServer.time;
import static selfcare.SelfCareServer.with;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import selfcare.SelfCareServer.Account;
import selfcare.SelfCareServer.Option;
import selfcare.SelfCareServer.Reply;
import selfcare.SelfCareServer.Request;

/**
 * Builds the screens, public pages and public links from the server's state and carries out their actions,
 * the PDF resource and the server link.
 */
class Screens {

    private static final String[] LANGUAGES = {"en", "English", "de", "Deutsch"};
    private static final String[] TARIFFS = {"standard", "Standard", "plus", "Plus", "max", "Max"};

    private final SelfCareServer server;

    Screens(SelfCareServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- private area

    Reply process(Request r, Account acc, String type, String refKey, String host) {
        boolean post = "POST".equals(r.method);
        String key = type + "/" + refKey;
        if ("Options".equals(type) && refKey.startsWith("book_") && server.options.containsKey(refKey.substring(5))) {
            Option opt = server.options.get(refKey.substring(5));
            return post ? json(200, book(acc, opt)) : screen(bookPage(acc, opt));
        }
        if (post) {
            switch (key) {
                case "Menu/showcase":
                    return json(200, saveShowcase(r, acc));
                case "Menu/settings":
                    return json(200, saveSettings(r, acc));
                default:
                    throw notFound();
            }
        }
        switch (key) {
            case "Menu/main":
                return screen(main(acc));
            case "Options/options":
                return screen(options(acc));
            case "Recharge/recharge":
                return screen(page("Recharge", "Recharge", "recharge",
                        headline("Recharge with a cash code"),
                        dual("Balance", server.money(acc.balance)),
                        text("Enter the code printed on your cash card."),
                        o("@xsi.type", "rechargeItem")));
            case "Menu/showcase":
                return screen(showcase(r, acc, host));
            case "Menu/settings":
                return screen(settings(acc));
            case "Menu/secure":
                return screen(secure(r, acc));
            case "Menu/notice":
                return screen(with(page("Service notice", "Menu", "notice", text(server.text("notice"))),
                        "errorDialog", o("title", "Service notice", "text", server.text("notice"),
                                "positiveButton", "Back", "negativeButton", "Show page")));
            case "Resource/invoice":
                return new Reply(200, "application/pdf", pdf("Invoice", "Phone number: " + acc.msisdn,
                        "Balance: " + server.money(acc.balance), "Booked options: " + bookedNames(acc),
                        "Date: " + time(server.now())));
            case "ServerLink/shop":
                return json(200, o("serverlink", o("url", String.format(server.data.getProperty("serverlink.shop"), acc.msisdn))));
            default:
                throw notFound();
        }
    }

    private JSONObject main(Account acc) {
        String name = !acc.nickname.isEmpty() ? acc.nickname : !acc.user.isEmpty() ? acc.user : acc.msisdn;
        return page("Self-care", "Menu", "main",
                headline("Welcome, " + name),
                dual("Phone number", acc.msisdn),
                dual("Balance", server.money(acc.balance)),
                text("Booked options: " + bookedNames(acc)),
                button("Book options", act("Options", "options")),
                button("Recharge", act("Recharge", "recharge")),
                with(button("All item types", act("Menu", "showcase")), "style", "Info", "icon", "info"),
                button("Invoice (PDF)", act("Resource", "invoice")),
                button("Top-up shop", act("ServerLink", "shop")),
                button("Secure area", act("Menu", "secure")),
                button("Settings", act("Menu", "settings")),
                button("Service notice", act("Menu", "notice")),
                with(button("Exit", act("Terminate", "exit")), "confirmation", o("title", "Exit",
                        "text", "Do you want to close the app?", "positiveButton", "Yes", "negativeButton", "No")));
    }

    private JSONObject options(Account acc) {
        List<Object> items = new ArrayList<>();
        items.add(headline("Bookable options"));
        items.add(dual("Balance", server.money(acc.balance)));
        for (Option opt : server.options.values()) {
            boolean booked = acc.booked.contains(opt.id);
            items.add(o("@xsi.type", "option", "id", opt.id, "name", opt.name, "enabled", !booked, "selected", booked,
                    "button", o("text", booked ? "Booked" : "Book", "icon", booked ? null : "Add",
                            "onClickActivity", act("Options", "book_" + opt.id)),
                    "attributes", a(o("text", "Price: " + server.money(opt.price), "style", "plain"),
                            !booked && acc.balance < opt.price ? o("text", "Balance too low", "style", "alert") : null,
                            booked && opt.volume > 0 ? progress(acc, opt) : null)));
        }
        return with(page("Options", "Options", "options", items.toArray()), "lastProductsUpdate", time(server.now()));
    }

    private JSONObject bookPage(Account acc, Option opt) {
        return with(page(opt.name, "Options", "book_" + opt.id,
                headline(opt.name),
                dual("Price", server.money(opt.price)),
                dual("Your balance", server.money(acc.balance)),
                with(button("Book now", with(act("Options", "book_" + opt.id), "executeAction", "Execute",
                        "parameters", a(o("key", "option", "value", opt.id)))), "style", "Execute"),
                button("Cancel", act("Close", "close"))),
                "screensToRefreshOnNextDisplay", a(o("activityType", "Options", "refKey", "options")));
    }

    private JSONObject book(Account acc, Option opt) {
        if (acc.booked.contains(opt.id)) {
            return o("result", failure("Booking failed", opt.name + " is already booked."));
        }
        if (acc.balance < opt.price) {
            return o("result", failure("Booking failed", a(server.text("balance_too_low"),
                    "Price: " + server.money(opt.price), "Balance: " + server.money(acc.balance))));
        }
        acc.balance -= opt.price;
        acc.booked.add(opt.id);
        return o("result", success("Booking confirmed",
                a(opt.name + " is booked.", "New balance: " + server.money(acc.balance)), opt.forwardUri));
    }

    private JSONObject showcase(Request r, Account acc, String host) {
        Option first = server.options.values().iterator().next();
        String captcha = Base64.getEncoder().encodeToString(captchaPng(server.newCaptcha(r.sid)));
        return page("All item types", "Menu", "showcase",
                headline("All item types"),
                text("A page with every kind of item."),
                o("@xsi.type", "clickableText", "text", "<u>Show the options</u>",
                        "onClickActivity", act("Options", "options")),
                dual("Tariff", label(TARIFFS, acc.tariff)),
                o("@xsi.type", "html", "type", "Url", "data", "http://" + host + "/info.html"),
                o("@xsi.type", "html", "type", "Html", "mimeType", "text/html",
                        "data", "<p>Your balance is <b>" + server.money(acc.balance) + "</b>.</p>"),
                o("@xsi.type", "option", "id", first.id, "name", first.name, "enabled", true,
                        "selected", acc.booked.contains(first.id),
                        "button", o("text", "Details", "onClickActivity", act("Options", "book_" + first.id)),
                        "attributes", a(o("text", "Price: " + server.money(first.price), "style", "plain"),
                                o("text", "Offer ends soon", "style", "alert"), progress(acc, first))),
                o("@xsi.type", "option", "id", first.id + "_info", "name", first.name + " (info)", "enabled", false,
                        "attributes", o("text", "Single attribute, no button")),
                o("@xsi.type", "textInput", "name", "nickname", "caption", "Nickname",
                        "text", r.params.getOrDefault("nickname", acc.nickname), "originalText", acc.nickname,
                        "hint", "How we greet you", "password", false,
                        "onChangeActivity", with(act("Menu", "showcase"), "reuseParent", true)),
                o("@xsi.type", "textInput", "name", "pin", "caption", "PIN", "hint", "4 digits", "password", true),
                o("@xsi.type", "checkBox", "name", "newsletter", "caption", "Send me the newsletter",
                        "checked", acc.newsletter),
                entries("dropDown", "language", LANGUAGES, acc.language),
                entries("radioButtonList", "tariff", TARIFFS, acc.tariff),
                o("@xsi.type", "captchaInput", "name", "captcha", "captcha", captcha, "hint", "Code from the picture"),
                o("@xsi.type", "inquiryInput", "inquiryType", "SMSCapable", "name", "smsCapable"),
                o("@xsi.type", "inquiryInput", "inquiryType", "DeviceRootedSince", "name", "rootedSince"),
                o("@xsi.type", "accordion", "selectedHeader", "How do I recharge?", "items", a(
                        o("header", "How do I recharge?", "items",
                                a(text("Open Recharge in the main menu and enter the code of your cash card."))),
                        o("header", "How do I book an option?", "items",
                                a(text("Open the options and tap Book."), button("Options", act("Options", "options")))))),
                o("@xsi.type", "buttonList", "buttons", a(
                        listButton("Help", act("Link", server.data.getProperty("link.help"))),
                        listButton("Hotline", act("Call", server.data.getProperty("link.hotline"))),
                        listButton("Home", act("Menu", "main")))),
                o("@xsi.type", "rechargeItem"),
                with(button("Save", with(act("Menu", "showcase"), "executeAction", "Execute")), "style", "Execute"));
    }

    private JSONObject saveShowcase(Request r, Account acc) {
        if (!server.checkCaptcha(r.sid, r.params.get("captcha"))) {
            return o("result", failure("Not saved", server.text("wrong_captcha")));
        }
        acc.nickname = r.params.getOrDefault("nickname", acc.nickname);
        acc.newsletter = Boolean.parseBoolean(r.params.getOrDefault("newsletter", Boolean.toString(acc.newsletter)));
        acc.language = r.params.getOrDefault("language", acc.language);
        acc.tariff = r.params.getOrDefault("tariff", acc.tariff);
        return o("result", success("Saved", a("Nickname: " + acc.nickname, "Newsletter: " + acc.newsletter,
                "Language: " + label(LANGUAGES, acc.language), "Tariff: " + label(TARIFFS, acc.tariff),
                "SMS capable: " + r.params.get("smsCapable"),
                "Rooted since: " + r.params.getOrDefault("rootedSince", "-")), null));
    }

    private JSONObject settings(Account acc) {
        return with(page("Settings", "Menu", "settings",
                headline("Settings"),
                o("@xsi.type", "checkBox", "name", "newsletter", "caption", "Send me the newsletter",
                        "checked", acc.newsletter),
                entries("dropDown", "language", LANGUAGES, acc.language),
                with(button("Save", with(act("Menu", "settings"), "executeAction", "Execute")), "style", "Execute")),
                "backAction", o("navigationInfo", o("activityType", "Menu", "refKey", "main"),
                        "confirmation", o("title", "Leave settings?", "text", "Changes you did not save are lost.",
                                "positiveButton", "Leave", "negativeButton", "Stay")));
    }

    private JSONObject saveSettings(Request r, Account acc) {
        acc.newsletter = Boolean.parseBoolean(r.params.getOrDefault("newsletter", Boolean.toString(acc.newsletter)));
        acc.language = r.params.getOrDefault("language", acc.language);
        return o("result", success("Settings saved", a("Newsletter: " + acc.newsletter,
                "Language: " + label(LANGUAGES, acc.language)), null));
    }

    private JSONObject secure(Request r, Account acc) {
        if ("true".equals(r.params.get("refreshAfterSecureAreaTimeout"))) {
            return page("Secure area", "Menu", "secure",
                    text("The secure area has timed out. Open it again from the main menu."));
        }
        long seconds = Long.parseLong(server.data.getProperty("secure_area_s", "60"));
        long now = server.now();
        return with(page("Secure area", "Menu", "secure",
                headline("Secure area"),
                dual("PUK", acc.puk),
                text("This page hides its data after " + seconds + " seconds.")),
                "secureAreaInfo", o("now", time(now), "secureAreaValidUntil", time(now + 1000 * seconds)));
    }

    // ---------------------------------------------------------------- public area

    Reply publicPage(Request r, String rest) {
        String[] t = rest.split("/");
        if (t.length != 2 || !"Menu".equals(t[0])) {
            throw notFound();
        }
        String ref = t[1];
        String register = server.data.getProperty("config.ui.ecc_registration_refkey", "register");
        String password = server.data.getProperty("config.ui.ecc_passwortforgotten_refkey", "password");
        boolean post = "POST".equals(r.method);
        if (ref.equals(password)) {
            return post ? json(200, resetPassword(r)) : screen(passwordPage(r, password));
        }
        if (!post && ref.equals(register)) {
            return screen(registrationPage(r, register));
        }
        if (!post && ref.equals(register + "_done")) {
            return json(200, o("logonResponse", register(r)));
        }
        if (!post && ref.equals("tariffs")) {
            List<Object> items = new ArrayList<>();
            items.add(headline("Tariffs and options"));
            for (Option opt : server.options.values()) {
                items.add(o("@xsi.type", "option", "id", opt.id, "name", opt.name,
                        "attributes", o("text", "Price: " + server.money(opt.price))));
            }
            return screen(page("Tariffs", "Menu", "tariffs", items.toArray()));
        }
        throw notFound();
    }

    /** The public links screen; PublicAreaActivity has no spec, so no navigationInfo. */
    JSONObject publicLinks() {
        String register = server.data.getProperty("config.ui.ecc_registration_refkey", "register");
        String password = server.data.getProperty("config.ui.ecc_passwortforgotten_refkey", "password");
        return o("structure", o("title", "Public area", "items", a(
                headline("Public area"),
                text("Information without logging in."),
                with(button("Tariffs and options", publicAct("tariffs")), "style", "Information"),
                button("Register", publicAct(register)),
                button("Forgot your password?", publicAct(password)),
                button("Help", act("Link", server.data.getProperty("link.help"))))));
    }

    /** Refreshed on each display: a failed registration used up its captcha. */
    private JSONObject registrationPage(Request r, String register) {
        String captcha = Base64.getEncoder().encodeToString(captchaPng(server.newCaptcha(r.sid)));
        return with(page("Registration", "Menu", register,
                headline("Register"),
                text("Choose a user name and a password for your phone number."),
                o("@xsi.type", "textInput", "name", "msisdn", "caption", "Phone number", "hint", "e.g. 491701234567"),
                o("@xsi.type", "textInput", "name", "username", "caption", "User name"),
                o("@xsi.type", "textInput", "name", "password", "caption", "Password", "password", true),
                o("@xsi.type", "captchaInput", "name", "captcha", "captcha", captcha, "hint", "Code from the picture"),
                with(button("Register", publicAct(register + "_done")), "style", "Execute")),
                "forceRefresh", true);
    }

    /** Registers a user name for a number and logs it on, or gives an errorDialog. */
    private JSONObject register(Request r) {
        String msisdn = r.params.getOrDefault("msisdn", "").trim();
        String user = r.params.getOrDefault("username", "").trim();
        String pw = r.params.getOrDefault("password", "");
        Account acc = server.byMsisdnOrNull(msisdn);
        String error = null;
        if (!server.checkCaptcha(r.sid, r.params.get("captcha"))) {
            error = server.text("wrong_captcha");
        } else if (acc == null) {
            error = server.text("unknown_msisdn");
        } else if (!acc.user.isEmpty()) {
            error = "This number is already registered.";
        } else if (user.isEmpty() || pw.isEmpty()) {
            error = "Please enter a user name and a password.";
        } else if (server.byUser(user) != null) {
            error = "This user name is taken.";
        }
        if (error != null) {
            return o("errorDialog", o("title", "Registration failed", "text", error, "positiveButton", "Back"));
        }
        acc.user = user;
        acc.password = pw;
        return with(server.logonResponse("eut;" + user, acc), "username", user);
    }

    /** Back leads to the main menu (opened from the login page, the app stops there). */
    private JSONObject passwordPage(Request r, String password) {
        return with(page("Forgot your password?", "Menu", password,
                headline("Forgot your password?"),
                text("We send a new password by SMS to the number of your account."),
                "false".equals(r.params.get("isSmsCapable"))
                        ? text("Your device has no mobile signal now; the SMS arrives once it has.") : null,
                o("@xsi.type", "textInput", "name", "username", "caption", "User name"),
                with(button("Send new password", with(publicAct(password), "executeAction", "Execute")),
                        "style", "Execute")),
                "backAction", o("navigationInfo", act("Menu", "main")));
    }

    private JSONObject resetPassword(Request r) {
        Account acc = server.byUser(r.params.getOrDefault("username", "").trim());
        if (acc == null) {
            return o("result", failure("No password sent", "Unknown user name."));
        }
        acc.password = server.token(8);
        server.sendSms(acc.msisdn, "Your new self-care password: " + acc.password);
        return o("result", success("New password sent", "We sent a new password by SMS to your number.", null));
    }

    String infoPage() {
        StringBuilder sb = new StringBuilder("<html><body><h1>Options</h1><ul>");
        for (Option opt : server.options.values()) {
            sb.append("<li>").append(opt.name).append(": ").append(server.money(opt.price)).append("</li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    // ---------------------------------------------------------------- items

    private static Reply screen(JSONObject screen) {
        return json(200, o("structure", screen));
    }

    private static JSONObject page(String title, String type, String refKey, Object... items) {
        return o("title", title, "forceRefresh", false, "navigationInfo", o("activityType", type, "refKey", refKey),
                "items", a(items));
    }


    private static JSONObject act(String type, String refKey) {
        return o("activityType", type, "refKey", refKey);
    }

    private static JSONObject publicAct(String refKey) {
        return o("activityType", "Menu", "refKey", refKey, "publicArea", true);
    }

    private static JSONObject text(String text) {
        return o("@xsi.type", "text", "text", text);
    }

    private static JSONObject headline(String text) {
        return o("@xsi.type", "text", "text", text, "style", "Headline");
    }

    private static JSONObject dual(String left, String right) {
        return o("@xsi.type", "leftRightDualText", "leftText", left, "rightText", right);
    }

    private static JSONObject button(String text, JSONObject activity) {
        return o("@xsi.type", "button", "text", text, "onClickActivity", activity);
    }

    /** A buttonList entry: the list layouter reads refKey from the button itself. */
    private static JSONObject listButton(String text, JSONObject activity) {
        return o("text", text, "enabled", true, "refKey", activity.optString("refKey"), "onClickActivity", activity);
    }

    private static JSONObject entries(String type, String name, String[] keysAndValues, String selected) {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            entries.put(o("key", keysAndValues[i], "value", keysAndValues[i + 1]));
        }
        return o("@xsi.type", type, "name", name, "entries", entries, "preselectedEntry", selected);
    }

    private static String label(String[] keysAndValues, String key) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i].equals(key)) {
                return keysAndValues[i + 1];
            }
        }
        return key;
    }

    private JSONObject progress(Account acc, Option opt) {
        long used = acc.used.getOrDefault(opt.id, 0L);
        return o("@xsi.type", "progressItemAttribute", "text", opt.name + " volume", "currentValue", used,
                "maxValue", opt.volume, "currentValueText", used + " of " + opt.volume + " MB used",
                "desc", "Full speed until the volume is used up", "volumeType", opt.volumeType,
                "status", used * 10 >= opt.volume * 8 ? "warn" : "default", "inverted", false);
    }

    private String bookedNames(Account acc) {
        List<String> names = new ArrayList<>();
        for (String id : acc.booked) {
            Option opt = server.options.get(id);
            names.add(opt == null ? id : opt.name);
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    // ---------------------------------------------------------------- files

    /** 3x5 digit glyphs, rows top to bottom. */
    private static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"};

    /** A PNG showing the digits, drawn pixel by pixel (no fonts needed). */
    static byte[] captchaPng(String digits) {
        int cell = 6;
        Random noise = new Random();
        BufferedImage img = new BufferedImage(digits.length() * 4 * cell + 2 * cell, 9 * cell, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, noise.nextInt(12) == 0 ? 0xb0b0b0 : 0xffffff);
            }
        }
        for (int d = 0; d < digits.length(); d++) {
            String glyph = DIGITS[digits.charAt(d) - '0'];
            int x0 = cell + d * 4 * cell;
            int y0 = 2 * cell + noise.nextInt(cell) - cell / 2;
            for (int i = 0; i < 15; i++) {
                if (glyph.charAt(i) == '1') {
                    for (int dx = 0; dx < cell; dx++) {
                        for (int dy = 0; dy < cell; dy++) {
                            img.setRGB(x0 + (i % 3) * cell + dx, y0 + (i / 3) * cell + dy, 0x202060);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF (Helvetica) with the given lines. */
    static byte[] pdf(String... lines) {
        StringBuilder content = new StringBuilder("BT /F1 14 Tf 50 800 Td 20 TL");
        for (String line : lines) {
            content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        content.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
