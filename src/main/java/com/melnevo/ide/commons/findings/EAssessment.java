package com.melnevo.ide.commons.findings;

/** The assessment (colour) of a finding. */
public enum EAssessment {
	RED,
	YELLOW
}
