/*
 * Public-field class that carries one tracked finding as the server sends it, and prints all of
 * its fields reflectively in toString.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A finding on the wire. */
public class TrackedFinding67Dto {

	public String id;

	/** The colour, "RED" or "YELLOW". */
	public @Nullable String assessment;

	public String message;

	public String groupName;

	public String categoryName;

	public String typeId;

	public CommitDescriptor67Dto birth;

	/**
	 * Holds a TextRegionLocation67Dto when the wire type is "TextRegion", and otherwise the base
	 * class without lines.
	 */
	public ElementLocation67Dto location;

	/**
	 * Starts as an empty list, so a newly constructed finding has no secondary locations instead
	 * of null.
	 */
	public List<ElementLocation67Dto> secondaryLocations = new ArrayList<>();

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
