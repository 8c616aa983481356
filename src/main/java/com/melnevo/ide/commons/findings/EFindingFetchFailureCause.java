package com.melnevo.ide.commons.findings;

/** Why fetching the findings of a resource failed. */
public enum EFindingFetchFailureCause {
	/** The resource could not be mapped to Melnevo. */
	MAPPING,
	/** The server could not be reached or did not know the project. */
	NETWORK,
	/** The fetch was canceled. */
	CANCELED,
	/** The server answered with an error. */
	API
}
