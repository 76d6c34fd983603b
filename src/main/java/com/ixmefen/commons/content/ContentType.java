/*
 * Turns a stored content value into markup for the page, with one constant per kind of content.
 * getRawValue checks the value's source and returns it: TEXT, HTML and REDIRECT throw unless the
 * source is INTERNAL, and the others pass it through. getHTMLForRawValue then wraps or converts
 * the value, and escapeSingleQuotesWhereNecessary backslash-escapes single quotes so the result
 * can sit inside a single-quoted string. TEMPLATE returns null from all three methods, so callers
 * must handle null for it.
 */
package com.ixmefen.commons.content;

import com.ixmefen.realtime.commons.rules.content.ContentSource;

public enum ContentType {
    IMAGE {
        @Override
        public String getRawValue(String value, ContentSource source) {
            return value;
        }

        @Override
        public String getHTMLForRawValue(String value, ContentSource source, final String link, final String baseUrl,
                ObjectIdentificationType containerType, ContentActionMethod containerMethod, String altText,
                final String target) {
            String imageUrl = value;
            // For any source other than EXTERNAL the value is a relative path, so baseUrl must be
            // non-null here. A slash is added only when missing, so "/static" or "/static/" with
            // "a.png" both give "/static/a.png".
            if (source != ContentSource.EXTERNAL) {
                imageUrl = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + imageUrl;
            }
            // Replacing an image only needs the image URL
            if (containerType == ObjectIdentificationType.IMAGE && containerMethod == ContentActionMethod.REPLACE) {
                return imageUrl;
            }

            StringBuilder sb = new StringBuilder();

            // With a null link there is no anchor, and an empty or null target adds no target
            // attribute.
            if (link != null) {
                sb.append("<a href=\"");
                sb.append(link);
                sb.append("\"");

                if (target != null && !"".equals(target)) {
                    sb.append(" target=\"");
                    sb.append(target);
                    sb.append("\"");
                }
                sb.append(">");
            }
            sb.append("<img src=\"");
            sb.append(imageUrl);
            sb.append("\"");

            // The same alt text fills both alt and title, and an empty or null value omits both
            // attributes.
            if (altText != null && !"".equals(altText)) {
                sb.append(" alt=\"");
                sb.append(altText);
                sb.append("\"");
                sb.append(" title=\"");
                sb.append(altText);
                sb.append("\"");
            }
            sb.append(" />");

            // Closes the anchor only when one was opened above, so the tags stay balanced.
            if (link != null) {
                sb.append("</a>");
            }

            return sb.toString();
        }

        @Override
        public String escapeSingleQuotesWhereNecessary(String text, ContentSource source) {
            return text;
        }
    },
    TEXT {
        @Override
        public String getRawValue(String value, ContentSource source) {
            if (source != ContentSource.INTERNAL) {
                throw new IllegalArgumentException("Externally sourced text is not permitted");
            }
            return value;
        }

        @Override
        public String getHTMLForRawValue(String value, ContentSource source, final String link, final String baseUrl,
                ObjectIdentificationType containerType, ContentActionMethod containerMethod, String altText,
                final String target) {
            // The pattern "\n" matches each newline, so "a\nb" becomes "a<br/>b". A "\r" in "\r\n"
            // is left in place.
            return value.replaceAll("\n", "<br/>");
        }

        @Override
        public String escapeSingleQuotesWhereNecessary(String text, ContentSource source) {
            // The replacement string is backslash then quote, so "it's" becomes "it\'s".
            return text.replaceAll("'", "\\\\'");
        }
    },
    JAVASCRIPT {
        @Override
        public String getRawValue(String value, ContentSource source) {
            return value;

        }

        @Override
        public String getHTMLForRawValue(String value, ContentSource source, final String link, final String baseUrl,
                ObjectIdentificationType containerType, ContentActionMethod containerMethod, String altText,
                final String target) {

            StringBuilder sb = new StringBuilder("<script type='text/javascript' ");
            // An EXTERNAL value is a script URL and becomes the src attribute. Any other source is
            // inline code wrapped in CDATA.
            if (source == ContentSource.EXTERNAL) {
                sb.append("src='");
                sb.append(value);
                sb.append("'></script>");
            }
            else {
                sb.append("><![CDATA[");
                sb.append(value);
                sb.append("]]></script>");

            }
            return sb.toString();
        }

        @Override
        public String escapeSingleQuotesWhereNecessary(String value, ContentSource source) {
            if (source == ContentSource.EXTERNAL) {
                // External content is a URL used as the script src, so it is left unchanged.
                return value;
            }
            return value.replaceAll("'", "\\\\'");
        }
    },
    HTML {
        @Override
        public String getRawValue(String value, ContentSource source) {
            if (source != ContentSource.INTERNAL) {
                throw new IllegalArgumentException("Externally sourced HTML is not permitted");
            }
            return value;
        }

        @Override
        public String getHTMLForRawValue(String value, ContentSource source, final String link, final String baseUrl,
                ObjectIdentificationType containerType, ContentActionMethod containerMethod, String altText,
                final String target) {
            // HTML and XHTML values are emitted unchanged. link, baseUrl, altText and target are
            // ignored.
            return value;
        }

        @Override
        public String escapeSingleQuotesWhereNecessary(String text, ContentSource source) {
            return text.replaceAll("'", "\\\\'");
        }
    },
    XHTML {

        @Override
        public String getRawValue(String value, ContentSource source) {
            return value;
        }

        @Override
        public String getHTMLForRawValue(String value, ContentSource source, final String linkURL, final String baseUrl,
                ObjectIdentificationType containerType, ContentActionMethod containerMethod, String altText,
                final String target) {
            return value;
        }

        @Override
        public String escapeSingleQuotesWhereNecessary(String text, ContentSource source) {
            return text.replaceAll("'", "\\\\'");
        }
    },
    REDIRECT {
        @Override
        public String getRawValue(String value, ContentSource source) {
            if (source != ContentSource.INTERNAL) {
                throw new IllegalArgumentException("Externally sourced redirect is not permitted");
            }
            return value;
        }

        @Override
        public String getHTMLForRawValue(String value, ContentSource source, final String link, final String baseUrl,
                ObjectIdentificationType containerType, ContentActionMethod containerMethod, String altText,
                final String target) {

            // Builds an inline script that sets location.href to the value. For example "/next"
            // gives location.href='/next'; inside CDATA.
            StringBuilder sb = new StringBuilder("<script type='text/javascript' ");

            sb.append("><![CDATA[");
            sb.append("location.href='");
            sb.append(value);
            sb.append("';");
            sb.append("]]></script>");

            return sb.toString();
        }

        @Override
        public String escapeSingleQuotesWhereNecessary(String text, ContentSource source) {
            return text.replaceAll("'", "\\\\'");
        }
    },
    TEMPLATE {
        @Override
        public String getRawValue(String value, ContentSource source) {
            // TEMPLATE produces no raw value, HTML or escaped text, so each of its methods returns
            // null.
            return null;
        }

        @Override
        public String getHTMLForRawValue(String value, ContentSource source, final String link, final String baseUrl,
                ObjectIdentificationType containerType, ContentActionMethod containerMethod, String altText,
                final String target) {
            return null;
        }

        @Override
        public String escapeSingleQuotesWhereNecessary(String text, ContentSource source) {
            return null;
        }
    };

    /**
     * Every constant implements all three abstract methods, and callers pick behaviour by the
     * constant rather than by branching.
     */
    public abstract String getRawValue(String value, ContentSource source);

    public abstract String getHTMLForRawValue(String value, ContentSource source, final String link,
            final String baseUrl, ObjectIdentificationType containerType, ContentActionMethod containerMethod,
            String altText, final String target);

    public abstract String escapeSingleQuotesWhereNecessary(String text, ContentSource source);
}
