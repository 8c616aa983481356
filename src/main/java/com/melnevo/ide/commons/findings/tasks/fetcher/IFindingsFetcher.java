package com.melnevo.ide.commons.findings.tasks.fetcher;

/** Fetches the findings of a set of resources and records the outcome in the finding fetch state service. */
public interface IFindingsFetcher {

	/** Fetches the findings; throws an IllegalArgumentException if there are no resources. */
	void fetchFindings();
}
