/*
 * Builds a temporary tree of .melnevo.toml roots against a local server that knows only project
 * demo, whose branch main holds the file src/A.java. The test wires real mapping, checkout,
 * connector and certificate services with a stub server manager and a collecting notifier into a
 * map-backed registry. It then runs VerifyIdeConfigurationTask on the top folder. The collected
 * notifications must name exactly the three roots whose remote side is wrong, while the top root
 * and the ok root report nothing.
 */
package com.melnevo.ide.commons.mappings.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.impl.TomlResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.UnexpectedResourceTypeNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.ServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.impl.GitCheckoutFactory;
import com.melnevo.stubs.server.MelnevoServerStandIn;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@link VerifyIdeConfigurationTask} on {@code .melnevo.toml} roots against the server stand-in. */
class VerifyIdeConfigurationTaskTest {

	/**
	 * Writes the TOML and returns the folder, so a call can be chained to create more files in it.
	 */
	private static Path root(Path folder, String toml) throws Exception {
		Files.writeString(Files.createDirectories(folder).resolve(".melnevo.toml"), toml);
		return folder;
	}

	@Test
	void reportsTheRootsWithoutTheirRemoteFolder(@TempDir Path dir) throws Exception {
		MelnevoServerStandIn standIn = MelnevoServerStandIn.start(0, Files.writeString(dir.resolve("data.json"), """
				{"version": "6.9.0", "users": {"admin": "secret"}, "projects": {"demo": {"defaultBranch": "main",
				 "branches": {"main": {"files": ["src/A.java"]}}}}}"""));
		URI url = URI.create("http://127.0.0.1:" + standIn.getPort());
		// The top root sets the server and project, which each subfolder root inherits.
		root(dir, "server = \"" + url + "\"\nproject = \"demo\"\n");
		// src exists on the server as a folder, so this root produces no notification.
		root(dir.resolve("ok"), "path = \"src\"");
		// The path names a file where a folder is expected, which gives
		// UnexpectedResourceTypeNotification.
		root(dir.resolve("file"), "path = \"src/A.java\"");
		// Overrides the project with one the server does not know, which gives
		// ProjectNotFoundNotification.
		root(dir.resolve("unknown"), "project = \"nope\"");
		// A .git/HEAD naming refs/heads/feature puts this root on branch feature, which the server
		// does not have.
		Files.writeString(Files.createDirectories(root(dir.resolve("branch"), "path = \"src\"").resolve(".git"))
				.resolve("HEAD"), "ref: refs/heads/feature\n");

		List<INotification<?>> notifications = new ArrayList<>();
		// Collects each notification and ignores its cause and severity.
		INotificationService notifier = (cause, severity, n) -> notifications.add(n);
		// Treats every server as enabled and returns the same credentials for any server asked
		// about. The server list is empty.
		IMelnevoServerManager serverManager = new IMelnevoServerManager() {
			@Override
			public boolean isServerEnabled(URI server) {
				return true;
			}

			@Override
			public Collection<URI> getAllServerUrls() {
				return List.of();
			}

			@Override
			public Optional<ServerCredentials> getServerCredentials(URI server) {
				return Optional.of(new ServerCredentials(url, "admin", "secret"));
			}
		};
		// The registry has only these seven services. For any other class, the lookup below
		// returns null.
		Map<Class<?>, Object> services = Map.of(INotificationService.class, notifier,
				ICheckoutFactory.class, new GitCheckoutFactory(),
				IResourceMappingService.class, new TomlResourceMappingService(),
				IMelnevoServerManager.class, serverManager,
				IMelnevoConnectorService.class,
				new MelnevoConnectorService(null, new ServerStateBroadcastService(), notifier),
				ITrustedCertificatesService.class, new JvmTrustedCertificatesService(),
				IProxyCredentialsService.class, (IProxyCredentialsService) server -> Optional.empty());
		new VerifyIdeConfigurationTask(new IServiceRegistry() {
			@Override
			public <T> T getService(Class<T> serviceClass) {
				// Class.cast passes null through, so an unmapped service comes back as null, not
				// as an exception.
				return serviceClass.cast(services.get(serviceClass));
			}
		}, ResourceReference.forFolder(dir)).execute();
		// Stops the server once execute has returned, before the notifications are compared.
		standIn.stop();

		// Comparing sets ignores both the order and any repeated notifications. The file root's
		// expected remote reference is a folder reference with a null branch.
		assertEquals(Set.of(
				new UnexpectedResourceTypeNotification(ResourceReference.forFolder(dir.resolve("file")),
						RemoteResourceReference.forFolder(url, "demo", null, "src/A.java")),
				new ProjectNotFoundNotification(url, "nope"),
				new MelnevoBranchNotFoundNotification(url, "demo", "feature")), Set.copyOf(notifications));
	}
}
