package com.melnevo.ide.commons.findings.tasks.fetcher;

/** How a findings fetch uses the findings cache. */
public enum ECacheBehaviour {
	/** A normal fetch: cached findings are used, fetched ones are stored. */
	READ_AND_WRITE(true),
	/** A forced fetch: the cache is not read, fetched findings are stored. */
	WRITE_ONLY(false);

	private final boolean read;

	ECacheBehaviour(boolean read) {
		this.read = read;
	}

	public boolean shouldRead() {
		return read;
	}

	public boolean shouldWrite() {
		return true;
	}
}
