/*
 * Shows the findings markers for whatever resource is selected in the workbench, swapping via a
 * stack layout between the marker table (with an info label above it) and a message panel with an
 * optional button. Workbench selection changes update the current resource and project. When
 * either changes, refresh either shows a message or queues a fetch task on the task executor.
 * Fetch-state callbacks for relevant resources then clear any error message. The static helpers
 * queue their changes for the display thread and apply them only when the view lookup finds an
 * open instance. init registers both listeners and dispose removes them, and createPartControl
 * must have built the widgets before any message is shown.
 */
package com.melnevo.ide.findings.view;

import com.melnevo.ide.EclipseUtils;
import com.melnevo.ide.client.AdtProjectSettings;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.findings.tasks.MelnevoSapSyncTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.ui.WorkbenchUtils;
import com.melnevo.ide.eclipse.util.viewers.AdaptableUtils;
import com.melnevo.ide.eclipse.util.viewers.SelectionUtils;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.ide.commons.ui.adt.AdtUtils;
import org.conqat.ide.commons.ui.editor.EditorUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.markers.MarkerItem;
import org.eclipse.ui.views.markers.MarkerSupportView;

/**
 * Shows findings as SWT markers inside the Eclipse IDE within an Eclipse view. This bases on the
 * {@link MarkerSupportView} from Eclipse, providing SWT markers for showing problems within the metrics/findings.
 */
public class FindingsMarkerView extends MarkerSupportView implements ISelectionListener, IFindingsListener {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Its topControl is either markerComposite or errorComposite; it stays null until
	 * createPartControl runs, which hideMessage checks for.
	 */
	private StackLayout stackLayout;

	private Composite parentComposite;

	private Composite markerComposite;

	private Composite errorComposite;

	/**
	 * Replaced by a new list on each tree selection rather than edited in place.
	 */
	private List<IMarker> selectedMarkers = new ArrayList<>();

	/**
	 * While true, updateDisplayedMessage leaves the error panel showing; only hideErrorMessage
	 * clears it.
	 */
	private boolean isErrorMessageDisplayed;

	private Label messageLabel;

	private Button errorButton;
	/**
	 * Kept so the previous button listener can be removed before a new one is added, so a click
	 * runs only the latest action.
	 */
	private SelectionListener errorButtonListener;

	private Label infoLabel;

	/**
	 * Set by selectionChanged and refreshView together with currentResourceReference, which is its
	 * reference form or null.
	 */
	private IResource currentResource = null;

	private ResourceReference currentResourceReference = null;

	private IProject currentProject = null;

	/**
	 * This and serviceRegistry stay null until init runs.
	 */
	private ITaskExecutor taskExecutor = null;

	private IServiceRegistry serviceRegistry = null;

	public FindingsMarkerView() {
		super("com.melnevo.ide.findingsMarkerContentGenerator");
	}

	@Override
	public void init(IViewSite viewSite, IMemento memento) throws PartInitException {
		// Registers as a workbench selection listener and as a fetch-state listener; dispose
		// removes both.
		super.init(viewSite, memento);
		viewSite.getWorkbenchWindow().getSelectionService().addSelectionListener(this);
		this.serviceRegistry = EclipseServiceRegistry.getInstance();
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		serviceRegistry.getService(IFindingFetchStateService.class).addListener(this);
	}

	@Override
	public void selectionChanged(IWorkbenchPart sourcePart, ISelection sel) {
		// Markers are captured before the self-check so that selections inside this view still
		// update selectedMarkers.
		handleSelectedMarkers(sel);
		// A selection made in this view never changes the shown resource.
		if (sourcePart == this) {
			return;
		}

		IResource resource;
		IProject project;

		if (isEditorSelected()) {
			// The active part was just checked to be an editor, so the lookup is expected to
			// succeed.
			IEditorPart selectedEditorPart = (IEditorPart) WorkbenchUtils.getActiveWorkbenchPart()
					.orElseThrow(IllegalStateException::new);
			resource = EditorUtils.getEditorFile(selectedEditorPart);
			project = AdaptableUtils.getMatchingAdapter(resource, IProject.class, true).orElse(null);
		} else {
			// Only a single selected element that is IAdaptable is used; anything else yields a
			// null resource and project.
			IAdaptable strongAdaptable = SelectionUtils.getSingleElement(sel).filter(IAdaptable.class::isInstance)
					.map(IAdaptable.class::cast).orElse(null);
			resource = AdaptableUtils.getMatchingAdapter(strongAdaptable, IResource.class, false).orElse(null);
			project = AdaptableUtils.getMatchingAdapter(strongAdaptable, IProject.class, true).orElse(null);
		}

		boolean shouldRefresh = false;
		// A null resource keeps the previous one, so selecting something with no resource leaves
		// the view as it was.
		if (resource != null && !resource.equals(currentResource)) {
			currentResource = resource;
			currentResourceReference = ResourceReferences.fromIResource(resource).orElse(null);
			shouldRefresh = true;
		}

		if (project != null && !project.equals(currentProject)) {
			currentProject = project;
			shouldRefresh = true;
		}

		// Refreshing only on a real change avoids queueing a new fetch each time the same resource
		// is selected again.
		if (shouldRefresh) {
			refresh();
		}
	}

	private static boolean isEditorSelected() {
		IWorkbenchPart activePart = WorkbenchUtils.getActiveWorkbenchPart().orElse(null);
		return activePart instanceof IEditorPart;
	}

	/** Refresh the view items */
	public void refresh() {
		refresh(false);
	}

	/** Enforce a refresh without respecting the cache */
	public void forceRefresh() {
		refresh(true);
	}

	/**
	 * Checks run in order: closed project, then no resource, then the ADT path, and otherwise a
	 * plain fetch for the resource.
	 */
	private void refresh(boolean forceFetch) {
		if (isProjectClosed(currentProject)) {
			handleClosedProject();
		} else if (currentResource == null) {
			handleNonResource();
		} else if (AdtUtils.isAdtProject(currentProject)) {
			refreshAdt(forceFetch);
		} else {
			handleResource(currentResource, forceFetch);
		}
	}

	/**
	 * A disabled project clears its markers and offers a properties button. If the project itself
	 * is selected, no findings are shown. A project that is not logged on gets a message, and
	 * otherwise a fetch is queued.
	 */
	private void refreshAdt(boolean forceFetch) {
		if (isProjectDisabled(currentProject)) {
			handleDisabledProject(currentProject);
		} else if (currentResource == currentProject) {
			handleNonResource();
		} else if (!AdtUtils.isAdtProjectConnected(currentProject)) {
			handleNonConnectedAbapProject();
		} else {
			handleResource(currentResource, forceFetch);
		}
	}

	/**
	 * A null project counts as open.
	 */
	private static boolean isProjectClosed(IProject currentProject) {
		if (currentProject != null && !currentProject.isAccessible()) {
			return true;
		}
		return false;
	}

	/**
	 * A null project counts as enabled.
	 */
	private static boolean isProjectDisabled(IProject currentProject) {
		if (currentProject != null && !AdtProjectSettings.load(currentProject).isMelnevoEnabled()) {
			return true;
		}
		return false;
	}

	private static void handleClosedProject() {
		setErrorMessage("Project is closed. Open it to see findings.");
	}

	private static void handleDisabledProject(IProject currentProject) {
		// Markers are removed before the message is shown, so no stale findings remain for the
		// disabled project.
		FindingsMarkerUtils.removeAllMarkers(currentProject);
		displayErrorWithPropertyPageButton("Melnevo is disabled for this project.", currentProject);
	}

	private static void handleNonResource() {
		setErrorMessage("There are no findings for this resource.");
	}

	private static void handleNonConnectedAbapProject() {
		setErrorMessage("Project is not logged on.");
	}

	/**
	 * With forceFetch, ADT resources get a sync task using the project's timeout and other
	 * resources a force-fetch with DIRECT cause. Without it, a normal INDIRECT fetch is queued.
	 * Results arrive through onFindingsFetchSucceeded and onFindingsFetchFailed, and a resource
	 * with no reference queues nothing.
	 */
	private void handleResource(IResource resource, boolean forceFetch) {
		ResourceReference resourceReference = ResourceReferences.fromIResource(resource).orElse(null);
		if (resourceReference == null) {
			return;
		}
		boolean usePreCommit = IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled();

		if (forceFetch) {
			if (AdtUtils.isAdtResource(resource)) {
				taskExecutor.execute(new MelnevoSapSyncTask(serviceRegistry, resourceReference,
						AdtProjectSettings.load(currentProject).getMelnevoSapSyncTimeout()));
			} else {
				taskExecutor
						.execute(FetchFindingsTask.createForceFetchTask(serviceRegistry, ENotificationCause.DIRECT,
								Collections.singleton(resourceReference), usePreCommit));
			}
		} else {
			taskExecutor.execute(FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.INDIRECT,
					Collections.singleton(resourceReference), usePreCommit));
		}
	}

	private void handleSelectedMarkers(ISelection sel) {
		// Any other selection keeps the previous marker list.
		if (!(sel instanceof TreeSelection)) {
			return;
		}
		TreeSelection treeSelection = (TreeSelection) sel;
		List<IMarker> markers = new ArrayList<>();
		for (TreePath path : treeSelection.getPaths()) {
			// Only the last segment of each path, the selected item, is checked, so paths not
			// ending in a MarkerItem are skipped.
			Object lastSegment = path.getLastSegment();
			if (!(lastSegment instanceof MarkerItem)) {
				continue;
			}
			MarkerItem marker = (MarkerItem) lastSegment;
			markers.add(marker.getMarker());
		}
		selectedMarkers = markers;
	}

	/** Get the list of findings markers from the eclipse view and return them. */
	public List<IMarker> getSelectedMarkersFromView() {
		// Returns the field itself; a later tree selection swaps in a new list and leaves this one
		// unchanged.
		return this.selectedMarkers;
	}

	@Override
	public void dispose() {
		// Listeners are removed before super.dispose so no callbacks reach a disposed view.
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		serviceRegistry.getService(IFindingFetchStateService.class).removeListener(this);
		super.dispose();
	}

	/**
	 * Updates the currently displayed message based on the configured servers. When no error is present and no servers
	 * are present, display info message, else restore the marker view.
	 */
	public void updateDisplayedMessage() {
		// An error panel takes precedence over the no-servers message.
		if (!isErrorMessageDisplayed) {
			IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
			if (serverManager.getAllServerUrls().isEmpty()) {
				showMessage("Currently no servers are configured!");
			} else {
				hideMessage();
			}
		}
	}

	/** Hide the error message and display the marker view instead (if necessary). */
	private void hideErrorMessage() {
		// Does nothing unless an error is showing. Otherwise it falls back to the no-servers
		// message or the markers.
		if (isErrorMessageDisplayed) {
			isErrorMessageDisplayed = false;
			updateDisplayedMessage();
		}
	}

	/** Display a non-resolvable error in the view and ignore any potential refresh */
	private void showErrorMessageWithButton(String errorMessage, String buttonText,
			SelectionListener buttonSelectionListener) {
		// The flag is set first so a later updateDisplayedMessage does not replace this error.
		this.isErrorMessageDisplayed = true;
		showMessage(errorMessage, buttonText, buttonSelectionListener);
	}

	/** Display a non-resolvable error in the view and ignore any potential refresh */
	public static void setErrorMessage(String errorMessage) {
		// Static, so callers without a view reference can use it; the change runs later on the
		// display thread.
		changeView((v) -> {
			v.showErrorMessageWithButton(errorMessage, null, null);
		});
	}

	private void showMessage(String errorMessage) {
		showMessage(errorMessage, null, null);
	}

	private void showMessage(String errorMessage, String buttonText, SelectionListener buttonSelectionListener) {
		messageLabel.setText(errorMessage);
		// Without button text, the button's old text and listener are left in place and the button
		// is just hidden below.
		if (buttonText != null) {
			errorButton.setText(buttonText);
			if (errorButtonListener != null) {
				errorButton.removeSelectionListener(this.errorButtonListener);
			}
			this.errorButtonListener = buttonSelectionListener;
			errorButton.addSelectionListener(errorButtonListener);
			errorButton.pack();
		}

		stackLayout.topControl = errorComposite;
		parentComposite.pack();
		parentComposite.layout();

		// Visibility is set after the first layout, and the deep relayout then accounts for the
		// shown or hidden button.
		errorButton.setVisible(buttonText != null);

		parentComposite.layout(true, true);
	}

	private void hideMessage() {
		// Guards calls made before createPartControl has built the layout.
		if (this.stackLayout == null) {
			return;
		}
		this.stackLayout.topControl = markerComposite;
		this.parentComposite.pack();

		parentComposite.layout();
	}

	@Override
	public void createPartControl(Composite parent) {
		// The parent gets a stack layout holding two panels: the info label plus marker table, and
		// the message panel.
		this.parentComposite = parent;
		stackLayout = new StackLayout();
		parent.setLayout(this.stackLayout);

		GridLayout markersViewLayout = new GridLayout(1, true);
		this.markerComposite = new Composite(parent, SWT.NONE);
		markerComposite.setLayout(markersViewLayout);

		this.infoLabel = new Label(this.markerComposite, SWT.NONE);
		this.infoLabel
				.setToolTipText("The current branch shown may differ from the actual branch in Eclipse if it does "
						+ "not exist in Melnevo.");

		Composite markersPart = new Composite(markerComposite, SWT.NONE);

		// The inherited marker table is built inside markersPart rather than directly in parent so
		// it sits below the info label.
		super.createPartControl(markersPart);
		// markersPart grabs the spare space, leaving the info label only its own height.
		GridDataFactory.fillDefaults().grab(true, true).applyTo(markersPart);
		markerComposite.layout();
		markerComposite.pack();
		createMessageView(parent);
		// Chooses the initial panel based on whether any servers are configured.
		updateDisplayedMessage();
	}

	/** Creates the composite that displays a message and an optional button instead of the markers. */
	private void createMessageView(Composite parentComposite) {
		// The marker panel is shown until a message replaces it.
		stackLayout.topControl = markerComposite;

		GridLayout noServerMessageLayout = new GridLayout();
		errorComposite = new Composite(parentComposite, SWT.NONE);
		errorComposite.setLayout(noServerMessageLayout);
		errorComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		messageLabel = new Label(errorComposite, SWT.CENTER);
		messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		errorButton = new Button(errorComposite, SWT.PUSH);
		errorButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
	}

	@Override
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		// Success and failure both only clear a shown error message when the fetched resource is
		// relevant.
		if (isNotRelevantForCurrentlySelectedResource(fetchResource)) {
			return;
		}
		removeErrorMessage();
	}

	@Override
	public void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult) {
		if (isNotRelevantForCurrentlySelectedResource(fetchResource)) {
			return;
		}
		removeErrorMessage();
	}

	/**
	 * Check if the given resource reference is irrelevant for the resource currently selected in this view.
	 *
	 * @param fetchedResource
	 *            the resource reference that was fetched.
	 */
	private boolean isNotRelevantForCurrentlySelectedResource(ResourceReference fetchedResource) {
		// Relevance rules: with nothing selected, nothing is relevant. A selected folder matches
		// fetches at or below it, and a selected file matches only an equal reference. For
		// example, with folder src selected a fetch for src/a is relevant, but with file b
		// selected a fetch for a is not.
		if (currentResourceReference == null) {
			// nothing is selected, so no, not relevant
			return true;
		}

		if (currentResourceReference.isFolder()) {
			// anything below this folder is at least relevant
			return !isBelowOrEqual(fetchedResource, currentResourceReference);
		}
		// a fetched file is only relevant if it's the same file as the selected one
		return !currentResourceReference.equals(fetchedResource);
	}

	/**
	 * Returns {@code true} iff possibleChild is not null and it is at or below possibleParent.
	 */
	private static boolean isBelowOrEqual(@Nullable ResourceReference possibleChild, ResourceReference possibleParent) {
		// A null child gives false, so a null fetched reference is never relevant under a folder.
		if (possibleChild != null && possibleChild.isAtOrBelow(possibleParent)) {
			return true;
		}

		return false;
	}

	/** Apply the given function to the marker view on the next SWT tick. */
	public static void changeView(Consumer<FindingsMarkerView> function) {
		// asyncExec queues the change for the display thread, the only thread SWT lets touch
		// widgets, so any thread may call these helpers.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			WorkbenchUtils.getViewPart("com.melnevo.ide.findingsView")
					.map(FindingsMarkerView.class::cast).ifPresent(function);
		});
	}

	/** Removing any errors from the view and display the markers again. */
	public static void removeErrorMessage() {
		LOGGER.traceEntry();
		// The trace entry and exit log only the queueing, since the change itself runs later.
		changeView(FindingsMarkerView::hideErrorMessage);
		LOGGER.traceExit();
	}

	/**
	 * Refresh the Eclipse Findings view and set the current item to the given {@link IResource}.
	 *
	 * @param resource
	 *            the resource to set it.
	 */
	public static void refreshView(IResource resource) {
		changeView(v -> {
			// Sets the resource directly, bypassing selectionChanged's change check, so refresh
			// always runs. currentProject is left as it was.
			v.currentResource = resource;
			v.currentResourceReference = ResourceReferences.fromIResource(resource).orElse(null);
			v.refresh();
		});
	}

	/**
	 * Set the given info message
	 *
	 * @param infoMessage
	 *            the info message to add
	 */
	public static void setInfoMessage(String infoMessage) {
		LOGGER.traceEntry(null, infoMessage);
		changeView(v -> {
			v.infoLabel.setText(infoMessage);
			// Relayout lets the label resize to fit the new text.
			v.markerComposite.layout();
		});
		LOGGER.traceExit();
	}

	public static void displayErrorWithPropertyPageButton(String message, IResource resourceWithProjectToOpen) {
		changeView((v) -> {
			SelectionListener selectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens the preference page for the project of the given resource, then
					// refreshes.
					EclipseUtils.openMelnevoProjectPreferencePage(resourceWithProjectToOpen.getProject());
					// Refreshing the current resource after the properties page reruns the project
					// checks, so a changed setting can take effect.
					v.refresh();
				};
			};
			v.showErrorMessageWithButton(message, "Open properties", selectionListener);
		});
	}
}
