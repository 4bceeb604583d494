package com.novell.nam.common.util;

import java.net.URL;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * This module provides common string functionality.
 */
public class StringUtil {
	// Cached statics

	private static Random m_randomGenerator = new SecureRandom();

	private static final String TRUE_TRUE = "true";
	private static final String TRUE_YES = "yes";
	private static final String TRUE_1 = "1";

	public static String replaceSubString(String strTarget,
			String strMatchSubString, String strReplacement) {
		String strFrontPart;
		String strBackPart;
		int iIdx = 0;
		// Each pass searches on after the replacement just made, so replaced text is not searched
		// again; an empty match text replaces nothing.
		while (0 < strMatchSubString.length()
				&& -1 != (iIdx = strTarget.indexOf(strMatchSubString, iIdx))) {
			strFrontPart = strTarget.substring(0, iIdx);
			strBackPart = strTarget.substring(iIdx + strMatchSubString.length());
			strTarget = strFrontPart + strReplacement + strBackPart;
			iIdx += strReplacement.length();

		} // end while replacement string is found

		return strTarget;

	} // end replaceSubString

	public static long parseLong(String value, long deflt) {
		try {
			if (value == null || value.length() <= 0)
				return deflt;

			// Surrounding whitespace or a leading '+' sign is left to Long.parseLong; anything it
			// rejects yields deflt.
			return Long.parseLong(value);
		} catch (NumberFormatException nfe) {
			return deflt;
		}
	}

	public static int parseInt(String value, int deflt) {
		try {
			if (value == null || value.length() <= 0)
				return deflt;

			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return deflt;
		}
	}

	public static boolean parseBoolean(String value) {
		// Only "true", in any case, counts. The array overload is needed to accept "yes" or "1".
		return value != null ? value.equalsIgnoreCase(TRUE_TRUE) : false;
	}

	public static final String[] TRUE_POSSIBILITIES = { TRUE_TRUE, TRUE_YES,
			TRUE_1 };

	// Space constants
	private static final String ZEROSPACE = "";
	private static final String ONESPACE = " ";
	private static final String TWOSPACE = "  ";
	private static final String THREESPACE = "   ";
	private static final String FOURSPACE = "    ";
	private static final String FIVESPACE = "     ";
	private static final String SIXSPACE = "      ";
	private static final String ZEROSPACEHTML = "";
	private static final String ONESPACEHTML = "&nbsp;";
	private static final String TWOSPACEHTML = "&nbsp;&nbsp;";
	private static final String THREESPACEHTML = "&nbsp;&nbsp;&nbsp;";
	private static final String FOURSPACEHTML = "&nbsp;&nbsp;&nbsp;&nbsp;";
	private static final String FIVESPACEHTML = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	private static final String SIXSPACEHTML = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

	// ************************************************************************
	// Name: parseBoolean
	// Description: Parse and return boolean value
	// Inputs: strValue - The string to parse
	// arTrueValues - The values considered true
	// Returns: bool - true if strValue matches a true value (case ignored),
	// else false
	// ************************************************************************
	public static boolean parseBoolean(String strValue, String[] arTrueValues) {
		if (null == strValue)
			return false;

		// If value exists in true list, return true
		for (int i = 0; i < arTrueValues.length; i++) {
			// The check is case-insensitive, and a null entry in the list simply never matches.
			if (strValue.equalsIgnoreCase(arTrueValues[i]))
				return true;

		} // end for each word in true words list

		return false;

	} // end parseBoolean 

	// ************************************************************************
	// Name: removeDuplicateStrings
	// Description: Removes duplicate strings from the passed arraylist.
	// Inputs: al - An array of strings
	// Returns: Nothing
	// ************************************************************************
	public static void removeDuplicateStrings(ArrayList<String> al) {
		boolean bRemoving = true;

		// Remove duplicates - crude method of continually removing
		// duplicates until none are found
		while (bRemoving) {
			// Each pass removes one duplicate and then restarts the scan, because removal shifts
			// later indices. The first occurrence is always kept and the relative order is
			// preserved.
			bRemoving = false; // set to removing until need to continue
			// Search for duplicates
			for (int i = 0; i < al.size() && !bRemoving; i++) {
				String strTarget = al.get(i);

				// Remove duplicates
				for (int k = i + 1; k < al.size(); k++) {
					String strCandidate = al.get(k);

					if (strTarget.equals(strCandidate)) {
						al.remove(k);
						bRemoving = true;
						break;
					} // end if duplicates found
				} // end for each string

			} // end for each string

		} // end while another pass needs to be made

	} // end removeDuplicateStrings

	public static void mergeArrayListsOfStrings(ArrayList<String> alDestination,
			ArrayList<String> alSource, boolean bRemoveDuplicates) {
		if (null == alSource || 0 == alSource.size())
			return;

		for (int i = 0; i < alSource.size(); i++) {
			Object oo = alSource.get(i);

			// Only non-null String elements are copied, so nulls in the source never reach the
			// destination.
			if (null != oo && oo instanceof String)
				alDestination.add(alSource.get(i));

		} // end for each string in second list

		// Remove duplicates if requested
		if (bRemoveDuplicates)
			removeDuplicateStrings(alDestination);

	} // end mergeArrayListsOfStrings

	// ************************************************************************
	// Name: mergeArraysOfStrings
	// Description: Merges the two arrays of strings into one.
	// Inputs: arOne - The first string
	// arTwo - The second string
	// bRemoveDuplicates - true to remove duplicates
	// Returns: The merged result
	// ************************************************************************
	public static ArrayList<String> mergeArraysOfStrings(String[] arOne,
			String[] arTwo, boolean bRemoveDuplicates) {
		// Create Strings
		ArrayList<String> alOne = toArrayList(arOne);
		ArrayList<String> alTwo = toArrayList(arTwo);

		// Merge
		mergeArrayListsOfStrings(alOne, alTwo, bRemoveDuplicates);

		return alOne;

	} // end mergeArraysOfStrings 

	// ************************************************************************
	// Name: isStringIn
	// Description: Returns true if the passed string is in the array list
	// Inputs: strTarget - The string to check for
	// arList - The list of strings to search against
	// Returns: bin - True if in list, else false
	// ************************************************************************
	public static boolean isStringIn(String strTarget, String[] arList) {
		// Do any mandatory checks
		if (null == arList || 0 == arList.length || null == strTarget)
			return false;

		// Scan list for target
		for (int i = 0; i < arList.length; i++) {
			if (strTarget.equals(arList[i]))
				return true;

		} // end for each string in list

		return false;

	} // end isStringIn

	// ************************************************************************
	// Name: isStringIn
	// Description: Returns true if the passed string is in either of the two
	// array lists
	// Inputs: strTarget - The string to check for
	// arList1 - The list of strings to search against
	// arList2 - The list of strings to search against
	// Returns: bin - True if in list, else false
	// ************************************************************************
	public static boolean isStringIn(String strTarget, String[] arList1,
			String[] arList2) {
		boolean bIn = false;

		// The first list is checked first, and the second only when the first has no match.
		bIn = isStringIn(strTarget, arList1);
		if (bIn)
			return true;

		bIn = isStringIn(strTarget, arList2);
		return bIn;

	} // end isStringIn

	// ************************************************************************
	// Name: isStringIn
	// Description: Returns true if the passed string is in the array list
	// Inputs: strTarget - The string to check for
	// arList - The list of strings to search against
	// Returns: bin - True if in list, else false
	// ************************************************************************
	public static boolean isStringIn(String strTarget, ArrayList<String> alList) {
		return isStringIn(strTarget, alList, false);

	} // end isStringIn

	// ************************************************************************
	// Name: isStringIn
	// Description: Returns true if the passed string is in the array list
	// Inputs: strTarget - The string to check for
	// arList - The list of strings to search against
	// bCaseIgnore - If true, case is ignored
	// Returns: bin - True if in list, else false
	// ************************************************************************
	public static boolean isStringIn(String strTarget, ArrayList<String> alList,
			boolean bCaseIgnore) {
		try {
			// Do any mandatory checks
			if (null == alList || 0 == alList.size() || null == strTarget)
				return false;

			// Scan list for target
			for (int i = 0; i < alList.size(); i++) {
				if (bCaseIgnore) {
					if (strTarget.equalsIgnoreCase(alList.get(i)))
						return true;

				} else if (strTarget.equals(alList.get(i)))
					return true;

			} // end for each string in list

			return false;

		} catch (ClassCastException cce) {
			return false;
		}

	} // end isStringIn

	// ************************************************************************
	// Name: toSingleString
	// Description: Returns an array list in string form, separated by the
	// passed separator
	// Inputs: alStrings - The strings to convert to one string
	// strSeperator - The separator
	// Returns: str - The single string representation
	// ************************************************************************
	public static String toSingleString(ArrayList<String> alStrings,
			String strSeperator) {
		StringBuffer sb = new StringBuffer(1024);

		// Do any mandatory checks
		if (null == alStrings)
			return sb.toString();

		// Copy to string buffer
		for (int i = 0; i < alStrings.size(); i++) {
			// -- Add separator between strings
			if (0 != i)
				sb.append(strSeperator);

			// A null element is appended as the text "null".
			sb.append(alStrings.get(i));

		} // end for each string in list

		return sb.toString();

	} // end toSingleString

	// ************************************************************************
	// Name: toSingleString
	// Description: Returns an array list in string form, separated by ", "
	// characters
	// Inputs: alStrings - The strings to convert to one string
	// Returns: str - The single string representation
	// ************************************************************************
	public static String toSingleString(ArrayList<String> alStrings) {
		return (toSingleString(alStrings, ", "));

	} // end toSingleString

	// ************************************************************************
	// Name: toArrayList
	// Description: Returns a string array as an array list, skipping nulls
	// Inputs: ar - The strings to copy
	// Returns: al - The array list (empty if ar is null)
	// ************************************************************************
	public static ArrayList<String> toArrayList(String[] ar) {
		ArrayList<String> al = new ArrayList<String>();

		// Do any mandatory checks
		if (null == ar)
			return al;

		// Copy
		for (int i = 0; i < ar.length; i++) {
			if (null != ar[i])
				al.add(ar[i]);

		} // end for each element in array

		return al;

	} // end toArrayList

	// ************************************************************************
	// Name: toSingleString
	// Description: Returns an string array in string form, separated by ", "
	// characters
	// Inputs: arStrings - The strings to convert to one string
	// Returns: str - The single string representation
	// ************************************************************************
	public static String toSingleString(String[] arStrings) {
		ArrayList<String> al = new ArrayList<String>();

		// Copy
		for (int i = 0; i < arStrings.length; i++) {
			// Nulls are kept, unlike in toArrayList, and appear as "null" in the result.
			al.add(arStrings[i]);

		} // end for each string in array

		return toSingleString(al);

	} // end toSingleString

	// ************************************************************************
	// Name: toSingleString
	// Description: Returns a long array in string form, separated by ", "
	// characters
	// Inputs: arLongs - The long values to convert to one string
	// Returns: str - The single string representation
	// ************************************************************************
	public static String toSingleString(long[] arLongs) {
		ArrayList<String> al = new ArrayList<String>();

		// Copy
		for (int i = 0; i < arLongs.length; i++) {
			al.add("" + arLongs[i]);

		}

		return toSingleString(al);

	} // end toSingleString

	// ************************************************************************
	// Name: toSingleString
	// Description: Returns an integer array in string form, separated by ", "
	// characters
	// Inputs: arIntegers - The integer values to convert to one string
	// Returns: str - The single string representation
	// ************************************************************************
	public static String toSingleString(int[] arIntegers) {
		ArrayList<String> al = new ArrayList<String>();

		// Copy
		for (int i = 0; i < arIntegers.length; i++) {
			al.add("" + arIntegers[i]);

		} // end for each string in array

		return toSingleString(al);

	} // end toSingleString

	// ************************************************************************
	// Name: fromSingleString
	// Description: Creates an ArrayList of strings using a tokenizing
	// pattern.
	// Inputs: str - The string representation to convert
	// strSeperator - The delimiter
	// Returns: alResult - The strings (empty if str is null)
	// ************************************************************************
	public static ArrayList<String> fromSingleString(String str,
			String strSeperator) {
		ArrayList<String> alResult = new ArrayList<String>(); // results

		// Do any mandatory checks
		if (null == str || null == strSeperator || 0 == str.length()
				|| 0 == strSeperator.length()) {
			return alResult;
		}

		// Tokenize string and add
		StringTokenizer st = new StringTokenizer(str, strSeperator, false);
		while (st.hasMoreTokens()) {
			alResult.add(st.nextToken());

		} // end while tokens remain

		return alResult;

	} // end fromSingleString

	// ************************************************************************
	// Name: partitionArrayList
	// Description: Returns the passed array list as an array of array lists. All
	// array lists in
	// the resultant array except the last have size iPartitionSize.
	// The last has size less than iPartitionSize.
	// Inputs: alSource - The source array list
	// iPartitionSize - The desired size of the partitioned array lists
	// Returns: ar - The array of array lists (if alSource is null or empty,
	// array is empty)
	// Notes: - Returns original array list if less than partition size
	// ************************************************************************
	public static ArrayList<?>[] partitionArrayList(ArrayList<?> alSource,
			int iPartitionSize) {
		// Do any mandatory checks
		if (null == alSource || 0 == alSource.size() || 0 >= iPartitionSize) {
			return new ArrayList<?>[0];
		}

		int iTotalEntries = alSource.size();
		// With 10 entries and size 5 this yields 3 lists: two full ones and a third that stays
		// empty. The final list is sized below iPartitionSize only when the division leaves a
		// remainder.
		int iResultArrayCount = (iTotalEntries / iPartitionSize) + 1;
		int iEntryIdx = 0;

		// Special case - less than one partition - simply return original list
		if (iTotalEntries < iPartitionSize) {
			// The source list itself is returned inside the array, not a copy, so later changes to
			// the source show through.
			ArrayList<?>[] arResult = new ArrayList<?>[] { alSource };
			return arResult;
		}

		// Init result array properly
		@SuppressWarnings("unchecked")
		ArrayList<Object>[] arResult = new ArrayList[iResultArrayCount];
		for (int i = 0; i < iResultArrayCount; i++) {
			arResult[i] = new ArrayList<Object>(iPartitionSize);

			// Fill the array list with a partition of entries from the source
			for (int p = 0; p < iPartitionSize && iEntryIdx < iTotalEntries; p++, iEntryIdx++) {
				arResult[i].add(alSource.get(iEntryIdx));

			} // end for each entry partition

		} // end for each result array

		return arResult;

	} // end partitionArrayList

	// ************************************************************************
	// Name: getHighestPriorityExistingString
	// Description: Returns the string which is the highest priority and exists.
	// Use overloaded method for more than two parameters.
	// Inputs: strFirstPriority - The first priority string
	// strSecondPriority - The second priority
	// Returns: str - The highest priority string which exists
	// Notes: - Returns empty string if neither exist.
	// ************************************************************************
	public static String getHighestPriorityExistingString(
			String strFirstPriority, String strSecondPriority) {
		return (getHighestPriorityExistingString(new String[] {
				strFirstPriority, strSecondPriority }));

	} // end getHighestPriorityExistingString

	// ************************************************************************
	// Name: getHighestPriorityExistingString
	// Description: Returns the string which is the highest priority and exists.
	// Inputs: arStrings - The list of strings (lower index is higher priority)
	// Returns: str - The highest priority string which exists
	// Notes: - Returns empty string if no string exists.
	// ************************************************************************
	public static String getHighestPriorityExistingString(String[] arStrings) {
		// Return first existing string from highest to lowest priority
		for (int i = 0; i < arStrings.length; i++) {
			// Null and empty entries are both skipped; "" comes back when no entry has text.
			if (null != arStrings[i] && 0 != arStrings[i].length())
				return arStrings[i];

		} // end for each priotity from highest to lowest

		return "";

	} // end getHighestPriorityExistingString

	// ************************************************************************
	// Name: stringMatchesAlphaNumericPattern
	// Description: Determines if the candidate string matches the pattern.
	// Inputs: strCandidate - The candidate string
	// strPattern - The pattern string
	// bMatchCase - If true, literal pattern characters must match case
	// Returns: boolean - True if match, else false
	// Notes: - Two nulls match
	// - Pattern values
	// @ Alphabetic Any case
	// # Digit
	// * Lower case alpha
	// ^ Upper case alpha
	// ************************************************************************
	public static boolean stringMatchesAlphaNumericPattern(
			String strCandidate, String strPattern, boolean bMatchCase) {
		if (null == strCandidate && null == strPattern)
			return true;

		if (null == strCandidate || null == strPattern)
			return false;

		if (strCandidate.length() != strPattern.length())
			return false;

		// Check each character for match
		for (int i = 0; i < strCandidate.length(); i++) {
			char cCandidate = strCandidate.charAt(i);
			char cPattern = strPattern.charAt(i);
			char cPatternLower = Character.toLowerCase(cPattern);

			switch (cPattern) {
			case '@':
				if (!Character.isLetter(cCandidate))
					return false;

				break;

			case '*':
				if (!Character.isLowerCase(cCandidate))
					return false;

				break;

			case '^':
				if (!Character.isUpperCase(cCandidate))
					return false;

				break;

			case '#':
				if (!Character.isDigit(cCandidate))
					return false;

				break;

			default:
				// An exact character match is accepted first. Case folding is tried only when
				// bMatchCase is false.
				if (cCandidate == cPattern)
					continue;

				if (bMatchCase)
					return false;

				if (cPatternLower != Character.toLowerCase(cCandidate))
					return false;
			} // end switch on pattern character

		} // end for each character in string

		return true;

	} // end stringMatchesAlphaNumericPattern

	// ************************************************************************
	// Name: isAlphaNumeric
	// Description: Returns true if the string object provided is a valid
	// alphanumeric
	// Inputs: strCandidate - The candidate string
	// Returns: bln - True if valid, else false
	// ************************************************************************
	public static boolean isAlphaNumeric(String strCandidate) {
		// Allowed characters = A-Za-z0-9
		char[] arStartRange = { 'a', 'A', '0' };
		char[] arEndRange = { 'z', 'Z', '9' };

		return isComprisedOfChars(strCandidate, arStartRange, arEndRange);

	} // end isAlphaNumeric

	// ************************************************************************
	// Name: isAlphaNumericPlus
	// Description: Returns true if the string object provided is a valid
	// alphanumeric plus the additional characters
	// Inputs: strCandidate - The candidate string
	// arAdditionalChars - The additional characters
	// Returns: bln - True if valid, else false
	// ************************************************************************
	public static boolean isAlphaNumericPlus(String strCandidate,
			char[] arAdditionalChars) {
		if (null == arAdditionalChars)
			arAdditionalChars = new char[0];

		// Allowed characters = A-Za-z0-9 (the first three are the starts of the
		// ranges)
		char[] arStartRange = new char[3 + arAdditionalChars.length];
		char[] arEndRange = new char[3 + arAdditionalChars.length];

		// Pre-set any ranges or defaults
		arStartRange[0] = 'a';
		arStartRange[1] = 'A';
		arStartRange[2] = '0';
		arEndRange[0] = 'z';
		arEndRange[1] = 'Z';
		arEndRange[2] = '9';

		// Copy additionals to back of the two arrays (ranges are all the same)
		for (int i = 0; i < arAdditionalChars.length; i++) {
			arStartRange[3 + i] = arAdditionalChars[i];
			arEndRange[3 + i] = arAdditionalChars[i];

		} // end for each additional character

		return isComprisedOfChars(strCandidate, arStartRange, arEndRange);

	} // end isAlphaNumericPlus

	// ************************************************************************
	// Name: isNumericPlus
	// Description: Returns true if the string object provided is numeric plus
	// other characters
	// Inputs: strCandidate - The candidate string
	// arAdditionalChars - The additional characters
	// Returns: bln - True if valid, else false
	// ************************************************************************
	public static boolean isNumericPlus(String strCandidate,
			char[] arAdditionalChars) {
		if (null == arAdditionalChars)
			arAdditionalChars = new char[0];

		// Allowed characters = 0-9 (the first is the start of the range)
		char[] arStartRange = new char[1 + arAdditionalChars.length];
		char[] arEndRange = new char[1 + arAdditionalChars.length];

		// Pre-set ranges
		arStartRange[0] = '0';
		arEndRange[0] = '9';

		// Copy additionals to back of the two arrays (ranges are all the same)
		for (int i = 0; i < arAdditionalChars.length; i++) {
			arStartRange[1 + i] = arAdditionalChars[i];
			arEndRange[1 + i] = arAdditionalChars[i];

		} // end for each additional character

		return isComprisedOfChars(strCandidate, arStartRange, arEndRange);

	} // end isNumericPlus

	// ************************************************************************
	// Name: isComprisedOfChars
	// Description: Returns true if the string object provided contains only
	// characters in the specified range of ASCII values.
	// Inputs: strCandidate - The candidate string
	// arStartRange - The starting ranges (I.e. a-z A-Z 0-9)
	// arEndRange - The ending ranges (I.e. a-z A-Z 0-9)
	// Returns: bln - True if valid, else false
	// Notes: - Start and end ranges must be the same length
	// ************************************************************************
	public static boolean isComprisedOfChars(String strCandidate,
			char[] arStartRange, char[] arEndRange) {
		boolean bCharInRange;

		// Do any mandatory checks
		if (null == strCandidate || 0 == strCandidate.length())
			return true;

		if (null == arStartRange || null == arEndRange)
			return false; // must have start/end ranges

		if (arStartRange.length != arEndRange.length) {

			return false; // must have start/end for each range

		}

		// For each character in the string
		StringBuffer sb = new StringBuffer(strCandidate);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			bCharInRange = false;
			// For each range
			for (int r = 0; !bCharInRange && r < arStartRange.length; r++) {
				// Ranges are inclusive. A single allowed character is a range whose start equals
				// its end.
				if (c >= arStartRange[r] && c <= arEndRange[r])
					bCharInRange = true;

			} // end for each range

			if (!bCharInRange)
				return false;

		} // end for each char in string

		return true;

	} // end isComprisedOfChars

	// ************************************************************************
	// Name: isNumeric
	// Description: Returns true if the string contains only numeric characters
	// Inputs: strCandidate - The candidate string
	// Returns: bln - True if numeric, false otherwise
	// Notes: - Empty string is numeric
	// - Leading zeroes OK
	// ************************************************************************
	public static boolean isNumeric(String strCandidate) {
		// An empty string is numeric. Character.isDigit also accepts non-ASCII digits, which
		// Long.parseLong accepts as well.
		for (int i = 0; i < strCandidate.length(); i++) {
			if (!Character.isDigit(strCandidate.charAt(i)))
				return false;

		} // end for each character in string

		return true;

	} // end isNumeric

	// ************************************************************************
	// Name: isNumeric
	// Description: Returns true if the string contains only numeric characters
	// within a certain range
	// Inputs: strCandidate - The candidate string
	// lMinimum - The minimum value
	// lMaximum - The maximum value
	// Returns: bln - True if numeric, false otherwise
	// ************************************************************************
	public static boolean isNumeric(String strCandidate, long lMinimum,
			long lMaximum) {
		if (isNumeric(strCandidate)) {
			try {
				// Digit strings too long for a long throw here and yield false. An empty string
				// also throws and yields false.
				long lValue = Long.parseLong(strCandidate);
				return (lValue >= lMinimum && lValue <= lMaximum);

			} catch (NumberFormatException nfe) {
				return false; // invalid number

			}
			
		}

		return false;

	} // end isNumeric

	// ************************************************************************
	// Name: isUrl
	// Description: Determines if a string is a valid url
	// Inputs: strCandidate - The candidate
	// Returns: bool - True if valid, else false
	// ************************************************************************
	public static boolean isUrl(String strCandidate) {
		try {
			// Any failure to construct the URL, including a null or an unknown protocol, counts as
			// not a URL.
			new URL(strCandidate);
			return true;

		} catch (Throwable t) {
			return false; // not a valid url

		}
		
	} // end isUrl

	// ************************************************************************
	// Name: generateAlphaNumericRandomString
	// Description: Generates an alphanumeric random string of the specified
	// length.
	// Inputs: iLength - The desired length of the string
	// Returns: str - The random string
	// Notes: - Cycles through chars until length is reached. This random string
	// does not
	// contain any special characters - to do so use
	// generateRandomString.
	// ************************************************************************
	public static String generateAlphaNumericRandomString(int iLength) {
		return (generateRandomString(iLength, null)); // force alphanumeric
		// behavior

	} // end generateAlphaNumericRandomString

	// ************************************************************************
	// Name: generateRandomString
	// Description: Generates an alphanumeric random string of the specified
	// length.
	// Inputs: iLength - The desired length of the string
	// Returns: str - The random string
	// Notes: - Cycles through chars until length is reached. This random string
	// may contain special characters - to ensure only alphanumeric
	// call generateAlphaNumericRandomString
	// - Special characters are: !@#$%^*()_+=-{}[]:;,.
	// ************************************************************************
	public static String generateRandomString(int iLength) {
		return (generateRandomString(iLength, new StringBuffer(
				"!@#$%^*()_+=-{}[]:;,.")));

	} // end generateRandomString

	// ************************************************************************
	// Name: generateRandomString
	// Description: Generates an alphanumeric random string of the specified
	// length.
	// Inputs: iLength - The desired length of the string
	// sbAllowedNonAlphaNumerics - The allowed non-alphanumeric chars
	// Returns: str - The random string
	// Notes: - Cycles through chars until length is reached.
	// - Without allowed non-alphanumerics, 75% of chars are alpha and
	// 25% numeric; otherwise the share of non-alphanumerics grows
	// with the number of allowed characters
	// ************************************************************************
	public static String generateRandomString(int iLength,
			StringBuffer sbAllowedNonAlphaNumerics) {
		StringBuffer sb = new StringBuffer(iLength);
		int iAlphaPercentage = 75; // 75%
		int iNumericPercentage = 25; // 25%

		// Check non-alpha pass in
		if (null != sbAllowedNonAlphaNumerics
				&& 0 != sbAllowedNonAlphaNumerics.length()) {
			// With up to 3 allowed characters the split is 70/25/5. With up to 10 it is 65/20/15.
			// With more it is 50/20/30, as for the 21-character default set.
			if (3 >= sbAllowedNonAlphaNumerics.length()) {
				iAlphaPercentage = 70;
				iNumericPercentage = 25;

			}

			else if (10 >= sbAllowedNonAlphaNumerics.length()) {
				iAlphaPercentage = 65;
				iNumericPercentage = 20;

			}

			else {
				iAlphaPercentage = 50;
				iNumericPercentage = 20;

			} // end else many allowable non-alphanumerics

		} // end if at least one non-alphanumeric to add

		for (int i = 0; i < iLength; i++) {
			int iDoAlphaOrNumeric = m_randomGenerator.nextInt(100); // 0-99

			// Without allowed non-alphanumerics the alpha and numeric shares add to 100, so the
			// else branch below can never be reached with a null or empty buffer.
			if (iDoAlphaOrNumeric < iAlphaPercentage) {
				int iRandAlpha = m_randomGenerator.nextInt(26); // 0-25
				int iRandCase = m_randomGenerator.nextInt(2); // 0-1
				char cAlpha = 'a';

				if (1 == iRandCase)
					cAlpha = 'A';

				// 'a' or 'A' plus 0-25 stays inside one letter case, giving a-z or A-Z.
				cAlpha += iRandAlpha;
				sb.append(cAlpha);

			} // end if should create alpha

			else if (iDoAlphaOrNumeric < (iAlphaPercentage + iNumericPercentage)) {
				int iRandNumeric = m_randomGenerator.nextInt(10); // 0-9
				char cNumeric = '0';

				cNumeric += iRandNumeric;
				sb.append(cNumeric);

			} // end if should create numeric

			else {
				int iRandAllowed = m_randomGenerator
						.nextInt(sbAllowedNonAlphaNumerics.length());
				sb.append(sbAllowedNonAlphaNumerics.charAt(iRandAllowed));

			} // end else if should create non-alphanumeric

		} // end for each character of the random string

		return (sb.toString());

	} // end generateRandomString

	// ************************************************************************
	// Name: nonceString
	// Description: Returns the passed string embedded into the passed pattern.
	// The string
	// is "nonced" with the pattern like so:
	// Pattern: abcd
	// String: 1234
	// Result: a1b2c3d4a
	// Inputs: strTarget - The string to embed
	// strEmbedPattern - The pattern
	// Returns: str - The resultant embedded string
	// Notes: - Do not use a password as the embed pattern
	// ************************************************************************
	public static String nonceString(String strTarget, String strEmbedPattern) {
		StringBuffer sb = new StringBuffer(256);
		StringBuffer sbTarget = new StringBuffer(strTarget);
		StringBuffer sbPattern = new StringBuffer(strEmbedPattern);
		int iPatternIdx = 0;

		// Embed string into pattern
		for (int i = 0; i < sbTarget.length(); i++) {
			// For each set in the pattern, embed the string character
			sb.append(sbPattern.charAt(iPatternIdx++));
			sb.append(sbTarget.charAt(i));

			// Reset pattern index if cyclic and needed
			if (iPatternIdx >= sbPattern.length())
				iPatternIdx = 0;

		} // end for each character in string

		// Ensure string always ends with pattern
		sb.append(sbPattern.charAt(iPatternIdx++));
		return (sb.toString());

	} // end nonceString

	// ************************************************************************
	// Name: deNonceString
	// Description: Returns the "nonced" string embedded into the passed pattern
	// to its
	// normal state.
	// Inputs: strEmbeddedString - The string to de-embed
	// Returns: str - The resultant string
	// Notes: - If null or less than three characters in length, returns passed
	// parameter
	// - If string is not an odd number character long, returns passed
	// parameter
	// ************************************************************************
	public static String deNonceString(String strEmbeddedString) {
		// Do any mandatory checks
		if (null == strEmbeddedString || 3 > strEmbeddedString.length()
				|| 0 == (strEmbeddedString.length() % 2)) {

			return (strEmbeddedString);

		} // end if string can't be de-nonced

		StringBuffer sb = new StringBuffer(256);
		StringBuffer sbSource = new StringBuffer(strEmbeddedString);
		// An odd length 2n+1 holds n target characters at the odd indices. For length 7 that is 3
		// iterations, reading indices 1, 3 and 5.
		int iIterations = (strEmbeddedString.length() - 1) / 2;
		int iSourceIdx = 0;

		// De-nonce the string
		for (int i = 0; i < iIterations; i++) {
			// Skip over pattern character
			iSourceIdx++;

			// Take the string character
			sb.append(sbSource.charAt(iSourceIdx++));

		} // end for each character in string

		return (sb.toString());

	} // end deNonceString

	// ************************************************************************
	// Name: hashStrings
	// Description: Creates the hash value for the arraylist of strings.
	// Inputs: arStrings - An array of strings
	// Returns: lng - The hash signature for the list
	// Notes: - Order of strings does not matter
	// ************************************************************************
	public static long hashStrings(String[] arStrings) {
		ArrayList<String> al = new ArrayList<String>();

		// Copy array to array list
		for (int i = 0; i < arStrings.length; i++)
			al.add(arStrings[i]);

		return (hashStrings(al));

	} // end hashStrings

	// ************************************************************************
	// Name: hashStrings
	// Description: Creates the hash value for the arraylist of strings.
	// Inputs: alStrings - An arraylist of strings
	// Returns: lng - The hash signature for the list
	// Notes: - The order of the strings does not matter (the list is sorted
	// to be in alphabetical order before it is hashed, i.e. A,B,C,D).
	// - Same string values in different order will have the same hash
	// ************************************************************************
	public static long hashStrings(ArrayList<String> alStrings) {
		long lHash = 7, lStringHash;

		// Sort by string value
		Collections.sort(alStrings);

		// Build hash of string values
		for (int i = 0; i < alStrings.size(); i++) {
			lStringHash = 7;
			// getBytes() uses the platform default charset, so strings with non-ASCII characters
			// can hash differently under different default charsets.
			byte[] arString = alStrings.get(i).getBytes();
			for (int s = 0; s < arString.length; s++) {
				// The multiply-and-add wraps silently on long overflow. That is accepted; the
				// value is only a signature, not a checked sum.
				lStringHash *= 13;
				lStringHash += arString[s];

			} // end for each character in string

			// Add to the hash
			lHash *= 13;
			lHash += lStringHash;

		} // end for each string in list

		return (lHash);

	} // end hashStrings

	// ************************************************************************
	// Name: getSpaces
	// Description: Generates the number of spaces as specified by the parameter.
	// Inputs: iCount - The number of spaces desired
	// Returns: sp - The requested number of spaces
	// ************************************************************************
	public static String getSpaces(int iCount) {
		switch (iCount) {
		case 0:
			// Counts 0-6 return cached constants. Larger counts build a new string, and a negative
			// count gives "" through the loop.
			return (ZEROSPACE);
		case 1:
			return (ONESPACE);
		case 2:
			return (TWOSPACE);
		case 3:
			return (THREESPACE);
		case 4:
			return (FOURSPACE);
		case 5:
			return (FIVESPACE);
		case 6:
			return (SIXSPACE);
		default:
			// Build the string
			StringBuffer sb = new StringBuffer(Math.max(iCount + 1, 0));
			for (int i = 0; i < iCount; i++)
				sb.append(" ");

			return (sb.toString());

		} // end switch on number of spaces

	} // end getSpaces

	// ************************************************************************
	// Name: getHTMLSpaces
	// Description: Generates the number of HTML spaces as specified by the
	// parameter.
	// Inputs: iCount - The number of spaces desired
	// Returns: sp - The requested number of spaces
	// ************************************************************************
	public static String getHTMLSpaces(int iCount) {
		switch (iCount) {
		case 0:
			// This mirrors getSpaces, with each space given as the HTML entity "&nbsp;".
			return (ZEROSPACEHTML);
		case 1:
			return (ONESPACEHTML);
		case 2:
			return (TWOSPACEHTML);
		case 3:
			return (THREESPACEHTML);
		case 4:
			return (FOURSPACEHTML);
		case 5:
			return (FIVESPACEHTML);
		case 6:
			return (SIXSPACEHTML);
		default:
			// Build the string
			StringBuffer sb = new StringBuffer(Math.max(iCount + 1, 0));
			for (int i = 0; i < iCount; i++)
				sb.append("&nbsp;");

			return (sb.toString());

		} // end switch on number of spaces

	} // end getHTMLSpaces

	// ************************************************************************
	// Name: areReferencesEqual
	// Description: Returns true if the passed strings are equal.
	// Inputs: strOne - The first string
	// strTwo - The second string
	// Returns: bln - True if equal, else false
	// Notes: - Two nulls are equal
	// - A non-null and null string are not equal
	// ************************************************************************
	public static boolean areReferencesEqual(String strOne, String strTwo) {
		// Check for nulls
		if (strOne == null && strTwo == null)
			return true;

		if (null == strOne || null == strTwo)
			return false;

		// Text compare
		return (strOne.equals(strTwo));

	} // end areReferencesEqual

	// ************************************************************************
	// Name: truncate
	// Description: Returns the passed string truncated to maximum characters as
	// specified. If
	// the passed string length is less than the maximum characters
	// parameter, the string passed is returned. If the maximum
	// characters parameter is less than one, and empty string is
	// returned.
	// Inputs: strSource - The original string
	// iMaxCharacters - The maximum characters desired in the result
	// strTemplate - The truncation template in the form of "{0}..."
	// Returns: str - The result string
	// Notes: - Template string is optional
	// ************************************************************************
	public static String truncate(String strSource, int iMaxCharacters,
			String strTemplate) {
		String strTruncated;

		// Check size parameters
		if (iMaxCharacters <= 0)
			return ("");

		// Check length - return if less than or at maximum
		if (strSource.length() <= iMaxCharacters)
			return (strSource);

		strTruncated = strSource.substring(0, iMaxCharacters);

		// Format place holder
		if (null != strTemplate) {
			// MessageFormat gives single quotes and braces in the template special meaning, so
			// literal quotes need doubling, as in "''".
			return (MessageFormat.format(strTemplate, strTruncated));

		} // end if template specified

		return (strTruncated);

	} // end truncate

	// ************************************************************************
	// Name: pad
	// Description: Pads the passed string to the desired length by appending
	// the padding character either at the front or back.
	// Inputs: strOriginal - The original string
	// iDesiredLength - The desired length result
	// cPad - The padding character
	// bTrailing - If true, pad is on back, else on front
	// Returns: str - The fixed length string
	// ************************************************************************
	public static String pad(String strOriginal, int iDesiredLength,
			char cPad, boolean bTrailing) {
		// Do any mandatory checks
		if (null == strOriginal)
			strOriginal = "";

		// Strings already at or over the desired length are returned unchanged, never cut.
		if (strOriginal.length() >= iDesiredLength)
			return (strOriginal);

		// Calculate padding amount
		int iPadLength = iDesiredLength - strOriginal.length();
		String strPad = "";

		for (int i = 0; i < iPadLength; i++)
			strPad += cPad;

		// Append padding
		if (bTrailing)
			strOriginal = strOriginal + strPad;
		else
			strOriginal = strPad + strOriginal;

		return (strOriginal);

	} // end pad

	// Merge constants
	public static final String IF_VALUE_SYNTAX_STRING = "S";
	public static final String IF_VALUE_SYNTAX_BOOLEAN = "B";
	public static final int IF_TAG_IDX = 0;
	public static final int IF_VALUE_IDX = 1;
	public static final int IF_VALUE_SYNTAX_IDX = 2;
	public static final int VALUE_TAG_IDX = 0;
	public static final int VALUE_VALUE_IDX = 1;
	public static final int IF_ARRAY_LENGTH = 3;
	public static final int VALUE_ARRAY_LENGTH = 2;

	public static final String DEFAULT_STRING_EMPTY = "";

	// ************************************************************************
	// Name: merge
	// Description: "Templating" mechanism - replaces tags in the template
	// with their associated values. This is a fast minimal version.
	// Also supports IFs. The text between an IF tag and the next
	// ENDIF tag is kept only if the IF evaluates to true.
	// Inputs: strTemplate - The template
	// arIfs - The IF string - IF tag, IF value, IF value syntax
	// arValues - The VALUES - Tag, Value
	// strEndIfTag - The ENDIF tag
	// Returns: str - The merged string
	// Notes: - Any personalizations without a matching tag and any tags
	// without matching personalizations are ignored.
	// - IF value syntax "S" is true if the value is not null,
	// "B" is true if the value is "true" (case ignored)
	// - An IF is matched with the first ENDIF tag after it, so nested
	// IFs sharing one ENDIF tag will be out of sync.
	// ************************************************************************
	public static String merge(String strTemplate, String[][] arIfs,
			String[][] arValues, String strEndIfTag) throws Exception {
		int iIdxTag;
		int iIdxIf;
		int iIdxEndIf;
		boolean bEvaluation;

		// Check for mandatory parameters
		if (null == strTemplate || 0 == strTemplate.length())
			throw new InvalidParameterException(
					"Template cannot be null or empty!");

		if (null != arIfs) {
			// Make sure ENDIF tag is specified
			if (null == strEndIfTag || 0 == strEndIfTag.length())
				throw new InvalidParameterException(
						"ENDIF tag cannot be null or empty!");

			// Validate ifs
			for (int i = 0; i < arIfs.length; i++) {
				// Validation runs over the whole input before the buffer is touched, so a bad row
				// throws without any partial merge.
				if (IF_ARRAY_LENGTH != arIfs[i].length)
					throw new InvalidParameterException(
							"IF array incorrect size: " + arIfs[i].length
									+ " must be: " + IF_ARRAY_LENGTH);

				if (null == arIfs[i][IF_TAG_IDX])
					throw new InvalidParameterException(
							"IF tag cannot be null!");

				if (null == arIfs[i][IF_VALUE_SYNTAX_IDX])
					throw new InvalidParameterException(
							"IF value syntax cannot be null!");

			} // end for each if

		} // end if ifs were passed in

		if (null != arValues) {
			// Validate values
			for (int i = 0; i < arValues.length; i++) {
				if (VALUE_ARRAY_LENGTH != arValues[i].length)
					throw new InvalidParameterException(
							"VALUE array incorrect size: " + arValues[i].length
									+ " must be: " + VALUE_ARRAY_LENGTH);

				if (null == arValues[i][VALUE_TAG_IDX])
					throw new InvalidParameterException(
							"VALUE tag cannot be null!");

			} // end for each personalization

		} // end if personalizations were passed in

		StringBuffer sb = new StringBuffer(strTemplate);

		// Check for ifs if any
		if (null != arIfs) {
			// Check each if
			for (int i = 0; i < arIfs.length; i++) {
				// For each IF tag in template
				iIdxIf = sb.indexOf(arIfs[i][IF_TAG_IDX]);
				while (-1 != iIdxIf) {
					// Find matching end if
					iIdxEndIf = sb.indexOf(strEndIfTag, iIdxIf);
					if (-1 == iIdxEndIf)
						throw new Exception("Unmatched IF statement at index "
								+ iIdxIf + " in " + sb.toString());

					// Evaluate
					bEvaluation = true;
					if (IF_VALUE_SYNTAX_STRING.equals(arIfs[i][IF_VALUE_SYNTAX_IDX])) {
						// Evaluate if value exists
						bEvaluation = (null != arIfs[i][IF_VALUE_IDX]);

					} // end if if value is a value test

					else if (IF_VALUE_SYNTAX_BOOLEAN
							.equals(arIfs[i][IF_VALUE_SYNTAX_IDX])) {
						// Evaluate if IF value is a boolean value and it is
						// false
						if (null == arIfs[i][IF_VALUE_IDX])
							bEvaluation = false;

						else if (!TRUE_TRUE.equalsIgnoreCase(arIfs[i][IF_VALUE_IDX]))
							bEvaluation = false;

					} // end else IF value is a boolean test

					else
						throw new Exception("Unrecognized IF value syntax: "
								+ arIfs[i][IF_VALUE_SYNTAX_IDX]);

					// Remove area between if and endif if false
					if (!bEvaluation) {
						// A false IF removes everything from the IF tag through the end of its
						// ENDIF tag.
						sb.replace(iIdxIf, iIdxEndIf + strEndIfTag.length(), "");

					} // end if if value not true

					else {
						// Remove endif tag and if tag
						sb.replace(iIdxEndIf, iIdxEndIf + strEndIfTag.length(), "");
						sb.replace(iIdxIf, iIdxIf + arIfs[i][IF_TAG_IDX].length(), "");

					} // end if if value true

					// Check for more ifs
					iIdxIf = sb.indexOf(arIfs[i][IF_TAG_IDX]);

				} // end while more if statements of this type

			} // end for each if statement

		} // end if ifs passed in

		// Check for personalizations if any
		if (null != arValues) {
			// Check each tag
			for (int i = 0; i < arValues.length; i++) {
				// For each tag in the template
				iIdxTag = sb.indexOf(arValues[i][VALUE_TAG_IDX]);

				while (-1 != iIdxTag) {
					// Replace tag with value
					sb.replace(iIdxTag, iIdxTag + arValues[i][VALUE_TAG_IDX].length(),
							arValues[i][VALUE_VALUE_IDX]);

					// Search on after the value, which may hold the tag itself
					iIdxTag = sb.indexOf(arValues[i][VALUE_TAG_IDX], iIdxTag
							+ arValues[i][VALUE_VALUE_IDX].length());

				} // end while template contains at least one tag of this type

			} // end for each tag to replace

		} // end tags were passed in

		return (sb.toString());

	} // end merge

	// ************************************************************************
	// Name: partition
	// Description: Partitions the passed string into multiple strings, words
	// are not
	// broken across lines. If words cannot fit on a line, the word
	// itself is broken, and a seperate continuation string is inserted
	// to signify such.
	// Inputs: strSource - The original source string
	// iMinChars - The minimum characters for each line
	// iMaxChars - The maximum characters for each line
	// strReplace - The word delimiters, also used to join words
	// strReplacement - The string appended at the end of each line
	// strContinue - The continuation string, if needed
	// Returns: str - The re-flowed string
	// Notes: - Call other partition method for defaults
	// - Size of strContinue must be <= iMinChars - 1
	// ************************************************************************
	public static String partition(String strSource, int iMinChars,
			int iMaxChars, String strReplace, String strReplacement,
			String strContinue) {
		return (partition(strSource, iMinChars, iMaxChars, strReplace,
				strReplacement, strContinue, ""));

	} // end partition

	// ************************************************************************
	// Name: partition
	// Description: Partitions the passed string into multiple strings, words
	// are not
	// broken across lines. If words cannot fit on a line, the word
	// itself is broken, and a seperate continuation string is inserted
	// to signify such.
	// Inputs: strSource - The original source string
	// iMinChars - The minimum characters for each line
	// iMaxChars - The maximum characters for each line
	// strReplace - The word delimiters, also used to join words
	// strReplacement - The string appended at the end of each line
	// strContinue - The continuation string, if needed
	// strDefault - The string to return if invalid parameters
	// Returns: str - The re-flowed string
	// Notes: - Size of strContinue must be <= iMinChars - 1
	// ************************************************************************
	public static String partition(String strSource, int iMinChars,
			int iMaxChars, String strReplace, String strReplacement,
			String strContinue, String strDefault) {
		// Do any mandatory parameter checks
		if (null == strSource || null == strReplace
				|| null == strReplacement || null == strContinue
				|| 0 >= iMinChars || 0 >= iMaxChars
				|| iMinChars > iMaxChars
				|| strContinue.length() > (iMinChars - 1)) {

			return (strDefault);

		} // end if insufficient parameters

		StringBuffer sb = new StringBuffer(strSource.length() + 50);
		String strCurrentPart;
		String strCurrentWord;
		int iThisPartLength;
		int iProposedCharCount;
		int iReplaceLength = strReplace.length();
		int iContinueLength = strContinue.length();

		// Tokenize and add to arraylist
		StringTokenizer st = new StringTokenizer(strSource, strReplace, false);
		ArrayList<String> alWords = new ArrayList<String>();

		while (st.hasMoreTokens())
			alWords.add(st.nextToken());

		// Add to stack (for re-processing splits)
		Stack<String> stack = new Stack<String>();
		// Words are pushed last-first, so popping yields them in source order. The tail of a split
		// word can then be pushed back and processed next.
		for (int i = alWords.size() - 1; i >= 0; i--)
			stack.push(alWords.get(i));

		// Process each word
		strCurrentPart = "";
		while (!stack.empty()) {
			strCurrentWord = stack.pop();

			// Make sure current part + current word won't go over max
			iProposedCharCount = strCurrentPart.length()
					+ strCurrentWord.length();
			if (0 != strCurrentPart.length())
				iProposedCharCount += iReplaceLength;

			// Add as much of word as possible
			if (iProposedCharCount <= iMaxChars) {
				if (0 != strCurrentPart.length())
					strCurrentPart += strReplace;

				strCurrentPart += strCurrentWord;

				continue;

			} // end if can fit in this line

			// Check if done with this line - check
			// if is over minimum
			if (strCurrentPart.length() >= iMinChars) {
				strCurrentPart += strReplacement;
				sb.append(strCurrentPart);
				strCurrentPart = "";
				// The word that did not fit is pushed back unchanged so it starts the next line.
				stack.push(strCurrentWord);

				continue;

			} // end if current line is over minimum

			// Check if need to break up word - check
			// if under minimum and needs breakup
			if (strCurrentPart.length() < iMinChars) {
				// Subtract out continuation string, and replacement string
				iThisPartLength = iMaxChars - strCurrentPart.length()
						- iContinueLength;

				if (0 != strCurrentPart.length())
					iThisPartLength -= iReplaceLength;

				// if can't add at least one character - start new line
				if (iThisPartLength <= 0) {
					strCurrentPart += strReplacement;
					sb.append(strCurrentPart);
					strCurrentPart = "";
					stack.push(strCurrentWord);

					continue;

				} // end if can't add anything

				// Add to leave current line at minimum
				if (0 != strCurrentPart.length())
					strCurrentPart += strReplace;

				strCurrentPart += strCurrentWord.substring(0,
						iThisPartLength);
				strCurrentPart += strContinue;
				strCurrentPart += strReplacement;

				sb.append(strCurrentPart);
				strCurrentPart = "";
				// Only the unplaced remainder of the word goes back on the stack, so a very long
				// word is split across as many lines as it needs.
				stack.push(strCurrentWord.substring(iThisPartLength));

				continue;

			} // end if need to break word up

		} // end while words remain

		// Get any part that hasn't yet been added
		if (0 != strCurrentPart.length())
			sb.append(strCurrentPart);

		return (sb.toString());

	} // end partition

	// ************************************************************************
	// Name: removeBoundedArea
	// Description: Removes text bounded by the two search strings. The first
	// instance encountered is removed.
	// Inputs: strSource - The original source string
	// strStartBound - The start bounding string
	// strEndBound - The end bounding string
	// bRemoveBoundingStrings - If true, bounding strings are also removed
	// Returns: str - String after bounded area removed
	// Notes: - If a matching end string cannot be found after beginning
	// string, nothing is removed.
	// ************************************************************************
	public static String removeBoundedArea(String strSource,
			String strStartBound, String strEndBound,
			boolean bRemoveBoundingStrings) {
		String strPrefix;
		String strPostFix;
		int iStartIndex;
		int iEndIndex;

		iStartIndex = strSource.indexOf(strStartBound);
		if (-1 != iStartIndex) {
			// The end bound is searched for only after the whole start bound, so the two strings
			// cannot overlap.
			iEndIndex = strSource.indexOf(strEndBound, iStartIndex
					+ strStartBound.length());

			if (-1 != iEndIndex) {
				// Remove bounding strings if specified
				if (!bRemoveBoundingStrings) {
					// Keeping the bounds means cutting from just after the start bound up to the
					// start of the end bound. For "a[x]b" with "[" and "]" the result is "a[]b".
					iStartIndex += strStartBound.length();

				} // end if bounding strings should not be removed

				else
					iEndIndex += strEndBound.length();

				// Remove
				strPrefix = strSource.substring(0, iStartIndex);
				strPostFix = strSource.substring(iEndIndex);
				strSource = strPrefix + strPostFix;

			} // end if end bound found

		} // end if start bound found

		return (strSource);

	} // end removeBoundedArea

	// ************************************************************************
	// Name: removeBoundedAreas
	// Description: Removes all instances of text bounded by the two search
	// strings.
	// Inputs: strSource - The original source string
	// strStartBound - The start bounding string
	// strEndBound - The end bounding string
	// Returns: str - String after bounded areas removed
	// ************************************************************************
	public static String removeBoundedAreas(String strSource,
			String strStartBound, String strEndBound) {
		String strPrefix;
		String strPostFix;
		int iStartIndex;
		int iEndIndex;

		iStartIndex = strSource.indexOf(strStartBound);
		while (-1 != iStartIndex) {
			iEndIndex = strSource.indexOf(strEndBound, iStartIndex
					+ strStartBound.length());

			if (-1 != iEndIndex) {
				// Remove
				iEndIndex += strEndBound.length();
				strPrefix = strSource.substring(0, iStartIndex);
				strPostFix = strSource.substring(iEndIndex);
				strSource = strPrefix + strPostFix;

			} // end if end bound found

			else
				break; // unterminated area - nothing more to remove

			// Search again
			iStartIndex = strSource.indexOf(strStartBound);

		} // end while start bound is found

		return (strSource);

	} // end removeBoundedAreas

	// ************************************************************************
	// Name: charCount
	// Description: Returns the number of instances the passed character occurs
	// in the string.
	// Inputs: strTarget - The target string
	// c - The character to count
	// Returns: ct - The number of instances
	// ************************************************************************
	public static int charCount(String strTarget, char c) {
		int iCount = 0;

		// Do any mandatory checks
		if (null == strTarget)
			return iCount;

		// Count instances
		for (int i = 0; i < strTarget.length(); i++) {
			char candidate = strTarget.charAt(i);
			if (candidate == c)
				iCount++;

		} // end for each character in string

		return iCount;

	} // end charCount

	// ************************************************************************
	// Name: findMostFrequent
	// Description: Finds the most frequently occurring delimiters, returns the
	// character
	// which occurs most frequently.
	// Inputs: strTarget - The target string
	// arCandidateCharacters - The candidate characters
	// Returns: c - The most frequently occurring character
	// Notes: - Null results in a character which is first in the array
	// ************************************************************************
	public static char findMostFrequent(String strTarget,
			char[] arCandidateCharacters) {
		int iHighestCountIdx;
		// A null target counts zero for every candidate, through charCount.
		int[] arFrequencyCount = new int[arCandidateCharacters.length];

		// Calculate the frequencies
		for (int c = 0; c < arCandidateCharacters.length; c++)
			arFrequencyCount[c] = charCount(strTarget,
					arCandidateCharacters[c]);

		// Find most frequent - note: highest has the lowest index if a tie
		iHighestCountIdx = 0;
		for (int c = 1; c < arFrequencyCount.length; c++) {
			// The comparison is strictly greater, so on a tie the earliest candidate wins. If no
			// candidate occurs, index 0 is returned.
			if (arFrequencyCount[c] > arFrequencyCount[iHighestCountIdx])
				iHighestCountIdx = c;

		} // end for each candidate

		return arCandidateCharacters[iHighestCountIdx];

	} // end findMostFrequent

	// ************************************************************************
	// Name: fromDelimitedToStringArray
	// Description: Returns the passed string tokenized into an array of strings
	// using a tokenizing pattern.
	// Inputs: str - The string representation to convert
	// strDelimiter - The delimiter
	// Returns: arstr - The strings
	// ************************************************************************
	public static String[] fromDelimitedToStringArray(String str,
			String strDelimiter) {
		ArrayList<String> al = fromDelimitedToArrayList(str,
				strDelimiter);

		return al.toArray(new String[0]);

	} // end fromDelimitedToStringArray

	// ************************************************************************
	// Name: fromDelimitedToArrayList
	// Description: Returns the passed string tokenized into an array of strings
	// using a tokenizing pattern.
	// Inputs: str - The string representation to convert
	// strDelimiter - The delimiter
	// Returns: alStr - The strings as an ArrayList
	// ************************************************************************
	public static ArrayList<String> fromDelimitedToArrayList(String str,
			String strDelimiter) {
		String strToken;
		ArrayList<String> al = new ArrayList<String>();

		// Tokenize and add any non-empty
		if (null != str) {
			StringTokenizer st = new StringTokenizer(str, strDelimiter,
					false);
			if (0 < st.countTokens()) {
				while (st.hasMoreTokens()) {
					strToken = st.nextToken();
					// The tokenizer never yields empty tokens, so this check only guards against
					// them.
					if (null != strToken && 0 != strToken.length())
						al.add(strToken);

				} // end while tokens remain

			} // end if at least one token

		} // end if str not null

		return al;

	} // end fromDelimitedToArrayList

	// ************************************************************************
	// Name: toHexString
	// Description: Returns the passed bytes represented as a hex string.
	// Inputs: arBytes - The bytes
	// Returns: str - The hexadecimal representation
	// ************************************************************************
	public static String toHexString(byte[] arBytes) {
		byte ch = 0x00;
		int i = 0;

		// Check null byte string
		if (arBytes == null || arBytes.length <= 0)
			return "";

		String[] chMap = new String[] { "0", "1", "2", "3", "4", "5", "6", "7",
				"8", "9", "A", "B", "C", "D", "E", "F" };

		StringBuffer out = new StringBuffer(arBytes.length * 2);

		// Process all bytes
		while (i < arBytes.length) {
			// Do most significant nibble

			ch = (byte) (arBytes[i] & 0xF0);
			// The byte is widened to a sign-extended int before the shift, so for bytes of 0x80
			// and above the shifted value carries set high bits. The mask on the next line keeps
			// only the low nibble, so the table index always stays in 0-15.
			ch = (byte) (ch >>> 4);
			ch = (byte) (ch & 0x0F);
			out.append(chMap[ch]);

			// Do least significant nibble
			ch = (byte) (arBytes[i] & 0x0F);
			out.append(chMap[ch]);

			// Seperate by whitespace
			i++;
			out.append(" ");

			// Carriage return every n bytes
			int n = 16;

			// Each byte is followed by a space, and a newline follows every 16th byte. The output
			// therefore never ends on a bare newline without a space in front of it; 16 bytes give
			// "XX " sixteen times and then "\n".
			if (0 == (i % n) && 0 != i)
				out.append("\n");

		} // end for each byte in the target

		return out.toString();

	} // end toHexString

} // end class StringUtil
