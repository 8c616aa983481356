package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.model.ResourceReference;

/** Keeps the fetch state of each resource and tells the listeners about successes and failures. */
public interface IFindingFetchStateService {

	void setFindingsFetchPending(ResourceReference resource);

	void setFindingsFetchFailed(ResourceReference resource, FindingsFetchFailure failure);

	void setFindingsFetchSuccessful(ResourceReference resource, FindingsFetchSuccess success);

	/** Whether the resource was set pending and has no result since. */
	boolean isPending(ResourceReference resource);

	void addListener(IFindingsListener listener);

	void removeListener(IFindingsListener listener);
}
