package com.melnevo.ide.commons.plugin.services;

/** How visible a running task is to the user. */
public enum ETaskVisibility {
	/** A job the user sees. */
	OBVIOUS,
	/** Background work. */
	BACKGROUND
}
