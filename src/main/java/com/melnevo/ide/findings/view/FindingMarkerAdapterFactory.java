package com.melnevo.ide.findings.view;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.views.markers.MarkerItem;

/** Adapts the findings view's marker items and finding markers to the {@link IdeFinding} behind them. */
public class FindingMarkerAdapterFactory implements IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (adapterType != IdeFinding.class) {
			return null;
		}
		IMarker marker = null;
		if (adaptableObject instanceof MarkerItem item) {
			marker = item.getMarker();
		} else if (adaptableObject instanceof IMarker adaptableMarker) {
			marker = adaptableMarker;
		}
		// Group items of the view carry no marker.
		if (marker == null) {
			return null;
		}
		return adapterType.cast(FindingsMarkerUtils.getFinding(marker).orElse(null));
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IdeFinding.class };
	}
}
