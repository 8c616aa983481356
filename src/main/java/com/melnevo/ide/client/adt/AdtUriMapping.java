package com.melnevo.ide.client.adt;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Maps ADT URI paths to the short Melnevo names of ABAP objects, e.g. {@code /sap/bc/adt/oo/classes/zcl_demo/source/main}
 * to {@code zcl_demo.clas.abap}.
 */
public final class AdtUriMapping {

	/** The object kind (group 1) and object name (group 2) of an ADT source path. */
	private static final Pattern ADT_OBJECT_PATH = Pattern
			.compile("/sap/bc/adt/(oo/classes|oo/interfaces|programs/programs)/([^/]+)(/.*)?");

	/** File suffix of each object kind. */
	private static final Map<String, String> SUFFIXES = Map.of("oo/classes", ".clas.abap", "oo/interfaces",
			".intf.abap", "programs/programs", ".prog.abap");

	private AdtUriMapping() {
	}

	/** The Melnevo name of the object at the ADT path; empty for paths of other object kinds. */
	public static Optional<String> getMelnevoName(String adtUriPath, IProject project) {
		Matcher matcher = ADT_OBJECT_PATH.matcher(adtUriPath);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(matcher.group(2) + SUFFIXES.get(matcher.group(1)));
	}
}
