package com.melnevo.ide.config.path;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** A fully-qualified path that may be used to uniquely identify a file in a version control system. */
public final class CodePath {

    /**
     * Never handed out directly. segments() streams it, and the copying methods build new arrays,
     * so instances stay unmodified.
     */
    private final String[] unescapedSegments;

    /** Creates a codePath from the given, unescaped segments. */
    CodePath(String[] unescapedSegments) {
        // Does not copy or check the array, so callers in this package must pass a fresh array
        // they no longer change.
        this.unescapedSegments = unescapedSegments;
    }

    /**
     * Constructs a codePath from the given unescaped segments.
     *
     * @param unescapedSegments
     *            segments to construct the codePath from.
     */
    public static CodePath of(String... unescapedSegments) {
        // Validates and then copies, so later changes to the caller's array do not affect this
        // path.
        CodePathSegments.check(unescapedSegments);
        return new CodePath(Arrays.copyOf(unescapedSegments, unescapedSegments.length));
    }

    /**
     * Parses the given potentially escaped absolute or rootless string representation into an absolute code path.
     *
     * @param codePath
     *            string representation of the codePath to parse.
     * @throws ParseException
     *             if the path cannot be parsed.
     */
    @JsonCreator
    public static CodePath parse(String codePath) throws ParseException {
        // The leading slash is optional, so "a/b" and "/a/b" parse to the same path.
        int startOffset = codePath.startsWith("/") ? 1 : 0;
        return new CodePath(CodePathSegments.parseSegments(codePath, startOffset));
    }

    /** Returns the unescaped segments of this codePath. */
    public Stream<String> segments() {
        return Arrays.stream(unescapedSegments);
    }

    /** Returns whether {@code potentialPrefix} is a (proper or improper) prefix of this codePath. */
    public boolean hasPrefix(CodePath potentialPrefix) {
        // A longer candidate can never match, and this also keeps the loop below inside this
        // array's bounds.
        if (potentialPrefix.unescapedSegments.length > this.unescapedSegments.length) {
            return false;
        }
        // Compares whole segments, so "/a/bc" does not have the prefix "/a/b", although its string
        // does.
        for (int index = 0; index < potentialPrefix.unescapedSegments.length; index++) {
            if (!potentialPrefix.unescapedSegments[index].equals(this.unescapedSegments[index])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes {@code prefix} from this codePath and returns the remaining fragment.
     *
     * @throws IllegalArgumentException
     *             if {@code prefix} is not a (proper or improper) prefix of this codePath.
     */
    public CodePathFragment removePrefix(CodePath prefix) {
        Preconditions.checkArgument(hasPrefix(prefix), "Not a prefix of '%s': %s", this, prefix);
        // For example, "/a/b/c" without "/a" leaves the fragment with segments "b" and "c". An
        // improper prefix leaves an empty fragment.
        return new CodePathFragment(
                Arrays.copyOfRange(this.unescapedSegments, prefix.unescapedSegments.length, unescapedSegments.length));
    }

    /**
     * Appends {@code suffix} to this codePath.
     *
     * @param suffix
     *            the suffix to append.
     */
    public CodePath addSuffix(CodePathFragment suffix) {
        // For example, "/a" plus the fragment "b/c" gives "/a/b/c".
        return new CodePath(Stream.concat(segments(), suffix.segments()).toArray(String[]::new));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // The class is final, so this matches an instanceof check.
        if (getClass() != other.getClass()) {
            return false;
        }
        CodePath that = (CodePath) other;
        return Arrays.equals(unescapedSegments, that.unescapedSegments);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(unescapedSegments);
    }

    @Override
    @JsonValue
    public String toString() {
        // Also the JSON form, which parse reads back. Segments are escaped and joined behind a
        // leading slash, and a path without segments yields "/".
        return segments().map(CodePathSegments::escape).collect(Collectors.joining("/", "/", ""));
    }

    /** Returns the rootless, but properly escaped string representation of this codePath. */
    public String toRootlessString() {
        // Same as toString without the leading slash, for example "a/b" instead of "/a/b".
        return segments().map(CodePathSegments::escape).collect(Collectors.joining("/"));
    }

}
