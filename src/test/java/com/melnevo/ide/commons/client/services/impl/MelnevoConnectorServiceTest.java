/*
 * Runs MelnevoConnectorService with its v67 client against a local HTTP server that serves the
 * JSON in DATA. Each test gets a fresh server on a free port, so flags, pre-commit branches and
 * sync state never carry over between tests. The service is built with client version 1.0.0 and a
 * notification callback that only appends to the notifications list, which the tests read
 * afterwards. Calls go through connection details for user admin on 127.0.0.1. The tests cover
 * server state, authorization, project and branch lookup, finding queries, flagging, pre-commit
 * polling, SAP sync, resource types, update advice and user-agent strings.
 */
package com.melnevo.ide.commons.client.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterables;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NotAuthorizedException;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.ServerCredentials;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.config.path.CodePath;
import com.melnevo.stubs.server.MelnevoServerStandIn;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests {@link MelnevoConnectorService} with the v67 client against the server stand-in. */
class MelnevoConnectorServiceTest {

	private static final String DATA = """
			{"version": "6.9.0", "users": {"admin": "secret"}, "maxPreCommitFileCount": 5,
			 "maxPreCommitFileSize": 10000, "preCommitPendingPolls": 1, "sapSyncPolls": 1,
			 "checks": {"c.red": {"name": "Red check", "description": "Bad code"}},
			 "projects": {"demo": {"defaultBranch": "main", "sapSystemId": "S4H", "branches": {"dev": {},
			   "main": {"files": ["src/A.java", "src/sub/B.java"], "findings": [
			     {"id": "f1", "assessment": "RED", "message": "m1", "typeId": "c.red", "path": "src/A.java",
			      "lines": [2, 3], "born": 100},
			     {"id": "f2", "assessment": "YELLOW", "message": "m2", "typeId": "c.red", "path": "src/sub/B.java",
			      "lines": [1, 1], "born": 200}]}}}}}
			""";

	private final List<INotification<?>> notifications = new ArrayList<>();
	private MelnevoServerStandIn server;
	private MelnevoConnectorService service;
	private MelnevoConnectionDetails details;

	@BeforeEach
	void startServer(@TempDir Path dir) throws Exception {
		// Port 0 lets the server take a free port; getPort then reads the one actually bound,
		// which details uses below.
		server = MelnevoServerStandIn.start(0, Files.writeString(dir.resolve("data.json"), DATA));
		// The notification callback ignores cause and severity and only records the notification,
		// so tests can check what the service reported.
		service = new MelnevoConnectorService(MelnevoVersion.parse("1.0.0"), new ServerStateBroadcastService(),
				(cause, severity, notification) -> notifications.add(notification),
				MelnevoConnectorService.buildJavaUserAgent(), MelnevoConnectorService.buildOsUserAgent());
		details = details(server.getPort(), "secret");
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	private static MelnevoConnectionDetails details(int port, String accessKey) {
		return new MelnevoConnectionDetails(
				new ServerCredentials(URI.create("http://127.0.0.1:" + port), "admin", accessKey), null,
				new JvmTrustedCertificatesService().getTrustedCertificates());
	}

	private static CodePath path(String path) throws Exception {
		return CodePath.parse(path);
	}

	private static List<String> ids(IdeFindingsWithCount findings) {
		return findings.findings.stream().map(finding -> finding.id).toList();
	}

	private static IdeFinding finding(String typeId) {
		return new IdeFinding("f1", EAssessment.RED, "m1", typeId, ResourceReference.forFile(Path.of("A.java")),
				RemoteResourceReference.forFile(URI.create("http://127.0.0.1"), "demo", "main", "src/A.java"),
				IdeLineRange.unspecified(), null);
	}

	@Test
	void serverState() throws Exception {
		// The same call also reports through the callback, which is why the first recorded
		// notification can be checked right after it.
		assertEquals(EMelnevoServerState.LICENSE_INVALID, service.getAndBroadcastServerState(details));
		assertTrue(notifications.get(0) instanceof HigherServerVersionNotification);

		// The socket is bound to a free port and closed at once, so nothing listens on closedPort
		// and the server reads as unreachable.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(EMelnevoServerState.UNREACHABLE, service.getAndBroadcastServerState(details(closedPort, "secret")));
	}

	@Test
	void wrongAccessKeyIsNotAuthorized() {
		// The state check answers NOT_AUTHORIZED with the wrong key, while a data call with that
		// key throws instead.
		MelnevoConnectionDetails wrongKey = details(server.getPort(), "wrong");
		assertEquals(EMelnevoServerState.NOT_AUTHORIZED, service.getAndBroadcastServerState(wrongKey));
		assertThrows(NotAuthorizedException.class, () -> service.getProjects(wrongKey));
	}

	@Test
	void projectsAndBranches() throws Exception {
		assertEquals(Set.of("demo"), service.getProjects(details));
		assertEquals(Set.of("main", "dev"), service.getBranches(details, "demo"));
		assertEquals("main", service.getDefaultBranch(details, "demo"));
	}

	@Test
	void findingsOfFileAndFolder() throws Exception {
		// SRC/a.java differs in case from the stored src/A.java and still matches f1, with the
		// lines and birth from DATA.
		IdeFindingsWithCount file = service.getFindings(details, "demo", path("SRC/a.java"), true,
				IdeCommit.head(null), false);
		assertEquals(List.of("f1"), ids(file));
		IdeTrackedFinding f1 = file.findings.get(0);
		assertEquals(IdeLineRange.specified(2, 3), f1.primaryLineRange);
		assertEquals(IdeCommit.atTimestamp("main", 100), f1.birthCommit);
		assertEquals(path("src/A.java"), f1.codePath);

		// For the folder src the last flag decides the result: true gives f1 and f2, false gives
		// no findings at all.
		assertEquals(List.of("f1", "f2"),
				ids(service.getFindings(details, "demo", path("src"), false, IdeCommit.head("main"), true)));
		assertEquals(List.of(), ids(service.getFindings(details, "demo", path("src"), false, IdeCommit.head("main"), false)));
		// At timestamp 150 only f1, born at 100, exists yet; f2 is born at 200 and is left out.
		assertEquals(List.of("f1"), ids(
				service.getFindings(details, "demo", path("src"), false, IdeCommit.atTimestamp("main", 150), true)));
	}

	@Test
	void checkDescription() throws Exception {
		assertEquals(new IdeCheckDescription("Red check", "Bad code"),
				service.getCheckDescription(details, "demo", finding("c.red")));
		assertThrows(CheckDescriptionNotFoundException.class,
				() -> service.getCheckDescription(details, "demo", finding("c.unknown")));
	}

	@Test
	void projectMappings() throws Exception {
		// The bare name B.java resolves to the only matching file of the project, src/sub/B.java.
		assertEquals(List.of("src/sub/B.java"), service.getProjectMappings(details, "demo", "", List.of("B.java"))
				.stream().map(mapping -> mapping.fullFilePath).toList());
	}

	@Test
	void flaggingChangesFindingsAndCounts() throws Exception {
		assertTrue(service.flagFindingAsTolerated(details, "demo", "f1", 0, "main", "accepted"));
		assertTrue(service.flagFindingAsFalsePositive(details, "demo", "f2", 0, "main", "wrong"));
		// f9 is not in DATA, so flagging it reports false.
		assertFalse(service.flagFindingAsTolerated(details, "demo", "f9", 0, "main", "none"));

		IdeFindingsWithCount findings = service.getFindings(details, "demo", path("src"), false,
				IdeCommit.head("main"), true);
		// Both findings are now flagged, so none are listed: 0 remain counted, 1 tolerated (f1)
		// and 1 false positive (f2).
		assertEquals(List.of(), ids(findings));
		assertEquals(0, findings.nonBlacklistedFindingsCount);
		assertEquals(1, findings.toleratedFindingsCount);
		assertEquals(1, findings.falsePositivesCount);
	}

	@Test
	void preCommitFindsTodoLines() throws Exception {
		Map<CodePath, String> upload = Map.of(path("src/A.java"), "class A {\n// TODO finish\n}");
		IdePreCommitResult pending = service.requestPreCommit3Result(details, "demo", "main", upload);
		// With one pending poll in DATA, the request itself and the first poll are unfinished, and
		// the second poll finishes.
		assertFalse(pending.isFinished());
		assertFalse(service.pollPreCommit3Result(details, "demo", pending.getToken(), upload.keySet()).isFinished());

		IdePreCommitResult result = service.pollPreCommit3Result(details, "demo", pending.getToken(), upload.keySet());
		assertTrue(result.isFinished());
		// The file's base finding f1 stays, and the TODO line gives a new one.
		IdeTrackedFinding todo = Iterables.getLast(result.getFindings(path("src/A.java")));
		assertEquals("f1", Iterables.getFirst(result.getFindings(path("src/A.java")), null).id);
		assertEquals(EAssessment.YELLOW, todo.assessment);
		assertEquals(IdeLineRange.specified(2, 2), todo.primaryLineRange);

		String preCommitBranch = PreCommitUtils.getPreCommit3BranchName(details.getServerCredentials(), "main");
		assertEquals(List.of("f1", "f2", todo.id), ids(
				service.getFindings(details, "demo", path("src"), false, IdeCommit.head(preCommitBranch), true)));
	}

	@Test
	void clearPreCommitBranch() throws Exception {
		// A pre-commit request creates the pre-commit branch, which then shows up among the
		// project's branches.
		service.requestPreCommit3Result(details, "demo", "main", Map.of(path("src/A.java"), "class A {}"));
		String preCommitBranch = PreCommitUtils.getPreCommit3BranchName(details.getServerCredentials(), "main");
		assertTrue(service.getBranches(details, "demo").contains(preCommitBranch));

		assertTrue(service.clearPreCommitBranch(details, "demo", "HEAD", "main"));
		assertEquals(Set.of("main", "dev"), service.getBranches(details, "demo"));
		// The branch is gone after the first clear, so a second clear finds nothing and reports
		// false.
		assertFalse(service.clearPreCommitBranch(details, "demo", "HEAD", "main"));
	}

	@Test
	void preCommitLimits() throws Exception {
		// The limits mirror maxPreCommitFileCount and maxPreCommitFileSize in DATA.
		assertEquals(new IdePreCommitServerLimits(5, 10000), service.getPreCommitServerLimits(details));
	}

	@Test
	void sapSync() throws Exception {
		// The SAP system id comes from the sapSystemId of project demo.
		String sapSystemId = service.resolveMelnevoIdToSapSystemID(details, "demo");
		assertEquals("S4H", sapSystemId);
		String syncId = service.synchronizeAbapProjects(details, sapSystemId);
		// With one sync poll in DATA, the first check still reports syncing and the second reports
		// done.
		assertTrue(service.isSynchronizingAbapProjects(details, sapSystemId, syncId));
		assertFalse(service.isSynchronizingAbapProjects(details, sapSystemId, syncId));
	}

	@Test
	void resourceType() throws Exception {
		// With a null branch the root path still counts as a folder.
		assertEquals(EResourceType.FOLDER, service.getResourceType(details, "demo", null, path("/")));
		assertEquals(EResourceType.FOLDER, service.getResourceType(details, "demo", "main", path("src/sub")));
		assertEquals(EResourceType.FILE, service.getResourceType(details, "demo", "main", path("src/A.java")));
		// src/C.java is not among main's files, so its type is UNKNOWN rather than an exception.
		assertEquals(EResourceType.UNKNOWN, service.getResourceType(details, "demo", "main", path("src/C.java")));
	}

	@Test
	void unknownProjectOrBranch() throws Exception {
		CodePath file = path("src/A.java");
		// An unknown project is rejected both by finding queries and by pre-commit requests.
		assertThrows(ProjectNotFoundException.class,
				() -> service.getFindings(details, "nope", file, false, IdeCommit.head(null), false));
		assertThrows(ProjectNotFoundException.class,
				() -> service.requestPreCommit3Result(details, "nope", null, Map.of(file, "")));
		BranchNotFoundException e = assertThrows(BranchNotFoundException.class,
				() -> service.getFindings(details, "demo", file, false, IdeCommit.head("nope"), false));
		assertEquals("nope", e.getBranch());
		assertThrows(BranchNotFoundException.class, () -> service.getResourceType(details, "demo", "nope", file));
	}

	@Test
	void shouldRecommendPluginUpdate() {
		// In these cases a change in major or minor version gives true, a change only in the patch
		// number (9.2.7 against 9.2.1) gives false, and a second version of 0.0 gives false.
		assertTrue(MelnevoConnectorService.shouldRecommendPluginUpdate(version("9.3"), version("9.2")));
		assertTrue(MelnevoConnectorService.shouldRecommendPluginUpdate(version("10.0"), version("9.5")));
		assertFalse(MelnevoConnectorService.shouldRecommendPluginUpdate(version("9.2.7"), version("9.2.1")));
		assertFalse(MelnevoConnectorService.shouldRecommendPluginUpdate(version("9.3"), version("0.0")));
	}

	private static MelnevoVersion version(String version) {
		return MelnevoVersion.parse(version);
	}

	@Test
	void userAgents() {
		// Explicit properties replace the system properties, so the expected strings are fixed.
		Properties properties = new Properties();
		properties.setProperty("java.version", "17.0.9");
		properties.setProperty("java.vm.name", "OpenJDK 64-Bit Server VM");
		properties.setProperty("os.name", "Windows 10");
		properties.setProperty("os.version", "10.0");
		properties.setProperty("os.arch", "amd64");
		assertEquals("Java/17.0.9 (OpenJDK 64-Bit Server VM)", MelnevoConnectorService.buildJavaUserAgent(properties));
		assertEquals("Windows/10.0 (Windows 10 on amd64)", MelnevoConnectorService.buildOsUserAgent(properties));
		// Null or empty parts each fall back to unknown.
		assertEquals("unknown/unknown", MelnevoConnectorService.buildUserAgent(null, "", null));
	}
}
