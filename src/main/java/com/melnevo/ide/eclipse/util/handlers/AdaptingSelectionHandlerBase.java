package com.melnevo.ide.eclipse.util.handlers;

import com.melnevo.ide.eclipse.util.viewers.SelectionUtils;

import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that adapts the current single-element selection to {@code T} and runs the
 * {@link Execute} method of an e4-style handler class with it. The handler gets the adapted object
 * under {@link IServiceConstants#ACTIVE_SELECTION} ("org.eclipse.ui.selection"), the active
 * {@link IWorkbenchPage} and the active {@link Shell}. It is enabled only when the selection adapts.
 */
public abstract class AdaptingSelectionHandlerBase<T> extends AbstractHandler {

	private final Class<?> handlerClass;

	private final Class<T> adaptedType;

	protected AdaptingSelectionHandlerBase(Class<?> handlerClass, Class<T> adaptedType) {
		this.handlerClass = handlerClass;
		this.adaptedType = adaptedType;
	}

	@Override
	public Object execute(ExecutionEvent event) {
		T adapted = adapt(HandlerUtil.getCurrentSelection(event)).orElse(null);
		if (adapted == null) {
			return null;
		}
		IEclipseContext context = EclipseContextFactory.create();
		context.setParent(PlatformUI.getWorkbench().getService(IEclipseContext.class));
		try {
			context.set(IServiceConstants.ACTIVE_SELECTION, adapted);
			context.set(IWorkbenchPage.class, HandlerUtil.getActiveWorkbenchWindow(event).getActivePage());
			context.set(Shell.class, HandlerUtil.getActiveShell(event));
			ContextInjectionFactory.invoke(ContextInjectionFactory.make(handlerClass, context), Execute.class,
					context);
		} finally {
			context.dispose();
		}
		return null;
	}

	@Override
	public void setEnabled(Object evaluationContext) {
		Object selection = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_CURRENT_SELECTION_NAME);
		setBaseEnabled(selection instanceof ISelection && adapt((ISelection) selection).isPresent());
	}

	private Optional<T> adapt(ISelection selection) {
		return SelectionUtils.getSingleElement(selection).map(element -> Adapters.adapt(element, adaptedType, true));
	}
}
