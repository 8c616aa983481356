package com.melnevo.ide.eclipse.util.viewers;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;

/** Helpers for adapting objects. */
public final class AdaptableUtils {

	private AdaptableUtils() {
	}

	/**
	 * Adapts the object to {@code type}. With {@code viaResourceProject} set and no direct adapter,
	 * the object is adapted to an {@link IResource} and that resource's project is adapted instead;
	 * so for {@code IProject.class} any resource (e.g. a file) gives its project. A null object gives
	 * empty.
	 */
	public static <T> Optional<T> getMatchingAdapter(@Nullable Object adaptable, Class<T> type,
			boolean viaResourceProject) {
		if (adaptable == null) {
			return Optional.empty();
		}
		T adapter = Adapters.adapt(adaptable, type, true);
		if (adapter == null && viaResourceProject) {
			return Optional.ofNullable(Adapters.adapt(adaptable, IResource.class, true))
					.map(IResource::getProject).map(project -> Adapters.adapt(project, type, true));
		}
		return Optional.ofNullable(adapter);
	}
}
