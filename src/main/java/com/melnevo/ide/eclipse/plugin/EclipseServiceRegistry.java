/*
 * Holds one instance of each plug-in service, keyed by the interface class it is looked up under.
 * The private constructor creates every service once and registers it, getInstance returns the
 * lazily created singleton through a holder class, and getService looks a service up. Services
 * that others depend on (notifications, server state broadcast, finding fetch state) are first
 * kept in locals, so the same object is passed to its dependents and registered. The map is
 * written only during construction and is only read afterwards.
 */
package com.melnevo.ide.eclipse.plugin;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.impl.TomlResourceMappingService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.impl.FileResourceResolutionService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.ServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.impl.GitCheckoutFactory;
import com.melnevo.ide.eclipse.mappings.services.EclipseResourceMappingService;
import com.melnevo.ide.eclipse.notification.services.EclipseNotificationService;
import com.melnevo.ide.eclipse.plugin.services.EclipseTaskExecutor;
import com.melnevo.ide.eclipse.servers.services.EclipseMelnevoServerManager;
import com.melnevo.ide.eclipse.servers.services.EclipseProxyCredentialsService;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Version;

/** The services of the plug-in in Eclipse; the single instance creates and registers all of them on first use. */
public final class EclipseServiceRegistry implements IServiceRegistry {

	/**
	 * A plain HashMap is enough because it is filled only in the constructor, which completes
	 * during the holder's class initialization before INSTANCE is visible to any thread.
	 */
	private final Map<Class<?>, Object> services = new HashMap<>();

	/**
	 * Runs inside InstanceHolder's static initialization; if anything here throws, the first
	 * getInstance fails with ExceptionInInitializerError and every later call with
	 * NoClassDefFoundError.
	 */
	private EclipseServiceRegistry() {
		MelnevoIDEActivator activator = MelnevoIDEActivator.getDefault();
		Version bundleVersion = activator.getBundle().getVersion();
		// Only major, minor and micro of the bundle version are kept and the qualifier is dropped,
		// so bundle 2.3.1.v42 gives 2.3.1.
		MelnevoVersion pluginVersion = new MelnevoVersion(bundleVersion.getMajor(), bundleVersion.getMinor(),
				bundleVersion.getMicro());

		INotificationService notificationService = new EclipseNotificationService();
		IServerStateBroadcastService stateBroadcastService = new ServerStateBroadcastService();
		IFindingFetchStateService fetchStateService = new FindingFetchStateService();
		// The listener is attached before the service is registered, so any caller that obtains it
		// through getService already gets it with the listener.
		fetchStateService.addListener(new FindingsMarkerUtils());

		register(INotificationService.class, notificationService);
		register(IServerStateBroadcastService.class, stateBroadcastService);
		// The connector receives the same state broadcast and notification instances that are
		// registered above, so states it records are the ones returned by
		// getService(IServerStateBroadcastService.class).
		register(IMelnevoConnectorService.class, new MelnevoConnectorService(pluginVersion, stateBroadcastService,
				notificationService,
				MelnevoConnectorService.buildUserAgent("MelnevoEclipse", pluginVersion.toString(), null),
				MelnevoConnectorService.buildJavaUserAgent(), MelnevoConnectorService.buildOsUserAgent()));
		register(ITrustedCertificatesService.class, new JvmTrustedCertificatesService());
		register(IProxyCredentialsService.class, new EclipseProxyCredentialsService());
		register(ICheckoutFactory.class, new GitCheckoutFactory());
		// Server settings are read from the activator's preference store, the same store that
		// IUiPreferences.getInstance reads.
		register(IMelnevoServerManager.class, new EclipseMelnevoServerManager(activator.getPreferenceStore()));
		register(IResourceMappingService.class,
				new EclipseResourceMappingService(new TomlResourceMappingService()));
		register(IFetchFindingsTaskCache.class, new FetchFindingsTaskCache());
		register(IFindingFetchStateService.class, fetchStateService);
		register(IServerPropertiesCache.class, new ServerPropertiesCache());
		register(IResourceResolutionService.class, new FileResourceResolutionService());
		register(ITaskExecutor.class, new EclipseTaskExecutor());
	}

	/** Returns the single instance, creating it and its services on the first call. */
	public static EclipseServiceRegistry getInstance() {
		// Referencing the holder triggers its class initialization on the first call only, which
		// the JVM runs once even under concurrent callers.
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The type parameter makes the service an instance of serviceClass, so the cast in getService
	 * cannot fail; registering the same class twice keeps only the later service.
	 */
	private <T> void register(Class<T> serviceClass, T service) {
		services.put(serviceClass, service);
	}

	@Override
	public <T> T getService(Class<T> serviceClass) {
		Object service = services.get(serviceClass);
		// Lookup is by exact key, so asking for an implementation class such as
		// ServerPropertiesCache instead of IServerPropertiesCache also ends here.
		if (service == null) {
			throw new IllegalStateException("No service registered for " + serviceClass.getName());
		}
		return serviceClass.cast(service);
	}

	/** Creates the instance when first used. */
	private static final class InstanceHolder {
		private static final EclipseServiceRegistry INSTANCE = new EclipseServiceRegistry();
	}
}
