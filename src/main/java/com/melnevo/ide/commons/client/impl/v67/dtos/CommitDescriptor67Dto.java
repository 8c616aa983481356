package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

/** A commit on the wire: a branch and a timestamp in epoch milliseconds. */
public class CommitDescriptor67Dto {

	public String branchName;

	public long timestamp;

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
