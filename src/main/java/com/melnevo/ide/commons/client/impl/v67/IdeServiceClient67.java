/*
 * Implements each call of IIdeServiceClient over java.net.http, with JSON bodies written and read
 * by one shared Jackson mapper. The constructor derives the API base URL, Basic authorization,
 * user agent, proxy and a TLS context from the connection details once. Each call then builds a
 * request through get or post, which both go through request for the query string and headers, and
 * hands it to send. send runs exchange, turns transport failures and status codes into
 * NetworkExceptionBase subclasses, and maps a 404 error body to the not-found exception the call
 * declares. It returns the JSON tree, which convert or path then reads into results.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.NotAuthorizedException;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.ProxyConnectionException;
import com.melnevo.ide.commons.client.exceptions.ServerErrorException;
import com.melnevo.ide.commons.client.exceptions.ServerUnreachableException;
import com.melnevo.ide.commons.client.exceptions.SslConnectionException;
import com.melnevo.ide.commons.client.impl.v67.dtos.FindingsWithCount67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommit3Result67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.Version67DtoConversionUtils;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The client for servers of version 6.7 and newer, over HTTP with JSON. The protocol is defined in the top comment
 * of the server stand-in, stubs/server/.../MelnevoServerStandIn.java.
 */
public class IdeServiceClient67 implements IIdeServiceClient {

	private static final Logger LOGGER = LogManager.getLogger(IdeServiceClient67.class);
	/**
	 * Bounds only connection set-up; a connect timeout is an HttpTimeoutException subclass, so
	 * exchange counts it as a connect failure.
	 */
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
	/**
	 * Applied to each request in request(); when it elapses, send fails with HttpTimeoutException,
	 * reported as unreachable or, with a proxy, as a proxy failure.
	 */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
	/**
	 * Unknown JSON properties are ignored, so extra fields in an answer do not make convert fail;
	 * the configured mapper is shared by all instances.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Base URL ending in "/api/", to which each request appends its encoded path and query.
	 */
	private final String apiUrl;
	private final String authorization;
	private final String userAgent;
	/**
	 * Null when no proxy is configured; it decides the client's proxy selector, the
	 * Proxy-Authorization header in request, and whether connect failures are blamed on the proxy.
	 */
	private final @Nullable ProxyCredentials proxy;
	private final HttpClient httpClient;

	/**
	 * @throws SslConnectionException
	 *             if the trusted certificates cannot be set up.
	 */
	public IdeServiceClient67(MelnevoConnectionDetails connectionDetails, List<String> userAgents)
			throws SslConnectionException {
		var credentials = connectionDetails.getServerCredentials();
		// Strips one trailing slash before appending, so a server URL ending in "/melnevo" or
		// "/melnevo/" both give a base ending in "/melnevo/api/" without a double slash.
		this.apiUrl = credentials.getServerUrl().toString().replaceFirst("/$", "") + "/api/";
		// HTTP Basic credentials: user name and access key joined by a colon, UTF-8 encoded,
		// Base64 encoded, and sent with every request.
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(
				(credentials.getUsername() + ":" + credentials.getAccessKey()).getBytes(StandardCharsets.UTF_8));
		// An empty list gives an empty string, and request then adds no User-Agent header.
		this.userAgent = String.join(" ", userAgents);
		this.proxy = connectionDetails.getProxyCredentials().orElse(null);
		HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT)
				.sslContext(createSslContext(connectionDetails.getTrustedCertificates().getCertificates()));
		if (proxy != null) {
			URI proxyUrl = proxy.getProxyServerUrl();
			// URI.getPort returns -1 when the proxy URL has no port, so port 80 is used; a proxy
			// given as a bare host connects to that host on 80.
			int port = proxyUrl.getPort() == -1 ? 80 : proxyUrl.getPort();
			builder.proxy(ProxySelector.of(new InetSocketAddress(proxyUrl.getHost(), port)));
		}
		// The built client is reused for all calls of this instance.
		this.httpClient = builder.build();
	}

	/**
	 * Builds a TLS context whose trust anchors are exactly the given certificates; the JDK's
	 * default trusted certificates are not added to this store.
	 */
	private static SSLContext createSslContext(List<X509Certificate> certificates) throws SslConnectionException {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty store, which must happen before entries
			// can be added.
			trustStore.load(null, null);
			for (int i = 0; i < certificates.size(); i++) {
				// Aliases only need to be unique within the store, so the list index is used.
				trustStore.setCertificateEntry("trusted-" + i, certificates.get(i));
			}
			TrustManagerFactory trustManagers = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trustStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// No key managers, so the client presents no certificate of its own; a null random
			// source means the default one.
			sslContext.init(null, trustManagers.getTrustManagers(), null);
			return sslContext;
		} catch (GeneralSecurityException | IOException e) {
			throw new SslConnectionException("Cannot set up the trusted certificates: " + e.getMessage(), e);
		}
	}

	/** Asks the server's version (needs no credentials). */
	public MelnevoVersion getServerVersion() throws NetworkExceptionBase {
		// A missing "version" field reads as "" through path, which parse cannot read, so it ends
		// up as the ServerErrorException below.
		String version = send(get("version")).path("version").asText();
		try {
			return MelnevoVersion.parse(version);
		} catch (RuntimeException e) {
			// Catches NumberFormatException and also the index error from a single-part string
			// such as "6", which has no minor part; "6.7" would parse to 6.7.0.
			throw new ServerErrorException("Unreadable server version: " + version);
		}
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		// The anonymous TypeReference carries the generic Set<String> type to Jackson, which a
		// plain Class object cannot express.
		return convert(send(get("projects")), new TypeReference<>() {
		});
	}

	@Override
	public boolean hasValidLicense() throws NetworkExceptionBase {
		// A missing or non-boolean "valid" field reads as false through path and asBoolean.
		return send(get("license")).path("valid").asBoolean();
	}

	@Override
	public IdeFindingsWithCount getFindings(String projectId, CodePath codePath, boolean caseInsensitivePath,
			IdeCommit commit, boolean includeFlagged)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		return fetchFindings(projectId, codePath, caseInsensitivePath, commit, includeFlagged, false);
	}

	@Override
	public IdeFindingsWithCount getFindingsRecursive(String projectId, CodePath codePath, boolean caseInsensitivePath,
			IdeCommit commit, boolean includeFlagged)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		return fetchFindings(projectId, codePath, caseInsensitivePath, commit, includeFlagged, true);
	}

	/**
	 * Shared by both findings calls; recursive selects either the file alone or everything below
	 * the path.
	 */
	private IdeFindingsWithCount fetchFindings(String projectId, CodePath codePath, boolean caseInsensitivePath,
			IdeCommit commit, boolean includeFlagged, boolean recursive)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// A commit without a timestamp gives null, and request then leaves the timestamp parameter
		// out, as it does for an absent branch name.
		String timestamp = commit.getTimestamp().isPresent() ? String.valueOf(commit.getTimestamp().getAsLong())
				: null;
		// With no branch, timestamp 1000 and recursive false, the query becomes
		// ?path=…&timestamp=1000&recursive=false&caseInsensitive=…&includeFlagged=…, in this
		// order.
		HttpRequest.Builder request = get(project(projectId, "findings"), "path", codePath.toRootlessString(),
				"branch", commit.getBranchName().orElse(null), "timestamp", timestamp, "recursive",
				String.valueOf(recursive), "caseInsensitive", String.valueOf(caseInsensitivePath), "includeFlagged",
				String.valueOf(includeFlagged));
		// Only project and branch not-found errors surface as their own exceptions; any other 404
		// becomes a ServerErrorException.
		FindingsWithCount67Dto dto = convert(
				send(request, ProjectNotFoundException.class, BranchNotFoundException.class),
				new TypeReference<>() {
				});
		return Version67DtoConversionUtils.convertToIdeFindingsWithCount(dto);
	}

	@Override
	public IdeCheckDescription getCheckDescription(String projectId, IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
		// The finding's type id is the last path segment; a 404 naming that check becomes
		// CheckDescriptionNotFoundException.
		JsonNode answer = send(get(project(projectId, "check-descriptions", finding.getTypeId())),
				ProjectNotFoundException.class, CheckDescriptionNotFoundException.class);
		// Missing name or description fields become empty strings rather than errors.
		return new IdeCheckDescription(answer.path("name").asText(), answer.path("description").asText());
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String projectId, List<String> relativePaths,
			String branchName) throws NetworkExceptionBase {
		// The relative paths go in the body as a JSON array, and the branch as a query parameter.
		return convert(send(post(relativePaths, project(projectId, "project-mappings"), "branch", branchName)),
				new TypeReference<>() {
				});
	}

	@Override
	public boolean flagFindingAsFalsePositive(String projectId, String username, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase {
		return flag("FALSE_POSITIVE", projectId, username, findingId, timestamp, branchName, rationale);
	}

	@Override
	public boolean flagFindingAsTolerated(String projectId, String username, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase {
		return flag("TOLERATED", projectId, username, findingId, timestamp, branchName, rationale);
	}

	/**
	 * Both flag calls differ only in the flag value written into the body.
	 */
	private boolean flag(String flag, String projectId, String username, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase {
		// LinkedHashMap keeps the fields in insertion order in the JSON body.
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("flag", flag);
		body.put("user", username);
		body.put("timestamp", timestamp);
		body.put("branch", branchName);
		body.put("rationale", rationale);
		// The finding id is a URL-encoded path segment; a missing "success" field reads as false.
		return send(post(body, project(projectId, "findings", findingId, "flag"))).path("success").asBoolean();
	}

	@Override
	public Set<String> getActiveBranches(String projectId) throws NetworkExceptionBase {
		return convert(send(get(project(projectId, "branches"))), new TypeReference<>() {
		});
	}

	@Override
	public String getDefaultBranch(String projectId) throws NetworkExceptionBase {
		// A missing field reads as "", so an empty string, not an exception, is returned.
		return send(get(project(projectId, "default-branch"))).path("branch").asText();
	}

	@Override
	public IdePreCommitResult requestPreCommit3Result(String projectId, @Nullable String branch,
			Map<CodePath, @Nullable String> uploadData) throws NetworkExceptionBase, ProjectNotFoundException {
		// Keys become rootless path strings; null content stays null and is written as JSON null,
		// which the interface defines as a deletion.
		Map<String, @Nullable String> body = new LinkedHashMap<>();
		uploadData.forEach((path, content) -> body.put(path.toRootlessString(), content));
		// A null branch is left out of the query; only a project not-found 404 is expected here,
		// so both expected slots name it.
		JsonNode answer = send(post(body, project(projectId, "pre-commit"), "branch", branch),
				ProjectNotFoundException.class, ProjectNotFoundException.class);
		// The result is converted against the uploaded paths, the same role allPaths plays when
		// polling.
		return Version67DtoConversionUtils.convertPreCommitResultDto(convert(answer, new TypeReference<>() {
		}), uploadData.keySet());
	}

	@Override
	public IdePreCommitResult pollPreCommit3Result(String projectId, String token, Collection<CodePath> allPaths)
			throws NetworkExceptionBase {
		// The token is a URL-encoded path segment; not-found answers are not expected here and
		// become ServerErrorException.
		PreCommit3Result67Dto dto = convert(send(get(project(projectId, "pre-commit", token))),
				new TypeReference<>() {
				});
		return Version67DtoConversionUtils.convertPreCommitResultDto(dto, allPaths);
	}

	@Override
	public boolean clearPreCommitBranch(String projectId, String commit, String branch)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// DELETE with branch and commit as query parameters; a null value for either would be left
		// out.
		HttpRequest.Builder request = request(project(projectId, "pre-commit"), "branch", branch, "commit", commit)
				.DELETE();
		return send(request, ProjectNotFoundException.class, ProjectNotFoundException.class).path("success")
				.asBoolean();
	}

	@Override
	public IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase {
		// Missing limit fields read as 0 through path and asInt.
		JsonNode answer = send(get("pre-commit-limits"));
		return new IdePreCommitServerLimits(answer.path("maxPreCommitFileCount").asInt(),
				answer.path("maxPreCommitFileSize").asInt());
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String projectId) throws NetworkExceptionBase {
		return send(get(project(projectId, "sap-system"))).path("sapSystemId").asText();
	}

	@Override
	public String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase {
		// Posts an empty JSON object; the SAP system id is an encoded segment under "sap", not
		// under a project.
		return send(post(Map.of(), path("sap", sapSystemId, "syncs"))).path("syncId").asText();
	}

	@Override
	public boolean isSynchronizingAbapProjects(String sapSystemId, String syncId) throws NetworkExceptionBase {
		// A missing field reads as false, meaning no sync is reported as running.
		return send(get(path("sap", sapSystemId, "syncs", syncId))).path("synchronizing").asBoolean();
	}

	@Override
	public EResourceType getResourceType(String projectId, @Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		JsonNode answer = send(
				get(project(projectId, "resource-type"), "path", codePath.toRootlessString(), "branch", branch),
				ProjectNotFoundException.class, BranchNotFoundException.class);
		// valueOf needs the exact constant name; an unknown or missing type throws
		// IllegalArgumentException, which is not turned into a ServerErrorException.
		return EResourceType.valueOf(answer.path("type").asText());
	}

	/** The API path of the given segments, each URL-encoded. */
	private static String path(String... segments) {
		// Each segment is encoded on its own, so a slash inside an id stays within one segment:
		// "a/b" becomes "a%2Fb".
		StringJoiner path = new StringJoiner("/");
		for (String segment : segments) {
			path.add(encode(segment));
		}
		return path.toString();
	}

	private static String project(String projectId, String... segments) {
		// For example, project("p", "findings") gives "projects/p/findings"; with no segments the
		// result ends in a slash.
		return path("projects", projectId) + "/" + path(segments);
	}

	private static String encode(String value) {
		// URLEncoder applies form encoding, so a space becomes "+".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** A request to the API path with the given query parameters (name, value, ...); null values are left out. */
	private HttpRequest.Builder request(String path, @Nullable String... parameters) {
		// setEmptyValue drops the '?' when no parameter survives, so a call without values yields
		// the bare path.
		StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
		// Parameters come in name and value pairs; ("branch", null, "recursive", "true") gives
		// "?recursive=true".
		for (int i = 0; i < parameters.length; i += 2) {
			if (parameters[i + 1] != null) {
				query.add(encode(parameters[i]) + "=" + encode(parameters[i + 1]));
			}
		}
		// The Accept header asks for JSON, which send parses from every 200 answer.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl + path + query))
				.timeout(REQUEST_TIMEOUT).header("Authorization", authorization).header("Accept", "application/json");
		if (!userAgent.isEmpty()) {
			request.header("User-Agent", userAgent);
		}
		// Adds Proxy-Authorization only when a proxy is configured and its credentials yield a
		// header.
		Optional.ofNullable(proxy).flatMap(ProxyCredentials::getProxyAuthHeader)
				.ifPresent(header -> request.header("Proxy-Authorization", header));
		return request;
	}

	private HttpRequest.Builder get(String path, @Nullable String... parameters) {
		return request(path, parameters).GET();
	}

	private HttpRequest.Builder post(Object body, String path, @Nullable String... parameters)
			throws NetworkExceptionBase {
		BodyPublisher publisher;
		try {
			// A serialization failure is rethrown unchecked, so callers do not see it as a network
			// failure.
			publisher = BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
		return request(path, parameters).header("Content-Type", "application/json").POST(publisher);
	}

	/**
	 * Converts an already parsed tree to the target type; a shape mismatch, such as an object
	 * where a list is expected, makes Jackson throw IllegalArgumentException, reported as a
	 * ServerErrorException.
	 */
	private static <T> T convert(JsonNode answer, TypeReference<T> type) throws ServerErrorException {
		try {
			return MAPPER.convertValue(answer, type);
		} catch (IllegalArgumentException e) {
			throw new ServerErrorException("Unexpected answer of the server: " + e.getMessage());
		}
	}

	/** Sends a request whose not-found answers are not expected. */
	private JsonNode send(HttpRequest.Builder request) throws NetworkExceptionBase {
		// Passing ServerErrorException as both expected classes turns any 404 into a
		// ServerErrorException: a not-found error of another kind is rethrown as one with its
		// message.
		return send(request, ServerErrorException.class, ServerErrorException.class);
	}

	/**
	 * Sends the request and returns the JSON answer. A 404 answer naming an error the call expects (expected1 or
	 * expected2) throws that error's exception; other failures throw a {@link NetworkExceptionBase}.
	 */
	private <E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> JsonNode send(HttpRequest.Builder request,
			Class<E1> expected1, Class<E2> expected2) throws NetworkExceptionBase, E1, E2 {
		HttpRequest httpRequest = request.build();
		// Only the method and URI reach the debug log, so the authorization header stays out of
		// it; the query string does appear.
		LOGGER.debug("{} {}", httpRequest.method(), httpRequest.uri());
		HttpResponse<String> response = exchange(httpRequest);
		switch (response.statusCode()) {
		case 200:
			try {
				// The parsed tree is returned as is; each caller reads it with path or convert.
				return MAPPER.readTree(response.body());
			} catch (JsonProcessingException e) {
				// A 200 answer whose body is not valid JSON counts as a server error.
				throw new ServerErrorException("Unreadable answer of the server: " + e.getMessage());
			}
		case 401:
			// A 401 means the credentials were rejected, whichever call was made.
			throw new NotAuthorizedException("The server refused the user name or access key.");
		case 407:
			// A 407 comes from the proxy, not from the server.
			throw new ProxyConnectionException("The proxy refused the credentials.", null);
		case 404:
			// toNotFoundException first turns the body into the matching exception, and only then
			// are the call's expectations checked.
			ApiExceptionBase notFound = toNotFoundException(response.body());
			// isInstance plus cast rethrows the exception under its declared type parameter, so
			// the checked exception stays visible as E1.
			if (expected1.isInstance(notFound)) {
				throw expected1.cast(notFound);
			}
			if (expected2.isInstance(notFound)) {
				throw expected2.cast(notFound);
			}
			// The call does not expect this error: it is reported as the server's error.
			throw new ServerErrorException(notFound.getMessage());
		default:
			// Any other status, including other 2xx codes and redirects, is an error carrying the
			// status, URI and body.
			throw new ServerErrorException(
					"The server answered " + response.statusCode() + " to " + httpRequest.uri() + ": " + response.body());
		}
	}

	/**
	 * Reads the 404 body's "error" field and takes the id from "project", "branch" or "typeId"; a
	 * non-JSON body or an unknown error kind gives a ServerErrorException.
	 */
	private static ApiExceptionBase toNotFoundException(String body) {
		JsonNode error;
		try {
			error = MAPPER.readTree(body);
		} catch (JsonProcessingException e) {
			return new ServerErrorException("Not found: " + body);
		}
		switch (error.path("error").asText()) {
		case "PROJECT_NOT_FOUND":
			return new ProjectNotFoundException(error.path("project").asText());
		case "BRANCH_NOT_FOUND":
			return new BranchNotFoundException(error.path("branch").asText());
		case "CHECK_DESCRIPTION_NOT_FOUND":
			return new CheckDescriptionNotFoundException(error.path("typeId").asText());
		default:
			// A missing message field yields just "Not found: ".
			return new ServerErrorException("Not found: " + error.path("message").asText());
		}
	}

	private HttpResponse<String> exchange(HttpRequest request) throws NetworkExceptionBase {
		try {
			// The body is decoded as UTF-8, whatever charset the answer declares.
			return httpClient.send(request, BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Some IOExceptions have no message, so their toString is used instead.
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			// Checked first because a TLS failure can be wrapped in other IOExceptions, so the
			// whole cause chain is searched.
			if (Throwables.getCausalChain(e).stream().anyMatch(SSLException.class::isInstance)) {
				throw new SslConnectionException("TLS connection failed: " + message, e);
			}
			// With a proxy configured, connect refusals and timeouts are blamed on the proxy,
			// since the proxy selector routes every connection through it. Without a proxy, these
			// and all other IO errors mean the server is unreachable.
			boolean connectFailure = e instanceof ConnectException || e instanceof HttpTimeoutException;
			if (connectFailure && proxy != null) {
				throw new ProxyConnectionException("Cannot connect through the proxy: " + message, e);
			}
			throw new ServerUnreachableException("Cannot reach the server: " + message, e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching InterruptedException clears, so callers
			// further up can still see it.
			Thread.currentThread().interrupt();
			throw new ServerUnreachableException("Interrupted while waiting for the server.", e);
		}
	}

	/**
	 * Lists the base URL, the redacted authorization, the user agent and the proxy; the HTTP
	 * client itself is left out.
	 */
	@Override
	public String toString() {
		// Not reflective: the authorization header carries the access key.
		return MoreObjects.toStringHelper(this).add("apiUrl", apiUrl)
				.add("authorization", IdeToStringHelpers.redacted(authorization)).add("userAgent", userAgent)
				.add("proxy", proxy).toString();
	}
}
