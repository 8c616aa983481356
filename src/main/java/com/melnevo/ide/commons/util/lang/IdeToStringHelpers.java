package com.melnevo.ide.commons.util.lang;

import com.google.common.base.MoreObjects;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Helpers for building toString() representations. */
public final class IdeToStringHelpers {

	private static final String REDACTED = "<redacted>";

	private IdeToStringHelpers() {
		// static only
	}

	/**
	 * Returns a ToStringHelper filled with every non-static field of the object's class and its
	 * superclasses.
	 */
	public static MoreObjects.ToStringHelper toReflectiveStringHelper(Object obj) {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(obj);
		for (Class<?> type = obj.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !field.trySetAccessible()) {
					continue;
				}
				try {
					helper.add(field.getName(), field.get(obj));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return helper;
	}

	/** Hides a secret in string output: null stays null, anything else becomes "&lt;redacted&gt;". */
	public static @Nullable String redacted(@Nullable String secret) {
		if (secret == null) {
			return null;
		}
		return REDACTED;
	}
}
