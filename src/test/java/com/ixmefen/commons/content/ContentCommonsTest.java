/*
 * Checks the content enums and the external-name helper through their public calls only: which
 * content types accept a raw value from an external source, the HTML each type renders for a raw
 * value, lookups by numeric code and display name, and how names are sanitised and listed. The
 * tests share no state; only the html helper is reused, and it fixes every rendering argument
 * except type, value and source.
 */
package com.ixmefen.commons.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixmefen.realtime.commons.rules.content.ContentSource;
import com.ixmefen.util.ExternalNameUtils;

import org.junit.Test;

public class ContentCommonsTest {

    private static String html(ContentType type, String value, ContentSource source) {
        return type.getHTMLForRawValue(value, source, null, "http://img", ObjectIdentificationType.ID,
                ContentActionMethod.REPLACE, null, null);
    }

    @Test
    public void rawValuesRefuseExternalSourcesWhereTheTypeSaysSo() {
        // TEXT, HTML and REDIRECT must throw IllegalArgumentException for an EXTERNAL source but
        // return the value unchanged for INTERNAL. fail(type.name()) names the type that did not
        // throw.
        for (ContentType type : new ContentType[] {ContentType.TEXT, ContentType.HTML, ContentType.REDIRECT}) {
            try {
                type.getRawValue("v", ContentSource.EXTERNAL);
                fail(type.name());
            } catch (IllegalArgumentException expected) {
            }
            assertEquals("v", type.getRawValue("v", ContentSource.INTERNAL));
        }
        // IMAGE and XHTML pass an external value through unchanged. TEMPLATE yields null even for
        // an internal source.
        assertEquals("v", ContentType.IMAGE.getRawValue("v", ContentSource.EXTERNAL));
        assertEquals("v", ContentType.XHTML.getRawValue("v", ContentSource.EXTERNAL));
        assertNull(ContentType.TEMPLATE.getRawValue("v", ContentSource.INTERNAL));
    }

    @Test
    public void eachTypeRendersItsHtml() {
        assertEquals("<a href=\"http://shop\" target=\"_blank\"><img src=\"http://img/a.png\" alt=\"Sale\" title=\"Sale\" /></a>",
                ContentType.IMAGE.getHTMLForRawValue("a.png", ContentSource.INTERNAL, "http://shop", "http://img/",
                        ObjectIdentificationType.ID, ContentActionMethod.INSERT_AFTER, "Sale", "_blank"));
        assertEquals("http://img/a.png", ContentType.IMAGE.getHTMLForRawValue("a.png", ContentSource.INTERNAL, null,
                "http://img", ObjectIdentificationType.IMAGE, ContentActionMethod.REPLACE, null, null));
        assertEquals("<img src=\"http://cdn/b.png\" />", html(ContentType.IMAGE, "http://cdn/b.png", ContentSource.EXTERNAL));
        // A newline in text becomes "<br/>".
        assertEquals("a<br/>b", html(ContentType.TEXT, "a\nb", ContentSource.INTERNAL));
        // External JavaScript becomes a src reference. An internal value is inlined in CDATA, and
        // an internal REDIRECT becomes an inline location.href assignment.
        assertEquals("<script type='text/javascript' src='http://x/s.js'></script>",
                html(ContentType.JAVASCRIPT, "http://x/s.js", ContentSource.EXTERNAL));
        assertEquals("<script type='text/javascript' ><![CDATA[go()]]></script>",
                html(ContentType.JAVASCRIPT, "go()", ContentSource.INTERNAL));
        assertEquals("<script type='text/javascript' ><![CDATA[location.href='http://x';]]></script>",
                html(ContentType.REDIRECT, "http://x", ContentSource.INTERNAL));
        assertEquals("<p/>", html(ContentType.HTML, "<p/>", ContentSource.INTERNAL));
        assertNull(html(ContentType.TEMPLATE, "<p/>", ContentSource.INTERNAL));
        // A single quote is escaped with a backslash.
        assertEquals("it\\'s", ContentType.TEXT.escapeSingleQuotesWhereNecessary("it's", ContentSource.INTERNAL));
    }

    @Test
    public void lookupsByCodeAndName() {
        // Codes and names that match nothing give null rather than throwing. from(String) matches
        // the display name "TopOfPage", not the constant name.
        assertSame(ContentActionMethod.INSERT_AFTER, ContentActionMethod.from(2));
        assertSame(ContentActionMethod.TOP_OF_PAGE, ContentActionMethod.from("TopOfPage"));
        assertNull(ContentActionMethod.from(5));
        assertNull(ContentActionMethod.from("TOP_OF_PAGE"));
        assertSame(ObjectIdentificationType.FORM_ID, ObjectIdentificationType.from("FormID"));
        assertNull(ObjectIdentificationType.from(null));
        // fromName maps null to NOT_SUPPORTED but throws on an unknown name such as "9", unlike
        // the from lookups.
        assertSame(ContentCompatibilityVersion.V3_CELEBRUS, ContentCompatibilityVersion.fromName("3"));
        assertSame(ContentCompatibilityVersion.NOT_SUPPORTED, ContentCompatibilityVersion.fromName(null));
        try {
            ContentCompatibilityVersion.fromName("9");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void externalNamesAreSanitisedAndListed() {
        // Spaces and leading digits are dropped, while hyphens and later digits stay. "1my name-2"
        // gives "myname-2", and " 1a1" gives "a1".
        assertEquals("myname-2", ExternalNameUtils.sanitizeName("1my name-2"));
        assertEquals("a1", ExternalNameUtils.sanitizeName(" 1a1"));
        assertTrue(ExternalNameUtils.isNameValidCharacters("a.b"));
        try {
            ExternalNameUtils.checkNameIsValidCharacters("a b", String.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // ContentCompatibilityVersion lists four values, and its legacy-name map is keyed on the
        // constant name "V1_CELEBRUS".
        assertEquals(4, ExternalNameUtils.getListOfAllValues(ContentCompatibilityVersion.class).size());
        assertSame(ContentCompatibilityVersion.V1_CELEBRUS,
                ExternalNameUtils.getValuesKeyedOnLegacyName(ContentCompatibilityVersion.class).get("V1_CELEBRUS"));
    }
}
