package com.melnevo.ide.commons.mappings;

/**
 * The type of a resource on a Melnevo server.
 */
public enum EResourceType {

	FILE,

	FOLDER,

	/** The server knows no resource at that path. */
	UNKNOWN
}
