package com.novell.nam.common.util;

/**
 * This module provides common HTML functionality.
 */
public class HTMLUtil {

	// ************************************************************************
	// Name: getTableClassCorp
	// Description: Returns an HTML table of class "corp".
	// Inputs: arHeaders - The header rows, each cell written as a th
	// arRows - The body rows, each cell written as a td
	// Returns: str - The table
	// Notes: - Cells are written as given, as they may already hold markup
	// ************************************************************************
	public static String getTableClassCorp(String[][] arHeaders,
			String[][] arRows) {
		// 1024 is a starting capacity only.
		StringBuffer sb = new StringBuffer(1024);

		sb.append("<table class=\"corp\">\n");
		// The header rows are written before the body rows whatever their content.
		appendRows(sb, arHeaders, "th");
		appendRows(sb, arRows, "td");
		sb.append("</table>\n");

		return sb.toString();

	} // end getTableClassCorp

	private static void appendRows(StringBuffer sb, String[][] arRows,
			String strCellTag) {
		// Do any mandatory checks
		if (null == arRows)
			return;

		// Null rows write nothing, but a null row inside the array throws.
		for (int r = 0; r < arRows.length; r++) {
			sb.append("<tr>");
			for (int c = 0; c < arRows[r].length; c++) {
				sb.append("<").append(strCellTag).append(">");
				sb.append(arRows[r][c]);
				sb.append("</").append(strCellTag).append(">");

			} // end for each cell

			sb.append("</tr>\n");

		} // end for each row

	} // end appendRows

} // end class HTMLUtil
