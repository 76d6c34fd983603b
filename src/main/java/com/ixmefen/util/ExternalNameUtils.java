package com.ixmefen.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExternalNameUtils {

    private ExternalNameUtils() {
    }

    /**
     * Determines if the provided value can be sanitized without causing any changes.
     */
    public static boolean isNameValidCharacters(final String value) {
        // Throws NullPointerException on null, whereas checkNameIsValidCharacters accepts null.
        return sanitizeName(value).equals(value);
    }

    public static void checkNameIsValidCharacters(final String value, final Class<?> clazz)
            throws IllegalArgumentException {
        if (value == null) {
            return;
        }

        // The error message carries the class name and the rejected value.
        final String sanitizedValue = sanitizeName(value);
        if (!sanitizedValue.equals(value)) {
            throw new IllegalArgumentException("Name contains invalid characters ["
                    + clazz.getName() + "," + value + "]");
        }
    }

    // Removes the characters that are not allowed in a name used for
    // identification in an output format, for example JSON and XML.
    //
    // Underscore and letters from the listed ranges are allowed anywhere.
    // Dash "-", period ".", middle dot, digits "0-9", combining diacritical
    // marks (U+0300-U+036F) and the tie characters U+203F-U+2040 are allowed,
    // but not as the starting character.
    // All other characters, including spaces, are removed.
    public static String sanitizeName(final String nameToSanitize) {

        // Empty input gives an empty result. For example, "my name" becomes "myname" and "1abc"
        // becomes "abc".
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < nameToSanitize.length(); i++) {
            // Tests UTF-16 code units. Surrogates U+D800-U+DFFF match no range, so characters
            // outside the Basic Multilingual Plane are removed.
            final char currentChar = nameToSanitize.charAt(i);
            if ((currentChar == '_')
                    // Latin alphabet letters
                    || (currentChar >= 'A' && currentChar <= 'Z')
                    || (currentChar >= 'a' && currentChar <= 'z')

                    // ISO 8859-1 Latin Supplement
                    // (excluding Multiplication Sign U+00D7 and Division Sign U+00F7)
                    || (currentChar >= '\u00c0' && currentChar <= '\u00d6')
                    || (currentChar >= '\u00d8' && currentChar <= '\u00f6')

                    // Latin Extended A (U+0100-U+017F) + Latin Extended B
                    // (U+0180-U+024F) + IPA Extensions (U+0250-U+02AF) + Spacing
                    // Modifier Letters (U+02B0-U+02FF)
                    || (currentChar >= '\u00f8' && currentChar <= '\u02ff')

                    // Greek
                    || (currentChar >= '\u0370' && currentChar <= '\u037d')
                    // (excludes Greek question mark U+037E)
                    || (currentChar >= '\u037f' && currentChar <= '\u1fff')

                    // ZERO WIDTH NON-JOINER U+200C
                    // ZERO WIDTH JOINER U+200D
                    || (currentChar >= '\u200c' && currentChar <= '\u200d')

                    // Superscripts and subscripts, currency symbols, letterlike
                    // symbols and number forms
                    || (currentChar >= '\u2070' && currentChar <= '\u218f')

                    || (currentChar >= '\u2c00' && currentChar <= '\u2fef')

                    || (currentChar >= '\u3001' && currentChar <= '\ud7ff')

                    // CJK Compatibility Ideographs + a few others
                    || (currentChar >= '\uf900' && currentChar <= '\ufdcf')
                    || (currentChar >= '\ufdf0' && currentChar <= '\ufffd')
            ) {
                result.append(currentChar);
            }
            else if (result.length() != 0 && ((currentChar == '-')
                    || (currentChar == '.')
                    || (currentChar == '\u00b7')
                    || (currentChar >= '0' && currentChar <= '9')
                    || (currentChar >= '\u0300' && currentChar <= '\u036f')
                    || (currentChar >= '\u203f' && currentChar <= '\u2040'))) {
                // cannot be starting character
                result.append(currentChar);
            }
        }
        return result.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends ExternalName> Map<Field, T> getMapOfAllValuesKeyedOnField(Class<? extends ExternalName> clazz) {
        // Only fields declared on clazz itself are read. Inherited ones are skipped.
        Field[] properties = clazz.getDeclaredFields();
        Map<Field, T> result = new HashMap<Field, T>();
        for (Field property : properties) {
            int modifiers = property.getModifiers();
            if (Modifier.isStatic(modifiers)
                    && Modifier.isPublic(modifiers)) {
                try {
                    Object value = property.get(null);
                    // Skips public static fields of other types, such as an ALL_VALUES array.
                    if (clazz.isInstance(value)) {
                        // Unchecked cast of a value obtained by reflection.
                        result.put(property, (T) value);
                    }
                } catch (IllegalArgumentException e) {
                    // A field whose read fails is printed and left out of the result.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    // The field is public, but may still be inaccessible.
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Linear scan returning the first match. Returns null when nothing matches, including for a
     * null value.
     */
    public static <T extends ExternalName> T from(final List<T> values, final String value) {
        for (final T item : values) {
            if (item.getName().equals(value)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Order follows HashMap iteration, not declaration order. A constant held by two fields
     * appears twice, and the returned list is unmodifiable.
     */
    public static <T extends ExternalName> List<T> getListOfAllValues(final Class<T> clazz) {
        Map<Field, T> fieldsToValuesMap = getMapOfAllValuesKeyedOnField(clazz);
        List<T> result = new ArrayList<T>();
        for (Field field : fieldsToValuesMap.keySet()) {
            result.add(fieldsToValuesMap.get(field));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Keys are Java field names such as "V3_CELEBRUS", not getName() values.
     */
    public static <T extends ExternalName> Map<String, T> getValuesKeyedOnLegacyName(final Class<T> clazz) {
        Map<Field, T> fieldsToValues = getMapOfAllValuesKeyedOnField(clazz);
        Map<String, T> nameToValuesMap = new HashMap<String, T>();
        for (Field field : fieldsToValues.keySet()) {
            T value = fieldsToValues.get(field);
            nameToValuesMap.put(field.getName(), value);
        }
        return Collections.unmodifiableMap(nameToValuesMap);
    }

}
