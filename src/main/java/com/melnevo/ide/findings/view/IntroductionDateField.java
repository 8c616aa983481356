/*
 * Adds a marker column showing when each finding was introduced, taken from a marker attribute
 * that holds epoch milliseconds as a string, with "0" when absent. Sorting and display both parse
 * that string into an Instant, and cells show it formatted in the system time zone.
 */
package com.melnevo.ide.findings.view;

import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Locale;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class IntroductionDateField extends MarkerField {

	/**
	 * Compares parsed instants, not strings. As strings "999" would sort after "1000", but as
	 * instants it comes first.
	 */
	private static final Comparator<MarkerItem> FINDING_MARKER_INTRODUCTION_TIMESTAMP_COMPARATOR = Comparator
			.comparing(IntroductionDateField::getIntroductionTimestampFromMarker);
	/**
	 * A missing attribute becomes epoch millisecond zero.
	 */
	private static final String DEFAULT_VALUE = "0";

	/**
	 * The month name uses the default locale, and the time is shown in the system time zone.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm",
			Locale.getDefault()).withZone(ZoneId.systemDefault());

	@Override
	public String getValue(MarkerItem item) {
		// Returns the raw millisecond string; only compare and update parse it.
		return item.getMarker().getAttribute(FindingsMarkerUtils.INTRODUCTION_TIMESTAMP_ATTRIBUTE, DEFAULT_VALUE);
	}

	@Override
	public int compare(MarkerItem item1, MarkerItem item2) {
		return FINDING_MARKER_INTRODUCTION_TIMESTAMP_COMPARATOR.compare(item1, item2);
	}

	@Override
	public void update(ViewerCell cell) {
		Object itemObject = cell.getElement();
		// Cells whose element is not a MarkerItem keep their existing text.
		if (itemObject instanceof MarkerItem) {
			MarkerItem item = (MarkerItem) itemObject;
			Instant timestamp = getIntroductionTimestampFromMarker(item);
			String formattedTimestamp = DATE_FORMAT.format(timestamp);
			cell.setText(formattedTimestamp);
		}
	}

	private static Instant getIntroductionTimestampFromMarker(MarkerItem item) {
		String introductionTimestamp = item.getAttributeValue(FindingsMarkerUtils.INTRODUCTION_TIMESTAMP_ATTRIBUTE,
				DEFAULT_VALUE);
		// A value that is not a decimal long makes parseLong throw NumberFormatException.
		long timestamp = Long.parseLong(introductionTimestamp);
		return Instant.ofEpochMilli(timestamp);
	}
}
