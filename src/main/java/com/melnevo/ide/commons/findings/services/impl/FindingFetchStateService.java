/*
 * Tracks which resources have a findings fetch in flight and passes each fetch result on to the
 * registered listeners. Marking a fetch pending adds the resource to a concurrent set. Reporting a
 * failure or success first removes the resource, then calls every listener in registration order
 * on the reporting thread, so a listener that asks isPending gets false. Listeners may be added or
 * removed during a notification, because the copy-on-write list iterates over a snapshot.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A thread-safe {@link IFindingFetchStateService}; listeners are called on the reporting thread. */
public class FindingFetchStateService implements IFindingFetchStateService {

	private static final Logger LOGGER = LogManager.getLogger(FindingFetchStateService.class);

	/**
	 * A set holds each resource at most once, so two pending calls for one resource are cleared by
	 * a single result.
	 */
	private final Set<ResourceReference> pendingResources = ConcurrentHashMap.newKeySet();
	/**
	 * Duplicates are allowed: a listener added twice is called twice per result, and one
	 * removeListener call removes only its first occurrence.
	 */
	private final List<IFindingsListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void setFindingsFetchPending(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		pendingResources.add(Objects.requireNonNull(resource));
		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchFailed(ResourceReference resource, FindingsFetchFailure failure) {
		LOGGER.traceEntry(null, resource, failure);
		// Removing a resource that was never marked pending does nothing, and the listeners are
		// still notified.
		pendingResources.remove(resource);
		// Each listener runs synchronously here, and an exception thrown by one propagates out of
		// this method before the remaining listeners are called.
		listeners.forEach(listener -> listener.onFindingsFetchFailed(resource, failure));
		LOGGER.traceExit();
	}

	@Override
	public void setFindingsFetchSuccessful(ResourceReference resource, FindingsFetchSuccess success) {
		LOGGER.traceEntry(null, resource, success);
		pendingResources.remove(resource);
		listeners.forEach(listener -> listener.onFindingsFetchSucceeded(resource, success));
		LOGGER.traceExit();
	}

	@Override
	public boolean isPending(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		// True only between a pending call and the next failure or success report for an equal
		// resource.
		return LOGGER.traceExit(pendingResources.contains(resource));
	}

	@Override
	public void addListener(IFindingsListener listener) {
		LOGGER.traceEntry(null, listener);
		listeners.add(Objects.requireNonNull(listener));
		LOGGER.traceExit();
	}

	@Override
	public void removeListener(IFindingsListener listener) {
		LOGGER.traceEntry(null, listener);
		listeners.remove(listener);
		LOGGER.traceExit();
	}
}
