package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.model.ResourceReference;

/** Is told when the findings fetch of a resource succeeded or failed. */
public interface IFindingsListener {

	void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult);

	void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult);
}
