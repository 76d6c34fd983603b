package com.ixmefen.android;

import com.ixmefen.util.ConfigFlags;
import com.ixmefen.util.ControlType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helper class to generate query string parameters for events
 */
public class EventEncodingUtils {

	/**
	 * Wraps both parts in slashes and leaves null parts empty: ("login", "ok") gives "/login/ok/",
	 * and (null, "ok") gives "//ok/".
	 */
	static String getHierarchy(CharSequence form, CharSequence control) {
		StringBuilder sb = new StringBuilder();
		sb.append("/");

		if (form != null) {
			sb.append(form);
		}

		sb.append("/");

		if (control != null) {
			sb.append(control);
		}

		sb.append("/");
		
		return sb.toString();
	}

    /**
     *
     * @return form.value value that has been masked out with *** if {@link EventFiltering#SERVER_SIDE_RULES}
     */
    public static CharSequence getObfuscatedValue(EventFiltering eventFiltering, long configFlags, CharSequence value) {
        // NONE disables masking whatever the configFlags hold.
        if (eventFiltering.isNone()) {
            return value;
        }

        // Example: configFlags 0x13 keeps the value, while 0x03 returns "***".
        if ((ConfigFlags.KEY_VALUES & configFlags) == ConfigFlags.KEY_VALUES) {
            // KEY_VALUES set: the value is passed through unmasked
            return value;
        }

        // Otherwise, override the actual value with asterisks
        return "***";
    }

	/**
	 * Each non-null control becomes "type;name;id;value;&", with an empty type field when the type
	 * is null. The joined list is escaped again by appendAttribute, so ';' and '&' arrive as %3B
	 * and %26, and each value is encoded a second time. A null array appends nothing, while an
	 * array holding only nulls still appends "cs=".
	 */
	public static void appendFormAttributes(EventFiltering filtering, long configFlags, StringBuilder qsBuilder, FormValue... formControls) {
		if (formControls == null)
			return;

		StringBuilder formControlBuilder = new StringBuilder();

		for (FormValue c : formControls) {
			if (c == null)
				continue;

			if (c.getType() != null) {
				formControlBuilder.append(c.getType().getType());
			}
			
			formControlBuilder.append(";");
			formControlBuilder.append(c.getName());
			formControlBuilder.append(";");
            formControlBuilder.append(c.getID());
			formControlBuilder.append(";");

			// Escape exclamation points and single quotes for control value
			CharSequence renderValue;

			// if not userInput then just return the original value.
			if (!(c.getType() == null ? ControlType.TEXT : c.getType()).isUserInput()) {
				renderValue = c.getValue();
			} else {
				renderValue = getObfuscatedValue(filtering, configFlags, c.getValue());
			}

			formControlBuilder.append(doEscape(renderValue));
            formControlBuilder.append(";");
            formControlBuilder.append("&");
        }

        appendAttribute(qsBuilder, "cs", formControlBuilder.toString());
	}

    public static void appendAttribute(StringBuilder qsBuilder, CharSequence key, double value) {
        appendAttribute(qsBuilder, key, String.valueOf(value));
    }

    public static void appendAttribute(StringBuilder qsBuilder, CharSequence key, long value) {
        appendAttribute(qsBuilder, key, String.valueOf(value));
    }

    public static void appendAttribute(StringBuilder qsBuilder, CharSequence key, boolean value) {
        appendAttribute(qsBuilder, key, String.valueOf(value));
    }

    public static void appendAttribute(StringBuilder qsBuilder, CharSequence key, CharSequence value) {
        // A null value drops the whole pair, key included.
        if (value == null) {
            return;
        }

		if (qsBuilder.length() > 0) {
			qsBuilder.append("&");
		}

        // Keys are not URL-encoded; only 'q' is rewritten, matching what doEscape does to values.
        String keyString = Utils.toString(key);
        keyString = keyString.replaceAll("q", "%71");

        qsBuilder.append(keyString);
        qsBuilder.append("=");
        qsBuilder.append(doEscape(value)); // Escape non-alphanumeric.
    }

    static String doURLEncode(String value) { // convenience method
        if (value == null) {
            return "";
        }

        try {
            // "UTF8" is an accepted alias of UTF-8; if it is refused, the platform default
            // encoding is used instead.
            value = URLEncoder.encode(value, "UTF8");
        } catch (UnsupportedEncodingException e) {
            value = URLEncoder.encode(value);
        }
        return value;
    }

    static String doEscape(CharSequence value) { // URL-encodes and escapes additional characters
        if (value == null) {
            return "";
        }

        String s = Utils.toString(value);
        // Encoding runs first and the replacements act on its output. Example: "a q+b" encodes to
        // "a+q%2Bb", 'q' gives "a+%71%2Bb", and the final step gives "a%20%71%2Bb". Because a
        // literal '+' is already %2B, only spaces become %20.
        s = doURLEncode(s);
        s = s.replaceAll("!", "%21");
        s = s.replaceAll("'", "%27");
        s = s.replaceAll("~", "%7E");
        s = s.replaceAll("q", "%71");
        s = s.replaceAll("&", "%26");
        s = s.replaceAll("\\+", "%20");
        return s;
    }

    /**
     * Prepares a query string builder for an event data type with all of the required common metadata attributes
     */
    public static StringBuilder prepareBasicEvent(CharSequence eventType, CharSequence controlName, CharSequence controlId, CharSequence controlValue, CharSequence formName, CharSequence formId) {
        StringBuilder qsBuilder = new StringBuilder();

        appendAttribute(qsBuilder, "aE", Utils.toString(eventType));
        // aD carries the current time in milliseconds; the attributes always appear in this fixed
        // order.
        appendAttribute(qsBuilder, "aD", System.currentTimeMillis());
        appendAttribute(qsBuilder, "an", Utils.toString(controlName));
        appendAttribute(qsBuilder, "ai", Utils.toString(controlId));
        appendAttribute(qsBuilder, "av", Utils.toString(controlValue));
        appendAttribute(qsBuilder, "tu", Utils.toString(formName));
        appendAttribute(qsBuilder, "uv", Utils.toString(formId));

        // getHierarchy never returns null, so aN and aI are present even when every part is null.
        String aN = EventEncodingUtils.getHierarchy(Utils.toString(formName), Utils.toString(controlName));
        String aI = EventEncodingUtils.getHierarchy(Utils.toString(formId), Utils.toString(controlId));

        appendAttribute(qsBuilder, "aN", aN);
        appendAttribute(qsBuilder, "aI", aI);

		// String.equals matches only when eventType is a String "T"; another CharSequence holding
		// "T" adds no aT attribute.
		if ("T".equals(eventType)) {
			appendAttribute(qsBuilder, "aT", "text");
		}

        return qsBuilder;
    }

}
