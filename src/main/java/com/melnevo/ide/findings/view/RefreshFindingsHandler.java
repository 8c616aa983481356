package com.melnevo.ide.findings.view;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/** Handler of the findings view's refresh button: fetches the shown resource's findings again, bypassing the cache. */
public class RefreshFindingsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		FindingsMarkerView.changeView(FindingsMarkerView::forceRefresh);
		return null;
	}
}
