package com.melnevo.ide.commons.client;

import java.util.Comparator;
import java.util.Objects;

/** A Melnevo version: major, minor and patch. */
public final class MelnevoVersion implements Comparable<MelnevoVersion> {

	private static final Comparator<MelnevoVersion> ORDER = Comparator.comparingInt(MelnevoVersion::getMajor)
			.thenComparingInt(MelnevoVersion::getMinor).thenComparingInt(MelnevoVersion::getPatch);

	private final int major;
	private final int minor;
	private final int patch;

	public MelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Parses "major.minor[.patch]"; a missing patch is 0 and parts after the patch (e.g. a qualifier)
	 * are ignored.
	 *
	 * @throws NumberFormatException
	 *             if a part is not a number.
	 */
	public static MelnevoVersion parse(String version) {
		String[] parts = version.trim().split("\\.", 4);
		int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
		return new MelnevoVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), patch);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	@Override
	public int compareTo(MelnevoVersion other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MelnevoVersion that && compareTo(that) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch);
	}

	/** Returns "major.minor.patch", the form shown to users. */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
