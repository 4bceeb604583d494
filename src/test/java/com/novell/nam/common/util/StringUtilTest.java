/*
 * Pins the behaviour of StringUtil's static helpers with concrete inputs and the exact outputs
 * expected. The helpers cover parsing with defaults, list merging and lookup, joining and
 * splitting, character and pattern checks, random strings and nonce interleaving. They also cover
 * hashing, padding, template merging, partitioning, area removal, counting and hex dumps. Each
 * test stands alone; the only shared code is the list helper.
 */
package com.novell.nam.common.util;

import static org.junit.Assert.*;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class StringUtilTest
{
    /**
     * Copies into a real ArrayList, because Arrays.asList is fixed-size and removeDuplicateStrings
     * removes elements in place.
     */
    private static ArrayList<String> list(String... strings)
    {
        return new ArrayList<String>(Arrays.asList(strings));
    }

    /**
     * The timeout guards replaceSubString cases that could loop, such as a replacement that
     * contains the search text or an empty search text.
     */
    @Test(timeout = 5000)
    public void parse()
    {
        assertEquals(12L, StringUtil.parseLong("12", 3));
        // Text that cannot be parsed yields the given default, 3.
        assertEquals(3L, StringUtil.parseLong("x", 3));
        assertEquals(-4, StringUtil.parseInt("-4", 0));
        assertEquals(9, StringUtil.parseInt("", 9));
        assertTrue(StringUtil.parseBoolean("TRUE"));
        // The one-argument form accepts only "true" in any case; "Yes" counts as true only against
        // TRUE_POSSIBILITIES.
        assertFalse(StringUtil.parseBoolean("yes"));
        assertTrue(StringUtil.parseBoolean("Yes", StringUtil.TRUE_POSSIBILITIES));
        assertFalse(StringUtil.parseBoolean(null, StringUtil.TRUE_POSSIBILITIES));
        assertEquals("a-b-c", StringUtil.replaceSubString("a.b.c", ".", "-"));
        // Each "b" is replaced once ("a.b" becomes "a.b.b"); the inserted "b.b" is not searched
        // again.
        assertEquals("a.b.b", StringUtil.replaceSubString("a.b", "b", "b.b"));
        // An empty search string leaves the input unchanged.
        assertEquals("a.b", StringUtil.replaceSubString("a.b", "", "-"));
    }

    @Test
    public void listMergeDedupeAndMembership()
    {
        ArrayList<String> al = list("a", "b", "a", "c", "b");
        StringUtil.removeDuplicateStrings(al);
        assertEquals(list("a", "b", "c"), al);
        // With dedupe on, the repeated "b" and the null are dropped; with it off, "b" appears
        // twice.
        assertEquals(list("a", "b", "c"), StringUtil.mergeArraysOfStrings(new String[] { "a", "b" }, new String[] { "b", null, "c" }, true));
        assertEquals(list("a", "b", "b"), StringUtil.mergeArraysOfStrings(new String[] { "a", "b" }, new String[] { "b" }, false));

        assertTrue(StringUtil.isStringIn("b", new String[] { "a" }, new String[] { "b" }));
        // The array form compares with case, while the list form ignores case only when its flag
        // is true.
        assertFalse(StringUtil.isStringIn("B", new String[] { "a", "b" }));
        assertTrue(StringUtil.isStringIn("B", list("a", "b"), true));
        assertFalse(StringUtil.isStringIn("B", list("a", "b")));
        assertFalse(StringUtil.isStringIn(null, list("a")));

        // Chunks of 2 from five elements give three lists, the last holding the single leftover
        // "5".
        ArrayList<?>[] parts = StringUtil.partitionArrayList(list("1", "2", "3", "4", "5"), 2);
        assertEquals("[[1, 2], [3, 4], [5]]", Arrays.toString(parts));
        assertEquals(0, StringUtil.partitionArrayList(list(), 2).length);
        // Returns the first entry that is neither null nor empty.
        assertEquals("b", StringUtil.getHighestPriorityExistingString(new String[] { null, "", "b", "c" }));
        assertEquals("", StringUtil.getHighestPriorityExistingString(null, ""));
    }

    @Test
    public void joinAndSplit()
    {
        // Nulls are written as "null" and joined with ", ", whereas toArrayList drops nulls.
        assertEquals("a, null, c", StringUtil.toSingleString(new String[] { "a", null, "c" }));
        assertEquals("a|b", StringUtil.toSingleString(list("a", "b"), "|"));
        assertEquals("1, 2", StringUtil.toSingleString(new int[] { 1, 2 }));
        assertEquals("3", StringUtil.toSingleString(new long[] { 3 }));
        assertEquals(list("a", "c"), StringUtil.toArrayList(new String[] { "a", null, "c" }));
        // Empty tokens between adjacent delimiters are skipped, and null input gives an empty
        // list.
        assertEquals(list("a", "b"), StringUtil.fromSingleString("a,,b", ","));
        assertEquals(list(), StringUtil.fromSingleString(null, ","));
        assertArrayEquals(new String[] { "x", "y" }, StringUtil.fromDelimitedToStringArray(";x;;y;", ";"));
    }

    @Test
    public void characterClassesAndPatterns()
    {
        assertTrue(StringUtil.isAlphaNumeric("abcXYZ019"));
        assertFalse(StringUtil.isAlphaNumeric("ab-c"));
        assertTrue(StringUtil.isAlphaNumericPlus("ab-c_1", new char[] { '-', '_' }));
        assertTrue(StringUtil.isNumericPlus("1.5", new char[] { '.' }));
        assertFalse(StringUtil.isNumericPlus("1a", null));
        assertFalse(StringUtil.isComprisedOfChars("a", new char[] { 'a' }, new char[0]));
        assertTrue(StringUtil.isNumeric("007"));
        // A minus sign is not a digit, so "-7" fails; "007" passes with its leading zeros.
        assertFalse(StringUtil.isNumeric("-7"));
        assertTrue(StringUtil.isNumeric("15", 10, 20));
        assertFalse(StringUtil.isNumeric("25", 10, 20));
        // Twenty digits exceed the long range, and the check returns false rather than throwing.
        assertFalse(StringUtil.isNumeric("99999999999999999999", 0, Long.MAX_VALUE));
        assertTrue(StringUtil.isUrl("http://127.0.0.1/"));
        assertFalse(StringUtil.isUrl("not a url"));

        // Here '#' stands against a digit and '-' must match literally; "ab1" fails "^*#" where
        // "Ab1" passes, so '^' rejects the lowercase 'a'.
        assertTrue(StringUtil.stringMatchesAlphaNumericPattern("Ab1-x", "^*#-@", true));
        assertFalse(StringUtil.stringMatchesAlphaNumericPattern("ab1", "^*#", true));
        // The last argument turns on case sensitivity: "ID-7" matches "id-#" only when it is
        // false.
        assertTrue(StringUtil.stringMatchesAlphaNumericPattern("ID-7", "id-#", false));
        assertFalse(StringUtil.stringMatchesAlphaNumericPattern("ID-7", "id-#", true));
        assertTrue(StringUtil.stringMatchesAlphaNumericPattern(null, null, true));
        // A one-character string cannot match a two-character pattern.
        assertFalse(StringUtil.stringMatchesAlphaNumericPattern("a", "@@", true));
    }

    @Test
    public void randomStrings()
    {
        String alphaNumeric = StringUtil.generateAlphaNumericRandomString(200);
        assertEquals(200, alphaNumeric.length());
        assertTrue(StringUtil.isAlphaNumeric(alphaNumeric));
        String special = StringUtil.generateRandomString(300);
        assertEquals(300, special.length());
        // Special output uses letters, digits and the listed symbols, and this 300-character
        // sample is asserted to include at least one symbol.
        assertTrue(StringUtil.isAlphaNumericPlus(special, "!@#$%^*()_+=-{}[]:;,.".toCharArray()));
        assertFalse(StringUtil.isAlphaNumeric(special));
        // The StringBuffer supplies the symbol set, here only '~'.
        assertTrue(StringUtil.isAlphaNumericPlus(StringUtil.generateRandomString(300, new StringBuffer("~")), new char[] { '~' }));
    }

    @Test
    public void nonceAndDeNonce()
    {
        // A nonce character precedes each data character and one more ends the result: "1234" with
        // "abcd" gives a1 b2 c3 d4 followed by a.
        assertEquals("a1b2c3d4a", StringUtil.nonceString("1234", "abcd"));
        assertEquals("x1y2x", StringUtil.nonceString("12", "xy"));
        // Keeps the characters at odd indexes; even-length inputs such as "ab" and "abcd" come
        // back unchanged.
        assertEquals("1234", StringUtil.deNonceString("a1b2c3d4a"));
        assertEquals("ab", StringUtil.deNonceString("ab"));
        assertEquals("abcd", StringUtil.deNonceString("abcd"));
    }

    @Test
    public void hashing()
    {
        // The hash ignores order and still separates ["a","b"] from ["ab"].
        assertEquals(StringUtil.hashStrings(new String[] { "b", "a" }), StringUtil.hashStrings(list("a", "b")));
        assertNotEquals(StringUtil.hashStrings(new String[] { "a", "b" }), StringUtil.hashStrings(new String[] { "ab" }));
        // For ["a"] the expected value is 91 + 91 + 97 = 279.
        assertEquals(7 * 13 + 7 * 13 + 'a', StringUtil.hashStrings(new String[] { "a" }));
    }

    @Test
    public void spacesPadAndTruncate()
    {
        assertEquals("   ", StringUtil.getSpaces(3));
        // A negative count gives an empty string rather than failing.
        assertEquals("", StringUtil.getSpaces(-2));
        assertEquals(9, StringUtil.getSpaces(9).length());
        assertEquals("&nbsp;&nbsp;", StringUtil.getHTMLSpaces(2));
        assertEquals("", StringUtil.getHTMLSpaces(-2));
        // Each "&nbsp;" is 6 characters, so 8 of them make 48.
        assertEquals(8 * 6, StringUtil.getHTMLSpaces(8).length());
        // false pads on the left and true on the right; input already longer than the width is
        // returned untouched, not cut.
        assertEquals("007", StringUtil.pad("7", 3, '0', false));
        assertEquals("7..", StringUtil.pad("7", 3, '.', true));
        assertEquals("long", StringUtil.pad("long", 2, '.', true));
        // The cut text fills {0}, so "abc" becomes "abc..."; a null template gives the bare cut,
        // and shorter input is returned unchanged.
        assertEquals("abc...", StringUtil.truncate("abcdef", 3, "{0}..."));
        assertEquals("abc", StringUtil.truncate("abcdef", 3, null));
        assertEquals("ab", StringUtil.truncate("ab", 3, "{0}..."));
        assertEquals("", StringUtil.truncate("ab", 0, null));
        assertTrue(StringUtil.areReferencesEqual(null, null));
        assertFalse(StringUtil.areReferencesEqual("a", null));
    }

    /**
     * The timeout catches merge looping when a value contains its own placeholder, as "{name}"
     * becoming "{name}s" does.
     */
    @Test(timeout = 5000)
    public void templateMerge() throws Exception
    {
        // Each IF row holds a placeholder, a value and a syntax. "{ADMIN}" with TRUE keeps its
        // body ", admin", while "{MAIL}" with null drops everything up to its {END}.
        String[][] ifs = { { "{ADMIN}", "TRUE", StringUtil.IF_VALUE_SYNTAX_BOOLEAN }, { "{MAIL}", null, StringUtil.IF_VALUE_SYNTAX_STRING } };
        String[][] values = { { "{name}", "Al" } };
        assertEquals("Hi Al, admin!", StringUtil.merge("Hi {name}{ADMIN}, admin{END}{MAIL} at {mail}{END}!", ifs, values, "{END}"));
        assertEquals("Hi {name}s and {name}s", StringUtil.merge("Hi {name} and {name}", null, new String[][] { { "{name}", "{name}s" } }, null));
        try
        {
            StringUtil.merge("{ADMIN}never closed", ifs, values, "{END}");
            fail("unmatched IF merged");
        }
        catch (Exception e)
        {
            // An IF with no {END} fails, and the message gives the IF's position, index 0.
            assertTrue(e.getMessage().startsWith("Unmatched IF statement at index 0"));
        }
        try
        {
            // An IF row with two entries instead of three is rejected with
            // InvalidParameterException.
            StringUtil.merge("x", new String[][] { { "{IF}", "v" } }, null, "{END}");
            fail("short IF row merged");
        }
        catch (InvalidParameterException e)
        {
        }
    }

    @Test
    public void partition()
    {
        // Breaks at each "," and writes ",<br>" there, giving pieces of 8, 8 and 9 characters
        // between the bounds of 5 and 12.
        assertEquals("cn=alice,<br>ou=users,<br>o=example", StringUtil.partition("cn=alice,ou=users,o=example", 5, 12, ",", ",<br>", "-", ""));
        // With no space to break at, the text is cut after five characters with "-" then "|"
        // added; the last 6 characters stay whole.
        assertEquals("abcde-|fghij-|klmnop", StringUtil.partition("abcdefghijklmnop", 4, 6, " ", "|", "-"));
        // With a minimum of 4 above a maximum of 2, the seventh argument is returned instead of a
        // split.
        assertEquals("default", StringUtil.partition("abc", 4, 2, " ", "|", "-", "default"));
    }

    @Test
    public void boundedAreaRemoval()
    {
        // Only the first closed area is affected: false empties it but keeps the brackets, while
        // true removes the brackets as well.
        assertEquals("a[]b[y]c", StringUtil.removeBoundedArea("a[x]b[y]c", "[", "]", false));
        assertEquals("ab[y]c", StringUtil.removeBoundedArea("a[x]b[y]c", "[", "]", true));
        // An opening bracket with no close is left as it is.
        assertEquals("a[x", StringUtil.removeBoundedArea("a[x", "[", "]", true));
        // Every closed area is removed with its brackets, and the unclosed "[z" remains.
        assertEquals("abc[z", StringUtil.removeBoundedAreas("a[x]b[y]c[z", "[", "]"));
    }

    @Test
    public void counting()
    {
        assertEquals(2, StringUtil.charCount("a,b,c", ','));
        // Null input counts as zero occurrences.
        assertEquals(0, StringUtil.charCount(null, ','));
        assertEquals(';', StringUtil.findMostFrequent("a;b;c,d", new char[] { ',', ';' }));
        // On a tie (one ',' and one ';'), ',' is returned, the first candidate in the array, even
        // though ';' occurs first in the text.
        assertEquals(',', StringUtil.findMostFrequent("a;b,c", new char[] { ',', ';' }));
    }

    @Test
    public void hex()
    {
        // Each byte becomes two uppercase hex digits and a space; the signed byte 0x80 prints as
        // 80.
        assertEquals("00 7F 80 FF ", StringUtil.toHexString(new byte[] { 0, 0x7F, (byte)0x80, (byte)0xFF }));
        assertEquals("", StringUtil.toHexString(null));
        // Seventeen bytes end with a newline after the sixteenth entry, so lines hold 16 bytes.
        assertTrue(StringUtil.toHexString(new byte[17]).endsWith("00 \n00 "));
    }
}
