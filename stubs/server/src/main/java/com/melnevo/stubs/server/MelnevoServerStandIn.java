package com.melnevo.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stands in for the Melnevo server (a host program that cannot be had): a small HTTP server on 127.0.0.1 that does
 * the work of the calls the plug-in's client makes on the data of a JSON file. Its licence query always answers that
 * the server holds no valid licence. Start: {@code MelnevoServerStandIn --port N data.json} (port 0: a free port).
 *
 * <h2>Protocol</h2> Base {@code <server URL>/api/}; bodies are JSON in UTF-8. Every call but {@code GET version}
 * needs HTTP Basic with a user name and its access key, else 401 (no body). Path segments and query values are
 * URL-encoded (java.net.URLEncoder). File and folder paths are project-relative and rootless ({@code src/a/B.java};
 * {@code ""} is the project's root). A missing or empty {@code branch} means the project's default branch.
 *
 * <pre>
 * GET    version                                 {"version":"6.9.0"}
 * GET    license                                 {"valid":false}
 * GET    projects                                ["demo",...]
 * GET    pre-commit-limits                       {"maxPreCommitFileCount":n,"maxPreCommitFileSize":n}
 * GET    projects/{p}/branches                   ["main",...]
 * GET    projects/{p}/default-branch             {"branch":"main"}
 * GET    projects/{p}/findings?path=&amp;branch=&amp;timestamp=&amp;recursive=&amp;caseInsensitive=&amp;includeFlagged=
 *        {"findings":[F...],"nonBlacklistedFindingsCount":n,"toleratedFindingsCount":n,"falsePositivesCount":n}
 *        the findings of the file at path, or (recursive=true) of all files at or below it; timestamp (epoch ms):
 *        only findings born until then; flagged findings are counted, but listed only if includeFlagged=true
 * POST   projects/{p}/findings/{id}/flag         body {"flag":"TOLERATED"|"FALSE_POSITIVE","user":u,"timestamp":t,
 *        "branch":b,"rationale":r}               {"success":false if there is no such finding}
 * GET    projects/{p}/check-descriptions/{typeId} {"name":..,"description":..}
 * POST   projects/{p}/project-mappings?branch=   body ["name",...]   [{"fullFilePath":path},...]: the files whose
 *        path is a name or ends with "/" + name
 * GET    projects/{p}/resource-type?path=&amp;branch= {"type":"FILE"|"FOLDER"|"UNKNOWN"}
 * POST   projects/{p}/pre-commit?branch=         body {path: content, or null for a deletion}   P (pending)
 * GET    projects/{p}/pre-commit/{token}         P
 * DELETE projects/{p}/pre-commit?branch=&amp;commit= {"success":false if there was no pre-commit branch}
 * GET    projects/{p}/sap-system                 {"sapSystemId":"S4H"}
 * POST   sap/{sapSystemId}/syncs                 {"syncId":..}
 * GET    sap/{sapSystemId}/syncs/{syncId}        {"synchronizing":bool}
 *
 * F: {"id","assessment":"RED"|"YELLOW","message","groupName","categoryName","typeId",
 *     "birth":{"branchName","timestamp"},"location":L,"secondaryLocations":[L...]}
 * L: {"type":"TextRegion","uniformPath","rawStartLine","rawEndLine"} (1-based, inclusive) or {"type":"File","uniformPath"}
 * P: {"token": t while pending, null once final, "findings":[F...] of the uploaded files, "error": null or a text}
 * 404: {"error":"PROJECT_NOT_FOUND","project":p} | {"error":"BRANCH_NOT_FOUND","branch":b}
 *    | {"error":"CHECK_DESCRIPTION_NOT_FOUND","typeId":t} | {"error":"NOT_FOUND","message":..}
 * </pre>
 *
 * Pre-commit: the upload goes to the user's pre-commit branch of the given branch, named
 * {@code "$pre-commit-" + user + "-" + (branch or the project's default branch)} (the plug-in's PreCommitUtils
 * rule), which starts as a copy of that branch, or of the default branch for a branch the server does not know.
 * A poll answers all findings of the uploaded files there: those of the base branch but for the type
 * {@value #TODO_TYPE_ID}, which each uploaded line containing {@code TODO} gives anew (YELLOW). DELETE removes the
 * pre-commit branch (whatever the commit).
 *
 * <h2>Data</h2>
 *
 * <pre>
 * {"version", "users":{name:accessKey}, "maxPreCommitFileCount", "maxPreCommitFileSize",
 *  "preCommitPendingPolls": polls that still answer pending, "preCommitError": if set, every poll answers it,
 *  "sapSyncPolls": polls a sync reports synchronizing, "checks":{typeId:{"name","description"}},
 *  "projects":{id:{"defaultBranch", "sapSystemId"?, "branches":{name:{"files":[path...],
 *    "findings":[{"id","assessment","message","typeId","group"?,"category"?,"path","lines":[first,last]?,"born"}]}}}}}
 * </pre>
 *
 * Changes (flags, pre-commit branches) live in memory only.
 */
public final class MelnevoServerStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String TODO_TYPE_ID = "melnevo.todo";

	private final HttpServer server;
	private final ObjectNode data;
	/** Pre-commit jobs by token: project, polls left and findings. */
	private final Map<String, ObjectNode> preCommits = new HashMap<>();
	/** Polls left by "sapSystemId/syncId". */
	private final Map<String, Integer> syncs = new HashMap<>();
	private int lastFindingNumber;

	private MelnevoServerStandIn(HttpServer server, ObjectNode data) {
		this.server = server;
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3 || !args[0].equals("--port")) {
			System.err.println("Usage: MelnevoServerStandIn --port N data.json");
			System.exit(2);
		}
		MelnevoServerStandIn standIn = start(Integer.parseInt(args[1]), Path.of(args[2]));
		System.out.println("Melnevo server stand-in at http://127.0.0.1:" + standIn.getPort());
	}

	/** Starts serving the data on the port of 127.0.0.1 (0: a free port). */
	public static MelnevoServerStandIn start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		MelnevoServerStandIn standIn = new MelnevoServerStandIn(server, (ObjectNode) MAPPER.readTree(data.toFile()));
		server.createContext("/api/", standIn::handle);
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonNode answer;
		try {
			answer = route(exchange);
		} catch (Failure failure) {
			status = failure.status;
			answer = failure.body;
		} catch (RuntimeException | IOException e) {
			status = 500;
			answer = error("INTERNAL").put("message", e.toString());
		}
		byte[] body = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JsonNode route(HttpExchange exchange) throws IOException {
		List<String> segments = Arrays
				.stream(exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/"))
				.map(MelnevoServerStandIn::decode).toList();
		if (segments.equals(List.of("version"))) {
			return object().put("version", data.path("version").asText());
		}
		String user = authenticate(exchange);
		Map<String, String> parameters = query(exchange.getRequestURI().getRawQuery());
		StringBuilder shape = new StringBuilder(exchange.getRequestMethod());
		for (int i = 0; i < segments.size(); i++) {
			shape.append(i == 0 ? " " : "/").append(i == 1 || i == 3 ? "*" : segments.get(i));
		}
		ObjectNode project = segments.get(0).equals("projects") && segments.size() > 1 ? project(segments.get(1))
				: null;
		switch (shape.toString()) {
		case "GET license":
			return object().put("valid", false);
		case "GET projects":
			return names(data.path("projects"));
		case "GET pre-commit-limits":
			return object().put("maxPreCommitFileCount", data.path("maxPreCommitFileCount").asInt(Integer.MAX_VALUE))
					.put("maxPreCommitFileSize", data.path("maxPreCommitFileSize").asInt(Integer.MAX_VALUE));
		case "GET projects/*/branches":
			return names(project.path("branches"));
		case "GET projects/*/default-branch":
			return object().put("branch", project.path("defaultBranch").asText());
		case "GET projects/*/findings":
			return findings(branchName(project, parameters.get("branch")), branch(project, parameters.get("branch")),
					parameters);
		case "POST projects/*/findings/*/flag": {
			JsonNode flag = MAPPER.readTree(exchange.getRequestBody());
			boolean found = false;
			for (JsonNode finding : branch(project, flag.path("branch").asText(null)).path("findings")) {
				if (finding.path("id").asText().equals(segments.get(3))) {
					((ObjectNode) finding).put("flag", flag.path("flag").asText()).put("rationale",
							flag.path("rationale").asText());
					found = true;
				}
			}
			return object().put("success", found);
		}
		case "GET projects/*/check-descriptions/*": {
			JsonNode check = data.path("checks").path(segments.get(3));
			if (check.isMissingNode()) {
				throw new Failure(404, error("CHECK_DESCRIPTION_NOT_FOUND").put("typeId", segments.get(3)));
			}
			return check;
		}
		case "POST projects/*/project-mappings": {
			ArrayNode mappings = MAPPER.createArrayNode();
			for (JsonNode name : MAPPER.readTree(exchange.getRequestBody())) {
				for (JsonNode file : branch(project, parameters.get("branch")).path("files")) {
					if (file.asText().equals(name.asText()) || file.asText().endsWith("/" + name.asText())) {
						mappings.addObject().put("fullFilePath", file.asText());
					}
				}
			}
			return mappings;
		}
		case "GET projects/*/resource-type": {
			String path = parameters.getOrDefault("path", "");
			String type = path.isEmpty() ? "FOLDER" : "UNKNOWN";
			for (JsonNode file : branch(project, parameters.get("branch")).path("files")) {
				if (file.asText().equals(path)) {
					type = "FILE";
				} else if (file.asText().startsWith(path + "/")) {
					type = "FOLDER";
				}
			}
			return object().put("type", type);
		}
		case "POST projects/*/pre-commit":
			return requestPreCommit(segments.get(1), project, user, parameters.get("branch"),
					MAPPER.readTree(exchange.getRequestBody()));
		case "GET projects/*/pre-commit/*":
			return pollPreCommit(segments.get(1), segments.get(3));
		case "DELETE projects/*/pre-commit":
			return object().put("success", ((ObjectNode) project.get("branches"))
					.remove(preCommitBranchName(user, branchName(project, parameters.get("branch")))) != null);
		case "GET projects/*/sap-system":
			if (!project.hasNonNull("sapSystemId")) {
				throw notFound("Project " + segments.get(1) + " has no SAP system");
			}
			return object().put("sapSystemId", project.get("sapSystemId").asText());
		case "POST sap/*/syncs": {
			boolean known = false;
			for (JsonNode each : data.path("projects")) {
				known |= each.path("sapSystemId").asText().equals(segments.get(1));
			}
			if (!known) {
				throw notFound("No project of SAP system " + segments.get(1));
			}
			String syncId = UUID.randomUUID().toString();
			syncs.put(segments.get(1) + "/" + syncId, data.path("sapSyncPolls").asInt());
			return object().put("syncId", syncId);
		}
		case "GET sap/*/syncs/*": {
			Integer pollsLeft = syncs.get(segments.get(1) + "/" + segments.get(3));
			if (pollsLeft == null) {
				throw notFound("No sync " + segments.get(3));
			}
			syncs.put(segments.get(1) + "/" + segments.get(3), Math.max(0, pollsLeft - 1));
			return object().put("synchronizing", pollsLeft > 0);
		}
		default:
			throw notFound("No call " + shape);
		}
	}

	private static JsonNode findings(String branchName, JsonNode branch, Map<String, String> parameters) {
		boolean recursive = Boolean.parseBoolean(parameters.get("recursive"));
		boolean caseInsensitive = Boolean.parseBoolean(parameters.get("caseInsensitive"));
		String path = caseInsensitive ? parameters.getOrDefault("path", "").toLowerCase(Locale.ROOT)
				: parameters.getOrDefault("path", "");
		long until = parameters.containsKey("timestamp") ? Long.parseLong(parameters.get("timestamp")) : Long.MAX_VALUE;
		ArrayNode findings = MAPPER.createArrayNode();
		Map<String, Integer> counts = new HashMap<>();
		for (JsonNode finding : branch.path("findings")) {
			String file = caseInsensitive ? finding.path("path").asText().toLowerCase(Locale.ROOT)
					: finding.path("path").asText();
			boolean matches = file.equals(path) || recursive && (path.isEmpty() || file.startsWith(path + "/"));
			if (!matches || finding.path("born").asLong() > until) {
				continue;
			}
			String flag = finding.path("flag").asText("");
			counts.merge(flag, 1, Integer::sum);
			if (flag.isEmpty() || Boolean.parseBoolean(parameters.get("includeFlagged"))) {
				findings.add(render(finding, branchName));
			}
		}
		ObjectNode answer = object().put("nonBlacklistedFindingsCount", counts.getOrDefault("", 0))
				.put("toleratedFindingsCount", counts.getOrDefault("TOLERATED", 0))
				.put("falsePositivesCount", counts.getOrDefault("FALSE_POSITIVE", 0));
		answer.set("findings", findings);
		return answer;
	}

	/** A finding of the data in the protocol's form. */
	private static ObjectNode render(JsonNode finding, String branchName) {
		ObjectNode answer = object().put("id", finding.path("id").asText())
				.put("assessment", finding.path("assessment").asText()).put("message", finding.path("message").asText())
				.put("groupName", finding.path("group").asText("General"))
				.put("categoryName", finding.path("category").asText("General"))
				.put("typeId", finding.path("typeId").asText());
		answer.putObject("birth").put("branchName", branchName).put("timestamp", finding.path("born").asLong());
		ObjectNode location = answer.putObject("location").put("type", "File").put("uniformPath",
				finding.path("path").asText());
		if (finding.has("lines")) {
			location.put("type", "TextRegion").put("rawStartLine", finding.path("lines").path(0).asInt())
					.put("rawEndLine", finding.path("lines").path(1).asInt());
		}
		answer.putArray("secondaryLocations");
		return answer;
	}

	private JsonNode requestPreCommit(String projectId, ObjectNode project, String user, String branch,
			JsonNode uploads) {
		String name = preCommitBranchName(user, branchName(project, branch));
		ObjectNode branches = (ObjectNode) project.get("branches");
		ObjectNode preCommitBranch = (ObjectNode) branches.get(name);
		if (preCommitBranch == null) {
			// A branch the server does not know yet (a new local branch) starts from the default branch.
			boolean known = project.path("branches").has(branchName(project, branch));
			preCommitBranch = branch(project, known ? branch : null).deepCopy();
			branches.set(name, preCommitBranch);
		}
		ArrayNode files = preCommitBranch.withArrayProperty("files");
		ArrayNode findings = preCommitBranch.withArrayProperty("findings");
		ArrayNode uploadedFindings = MAPPER.createArrayNode();
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, JsonNode>> it = uploads.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> upload = it.next();
			String path = upload.getKey();
			removeIf(files, file -> file.asText().equals(path));
			boolean deleted = upload.getValue().isNull();
			// The base branch's findings of a changed file stay; only its TODO findings are found anew.
			removeIf(findings, finding -> finding.path("path").asText().equals(path)
					&& (deleted || finding.path("typeId").asText().equals(TODO_TYPE_ID)));
			if (deleted) {
				continue;
			}
			files.add(path);
			String[] lines = upload.getValue().asText().split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].contains("TODO")) {
					ObjectNode finding = findings.addObject().put("id", "todo-" + ++lastFindingNumber)
							.put("assessment", "YELLOW").put("message", "Open TODO: " + lines[i].trim())
							.put("typeId", TODO_TYPE_ID).put("group", "Comments").put("category", "Documentation")
							.put("path", path).put("born", now);
					finding.putArray("lines").add(i + 1).add(i + 1);
				}
			}
			for (JsonNode finding : findings) {
				if (finding.path("path").asText().equals(path)) {
					uploadedFindings.add(render(finding, name));
				}
			}
		}
		String token = UUID.randomUUID().toString();
		ObjectNode job = object().put("project", projectId).put("pollsLeft", data.path("preCommitPendingPolls").asInt());
		job.set("findings", uploadedFindings);
		preCommits.put(token, job);
		return object().put("token", token);
	}

	private JsonNode pollPreCommit(String projectId, String token) {
		ObjectNode job = preCommits.get(token);
		if (job == null || !job.path("project").asText().equals(projectId)) {
			throw notFound("No pre-commit " + token);
		}
		if (data.hasNonNull("preCommitError")) {
			return object().putNull("token").put("error", data.get("preCommitError").asText());
		}
		int pollsLeft = job.path("pollsLeft").asInt();
		if (pollsLeft > 0) {
			job.put("pollsLeft", pollsLeft - 1);
			return object().put("token", token);
		}
		ObjectNode answer = object().putNull("token");
		answer.set("findings", job.get("findings"));
		return answer;
	}

	/** The plug-in's rule (PreCommitUtils.getPreCommit3BranchName). */
	private static String preCommitBranchName(String user, String baseBranch) {
		return "$pre-commit-" + user + "-" + (baseBranch == null ? "default" : baseBranch);
	}

	private ObjectNode project(String projectId) {
		JsonNode project = data.path("projects").get(projectId);
		if (project == null) {
			throw new Failure(404, error("PROJECT_NOT_FOUND").put("project", projectId));
		}
		return (ObjectNode) project;
	}

	private static String branchName(ObjectNode project, String branch) {
		return branch == null || branch.isEmpty() ? project.path("defaultBranch").asText() : branch;
	}

	private static ObjectNode branch(ObjectNode project, String branch) {
		JsonNode node = project.path("branches").get(branchName(project, branch));
		if (node == null) {
			throw new Failure(404, error("BRANCH_NOT_FOUND").put("branch", branchName(project, branch)));
		}
		return (ObjectNode) node;
	}

	/** The user whose access key the request carries; else a 401 failure. */
	private String authenticate(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] userAndKey = new String(Base64.getDecoder().decode(header.substring("Basic ".length())),
					StandardCharsets.UTF_8).split(":", 2);
			if (userAndKey.length == 2 && userAndKey[1].equals(data.path("users").path(userAndKey[0]).asText(null))) {
				return userAndKey[0];
			}
		}
		throw new Failure(401, null);
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				query.put(decode(nameAndValue[0]), nameAndValue.length > 1 ? decode(nameAndValue[1]) : "");
			}
		}
		return query;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/** The field names of the object, as an array. */
	private static ArrayNode names(JsonNode object) {
		ArrayNode names = MAPPER.createArrayNode();
		object.fieldNames().forEachRemaining(names::add);
		return names;
	}

	private static void removeIf(ArrayNode array, Predicate<JsonNode> predicate) {
		for (int i = array.size() - 1; i >= 0; i--) {
			if (predicate.test(array.get(i))) {
				array.remove(i);
			}
		}
	}

	private static ObjectNode object() {
		return MAPPER.createObjectNode();
	}

	private static ObjectNode error(String code) {
		return object().put("error", code);
	}

	private static Failure notFound(String message) {
		return new Failure(404, error("NOT_FOUND").put("message", message));
	}

	/** An error answer: the HTTP status and the JSON body (or none). */
	private static final class Failure extends RuntimeException {

		private final int status;
		private final JsonNode body;

		private Failure(int status, JsonNode body) {
			super(null, null, false, false);
			this.status = status;
			this.body = body;
		}
	}
}
