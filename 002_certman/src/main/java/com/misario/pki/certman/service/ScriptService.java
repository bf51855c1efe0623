/*
 * Keeps stored scripts in a repository and runs them as local processes. Adds and updates go
 * through mergeAndValidate, which stamps upload details and a SHA-256 hash. Before a run,
 * runScript writes the stored contents into the script directory whenever the file there is
 * missing or its hash differs. For PowerShell scripts it also copies in a module file and a config
 * file holding the API URL. It then builds the command line, which may create a per-run API token,
 * starts the process and returns a future exit code. The token is revoked on exit, on timeout and
 * on failure. A URL-change listener deletes the config file, and cleanUpOrphanScripts removes
 * unreferenced files named like script IDs.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.controller.SettingsController;
import com.misario.pki.certman.event.SystemUrlChangedEvent;
import com.misario.pki.certman.model.script.Script;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.repositories.ScriptRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.token.TokenProvider;
import com.misario.pki.certman.utils.token.TokenUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.bson.types.ObjectId;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring service whose dependencies all come in through the constructor and are held in final
 * fields.
 */
@Service
public class ScriptService {

    private final ScriptRepository scriptRepository;
    private final MongoUserDetailsService userService;
    /**
     * Supplies the server's local directory, which is used to resolve a relative script path and
     * to find the PowerShell module.
     */
    private final SettingsController settingsController;
    /**
     * Stores the per-run API tokens and revokes them once a run ends.
     */
    private final ApiTokenService apiTokenService;
    private final JwtTokenProvider jwtTokenProvider;

    public ScriptService(
            ScriptRepository scriptRepository,
            MongoUserDetailsService userService,
            SettingsController settingsController,
            ApiTokenService apiTokenService,
            JwtTokenProvider jwtTokenProvider) {
        this.scriptRepository = scriptRepository;
        this.userService = userService;
        this.settingsController = settingsController;
        this.apiTokenService = apiTokenService;
        this.jwtTokenProvider = jwtTokenProvider;
    }

    public List<Script> getAllScripts() {
        return scriptRepository.findAll();
    }

    public Set<String> getSupportedTypes() {
        return Script.SCRIPT_TYPES;
    }

    /**
     * A missing ID is reported as HTTP 422 rather than as an empty result.
     */
    public Script getScript(String id) {
        return scriptRepository
                .findById(id)
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.UNPROCESSABLE_ENTITY, "There is no Script with ID " + id));
    }

    /**
     * A null updater makes mergeAndValidate treat the script as new: it clears the caller-supplied
     * upload fields, then stamps and hashes the script before insert.
     */
    public Script addScript(Script script) {
        return scriptRepository.insert(mergeAndValidate(script, null));
    }

    public Script updateScript(String id, Script newScript) {
        Script currentScript = scriptRepository.findById(id).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no Script with ID " + id));

        // mergeAndValidate copies newScript into currentScript in place, so its return value is
        // not needed here.
        mergeAndValidate(currentScript, newScript);

        return scriptRepository.save(currentScript);
    }

    public void deleteScript(String id) {
        // Checked first so that deleting an unknown ID gives a 422 instead of doing nothing.
        if (!scriptRepository.existsById(id))
            throw new ResponseStatusException(
                    HttpStatus.UNPROCESSABLE_ENTITY, "A Script with ID " + id + " was not found");
        scriptRepository.deleteById(id);
    }



    /* -------------------- Running -------------------- */

    public static final String CERTDOG_PS_MODULE_FILE_NAME = "certdog-module.psm1";
    public static final String CERTDOG_PS_MODULE_CONFIG_FILE_NAME = "apiurl.conf";

    /**
     * An absolute configured path is used as it is; a relative one is resolved against the parent
     * of the server's local directory. For example, the setting "scripts" with local dir
     * "/opt/app/work" gives "/opt/app/scripts". Path.of may throw InvalidPathException.
     */
    public Path scriptDirectory() throws InvalidPathException {
        Path scriptPath = Path.of(CmSettings.GetCurrentVersion().getScriptPath());
        if (scriptPath.isAbsolute()) return scriptPath;
        Path tomcat = Path.of(settingsController.getServerDetails().getLocalDir());
        return tomcat.getParent().resolve(scriptPath);
    }

    public Path pathOfScript(Script script) {
        return scriptDirectory().resolve(script.getFullFileName());
    }

    /**
     * @param id The unique ID of the script
     * @param arguments The command line arguments to pass
     * @param tokenProvider The TokenProvider to use when replacing tokens
     * @param getApiTokenUser A method accepting the TokenProvider resource type and returning the user that owns the
     *                        generated API token
     * @param resource The resource to pass when replacing tokens
     * @param allowBlocking True to allow a blocking call to {@link Process#waitFor()} before returning a future
     * @return The future containing the exit code of the script, or null if there was an error before running the
     * script.
     * @param <T> The type of the resource passed to the token provider
     */
    public <T> CompletableFuture<Integer> runScript(
            String id,
            String[] arguments,
            TokenProvider<T> tokenProvider,
            Function<T, Optional<CertManUser>> getApiTokenUser,
            T resource,
            boolean allowBlocking) {
        // Reloads the script by ID, so the run uses the stored contents and hash rather than a
        // copy held by the caller.
        Optional<Script> maybeScript = scriptRepository.findById(id);
        if (maybeScript.isEmpty()) {
            KLogger.Write(String.format("Unable to run script with ID: %s, as it no longer exists", id), KLogger.LOG_LEVEL_WARN);
            return null;
        }
        Script script = maybeScript.get();

        // PowerShell scripts need the module and its API URL config in the script directory first;
        // if either cannot be written, the run is abandoned with null.
        if (script.getType().equals("PowerShell")) {
            try {
                ensurePowerShellModuleAvailable();
            } catch (IOException | InvalidPathException e) {
                KLogger.Write(String.format("Unable to write Certdog PowerShell module to scripts folder while running " +
                        "script with ID: %s: %s", id, e), KLogger.LOG_LEVEL_ERROR);
                return null;
            }
        }
        // Writes the stored contents to disk if the file is missing or stale; false means the file
        // could not be checked or written.
        if (!ensureScriptIsUpToDate(script)) {
            return null;
        }

        // Building the command replaces placeholders in the arguments and may create an API token
        // on the way; null means the script type has no processor.
        CommandAndToken commandAndToken = getScriptCommand(script, arguments, tokenProvider, getApiTokenUser, resource);

        if (commandAndToken == null) return null;

        List<String> command = commandAndToken.command();
        Optional<ApiToken> apiToken = commandAndToken.token();

        // The token value is masked as [APITOKEN] so the secret does not reach the debug log.
        if (apiToken.isPresent()) {
            String filteredCommand = String.join(" ", command)
                    .replace(apiToken.get().getToken(), "[APITOKEN]");
            KLogger.Write("Running script '" + script.getName() + "'. Command: " + filteredCommand, KLogger.LOG_LEVEL_DEBUG);
        } else {
            KLogger.Write("Running script '" + script.getName() + "'. Command: " + String.join(" ", command), KLogger.LOG_LEVEL_DEBUG);
        }

        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command)
                    .directory(scriptDirectory().toFile())
                    .redirectErrorStream(true);

            // The child process gets an empty environment, so it sees only its arguments and its
            // working directory, which is the script directory.
            processBuilder.environment().clear();

            Process process = processBuilder.start();

            // The reader thread appends while another thread logs it, so the buffer is synchronised
            StringBuffer output = new StringBuffer();

            // Drains the merged stdout/stderr stream on a pool thread so the process is not held
            // up by a full pipe; the loop ends at end of stream. This future is not kept.
            CompletableFuture.supplyAsync(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    reader.lines().forEach(line -> {
                        output.append(line);
                        output.append(System.lineSeparator());
                    });
                } catch (IOException ignored) {
                }
                return null;
            });
            if (allowBlocking) {
                // Blocking mode waits up to the sync limit here before handing the wait off to an
                // asynchronous future.
                boolean exited = process.waitFor(
                        CmSettings.GetCurrentVersion().getScriptSyncLimitSeconds(), TimeUnit.SECONDS);
                if (exited) {
                    apiToken.ifPresent(token -> apiTokenService.revokeToken(token.getId()));
                    int exitValue = process.exitValue();
                    logScriptExit(script, exitValue, output.toString());
                    return CompletableFuture.completedFuture(exitValue);
                }
                // Return null as the script has timed out
                if (CmSettings.GetCurrentVersion().getScriptSyncLimitSeconds() ==
                        CmSettings.GetCurrentVersion().getScriptTotalLimitSeconds()) {
                    apiToken.ifPresent(token -> apiTokenService.revokeToken(token.getId()));
                    process.destroyForcibly();
                    logScriptExit(script, null, output.toString());
                    return CompletableFuture.completedFuture(null);
                }
            }
            // Time left for the asynchronous wait, e.g. total 300 s and sync 60 s gives 240 s when
            // blocking, or the full 300 s otherwise.
            int remainingSeconds = CmSettings.GetCurrentVersion().getScriptTotalLimitSeconds();
            if (allowBlocking) {
                remainingSeconds -= CmSettings.GetCurrentVersion().getScriptSyncLimitSeconds();
            }
            // onExit completes when the process ends; orTimeout fails it with a TimeoutException
            // after the remaining seconds. handle runs in both cases, revokes the token and
            // returns the exit code, or null for a timeout (process killed) or any other error.
            return process
                    .onExit()
                    .orTimeout(remainingSeconds, TimeUnit.SECONDS)
                    .<Integer>handle((result, ex) -> {
                        apiToken.ifPresent(token -> apiTokenService.revokeToken(token.getId()));

                        Integer exitCode;
                        if (ex == null) {
                            exitCode = process.exitValue();
                        } else {
                            if (ex instanceof TimeoutException) {
                                process.destroyForcibly();
                            } else {
                                KLogger.Write("Unexpected error while running script: " + ex.getMessage(), KLogger.LOG_LEVEL_DEBUG);
                            }
                            exitCode = null;
                        }
                        logScriptExit(script, exitCode, output.toString());
                        return exitCode;
                    });
        } catch (Exception e) {
            // Covers failures such as start, waitFor interruption or path resolution. It revokes
            // any token and returns a failed future, unlike the null returned for errors found
            // before launch.
            apiToken.ifPresent(token -> apiTokenService.revokeToken(token.getId()));
            KLogger.Write("Script '" + script.getId() + "'. There was an error while running the script. Error: " + e.getMessage(), KLogger.LOG_LEVEL_DEBUG);
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Builds the format string and its arguments side by side, so '%' inside the name or the
     * output is never read as a format directive. A null exit value is logged as a timeout; e.g.
     * "Backup", code 0 and empty output give "Script 'Backup' exited with code 0 with no output."
     */
    private void logScriptExit(Script script, Integer exitValue, String output) {
        List<Object> formatArgs = new ArrayList<>();
        String message = "Script '%s' ";
        formatArgs.add(script.getName());
        if (exitValue == null) {
            message += "timed out ";
        } else {
            message += "exited with code %d ";
            formatArgs.add(exitValue);
        }
        if (DataUtils.StrIsEmpty(output)) {
            message += "with no output.";
        } else {
            message += "with output:\n%s";
            formatArgs.add(output);
        }
        KLogger.WriteTextLog(String.format(message, formatArgs.toArray()), KLogger.LOG_LEVEL_DEBUG);
    }

    /**
     * Whenever a script is about to be run, this is checks if that script contents have changed since they were last
     * written to disk, or have never been written.
     * @param script The script to check
     */
    public boolean ensureScriptIsUpToDate(Script script) {
        Path scriptPath;
        try {
            // An unusable path stops the run by returning false.
            scriptPath = pathOfScript(script);
        } catch (InvalidPathException e) {
            KLogger.Write(String.format("Unable to get path to script with ID: %s: %s", script.getId(), e.getMessage()), KLogger.LOG_LEVEL_ERROR);
            return false;
        }
        // Stays null when no file exists, so it cannot match the stored hash and forces a write.
        String hash = null;
        if (Files.exists(scriptPath)) {
            String scriptContents;
            try {
                scriptContents = Files.readString(scriptPath, StandardCharsets.UTF_8);
            } catch (IOException e) {
                KLogger.Write(String.format("Unable to read script at Path: %s with ID: %s: %s", scriptPath, script.getId(), e.getMessage()), KLogger.LOG_LEVEL_ERROR);
                return false;
            }
            try {
                // Uses the same hash function mergeAndValidate applies to the stored contents, so
                // equal hashes mean the file on disk matches the stored script.
                hash = Crypto.HashSha256StringToBase64(scriptContents);
            } catch (Exception e) {
                KLogger.Write(String.format("Unable to compute hash of script with ID: %s: %s", script.getId(), e.getMessage()), KLogger.LOG_LEVEL_ERROR);
                return false;
            }
        }
        // The stored hash is always set non-empty by mergeAndValidate before a script is saved; a
        // mismatch or a missing file leads to a rewrite.
        if (!script.getScriptHash().equals(hash)) {
            if (hash == null) {
                // Only necessary to create the directory if the file doesn't exist
                try {
                    Files.createDirectories(scriptPath.getParent());
                } catch (IOException e) {
                    KLogger.Write(String.format("Unable to create script directory at: %s: %s", scriptPath.getParent(), e.getMessage()), KLogger.LOG_LEVEL_ERROR);
                    return false;
                }
            }
            try {
                // writeString creates or truncates the file, so stale contents are fully replaced.
                Files.writeString(scriptPath, script.getScript(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                KLogger.Write(String.format("Unable to write script with ID: %s to disk: %s", script.getId(), e.getMessage()), KLogger.LOG_LEVEL_ERROR);
                return false;
            }
            KLogger.Write(String.format("Written script with ID: %s to path: %s as did not exist or was not up to date",
                    script.getId(), scriptPath), KLogger.LOG_LEVEL_INFO);
        }
        // True when the file was already current or has just been written.
        return true;
    }

    /**
     * Pairs the command with any token created while building it, so the caller can mask the token
     * in logs and revoke it after the run.
     */
    public record CommandAndToken(List<String> command, Optional<ApiToken> token) {

    }

    /**
     * Non-static so it can reach the service's JWT provider and token service. Each instance makes
     * at most one token attempt, so repeated apitoken placeholders in one command share a single
     * token.
     */
    private class ApiTokenProvider<T> implements TokenProvider<T> {
        @Getter
        ApiToken apiToken = null;
        boolean generated = false;
        String scriptId;
        Function<T, Optional<CertManUser>> getApiTokenUser;

        public ApiTokenProvider(String scriptId, Function<T, Optional<CertManUser>> getApiTokenUser) {
            this.scriptId = scriptId;
            this.getApiTokenUser = getApiTokenUser;
        }

        @Override
        public String getToken(T resource, String key) {
            // The key is matched case-insensitively; any other key yields null from this provider.
            if (key.equalsIgnoreCase("apitoken")) {
                return getOrGenerateApiToken(resource);
            }
            return null;
        }

        private String getOrGenerateApiToken(T resource) {
            // After the first attempt it returns the cached token, or null if that attempt failed,
            // without calling the user lookup again.
            if (generated) return apiToken == null ? null : apiToken.getToken();
            generated = true;
            Optional<CertManUser> optionalCertManUser = getApiTokenUser.apply(resource);
            return optionalCertManUser.map(user -> {
                try {
                    // Passes the total script time limit to createApiToken, and the expiry stored
                    // with the token is read back from the token itself.
                    String token = jwtTokenProvider.createApiToken(user.getUsername(),
                            CmSettings.GetCurrentVersion().getScriptTotalLimitSeconds());
                    // The token name combines the script ID with an eight-character random number
                    // string so that tokens from separate runs of one script get distinct names.
                    String tokenName = "ScriptKey" + scriptId + DataUtils.GetRandomNumberString(8);

                    apiToken = apiTokenService.addToken(user, tokenName, token, jwtTokenProvider.getExpiryFromToken(token));
                    return apiToken.getToken();
                } catch (Exception e) {
                    // A failed token creation is logged and yields null; the flag already set
                    // stops any retry within this command.
                    KLogger.Write(String.format("Unable to generate API token for script with ID: %s: %s", scriptId, e.getMessage()), KLogger.LOG_LEVEL_ERROR);
                    return null;
                }
            }).orElse(null);
        }

    }

    /**
     * The processor for the type comes from the settings map, falling back to the built-in
     * defaults; none in either means an unknown type and a null result.
     */
    public <T> CommandAndToken getScriptCommand(
            Script script,
            String[] arguments,
            TokenProvider<T> tokenProvider,
            Function<T, Optional<CertManUser>> getApiTokenUser,
            T resource
    ) {
        String scriptProcessor = Optional.ofNullable(CmSettings.GetCurrentVersion().getScriptProcessors().get(script.getType()))
                .orElseGet(() -> Script.DEFAULT_SCRIPT_PROCESSORS.get(script.getType()));

        if (scriptProcessor == null) {
            KLogger.Write(String.format("Unable to run script with ID: %s: Unrecognised type %s", script.getId(),
                    script.getType()), KLogger.LOG_LEVEL_ERROR);
            return null;
        }

        // Capacity covers the argument count plus the three fixed entries: processor, optional
        // -File, and script path.
        List<String> command = new ArrayList<>((arguments == null ? 0 : arguments.length) + 3);

        command.add(scriptProcessor);

        if (script.getType().equals("PowerShell")) {
            command.add("-File");
        }

        // The absolute path is used, so the command does not depend on the working directory.
        command.add(pathOfScript(script).toAbsolutePath().toString());

        ApiTokenProvider<T> apiTokenProvider = new ApiTokenProvider<>(script.getId(), getApiTokenUser);
        // Chains the API token provider with the caller's provider, so a token is created only
        // when an argument actually contains the apitoken placeholder.
        tokenProvider = TokenUtils.chain(apiTokenProvider, tokenProvider);

        if (arguments != null) {
            for (String argument : arguments) {
                command.add(TokenUtils.replaceTokens(tokenProvider, resource, argument));
            }
        }

        // Read after all replacements, so the token is present only if an argument asked for one
        // and creating it succeeded.
        return new CommandAndToken(command, Optional.ofNullable(apiTokenProvider.getApiToken()));
    }



    /* -------------------- PowerShell Modules -------------------- */

    @EventListener(SystemUrlChangedEvent.class)
    public void onSystemUrlChanged(SystemUrlChangedEvent event) {
        // Acts only when the new URL is set and differs from the old one. Deleting the config
        // makes the next PowerShell run write it again with the current URL; other errors, such as
        // a bad script path, are silently ignored.
        if (event.newUrl() != null && !event.newUrl().equals(event.oldUrl())) {
            try {
                Path psModuleConfigPath = scriptDirectory().resolve(CERTDOG_PS_MODULE_CONFIG_FILE_NAME);
                Files.deleteIfExists(psModuleConfigPath);
            } catch (IOException e) {
                KLogger.Write("Unable to delete PowerShell module configuration file: " + e.getMessage(), KLogger.LOG_LEVEL_WARN);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Looks first in a bin folder beside the server's local directory, then under /scripts, and
     * returns null if the module is in neither.
     */
    public Path findPowerShellModule() {
        Path tomcat = Path.of(settingsController.getServerDetails().getLocalDir());
        Path windowsLocation = tomcat.getParent().resolve("bin").resolve(CERTDOG_PS_MODULE_FILE_NAME);
        if (Files.exists(windowsLocation)) return windowsLocation;
        Path k8sLocation = Path.of("/scripts").resolve(CERTDOG_PS_MODULE_FILE_NAME);
        if (Files.exists(k8sLocation)) return k8sLocation;
        return null;
    }

    public void ensurePowerShellModuleAvailable() throws IOException, InvalidPathException {
        // First we write the config file
        Path psModuleConfigPath = scriptDirectory().resolve(CERTDOG_PS_MODULE_CONFIG_FILE_NAME);
        if (!Files.exists(psModuleConfigPath)) {
            String apiUrl = null;
            try {
                apiUrl = CmSettings.GetCurrentVersion().getSystemUrl();
                if (!apiUrl.endsWith("/")) {
                    apiUrl = apiUrl + "/";
                }
                apiUrl = apiUrl + "api/";
            } catch (Exception ignored) {
            }

            if (apiUrl != null) {
                Files.createDirectories(scriptDirectory());
                Files.writeString(psModuleConfigPath, apiUrl);
            }
        }

        // The we write the module
        Path destination = scriptDirectory().resolve(CERTDOG_PS_MODULE_FILE_NAME);
        // An existing module copy is kept as it is; the source is copied only into an empty slot.
        if (Files.exists(destination)) return;
        Path source = findPowerShellModule();
        if (source == null) {
            KLogger.Write("Unable to find PowerShell module in expected location", KLogger.LOG_LEVEL_ERROR);
            return;
        }
        Files.createDirectories(scriptDirectory());
        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
    }



	/* -------------------- Helpers -------------------- */

    public Script mergeAndValidate(Script script, Script updater) {
        // Checked before anything is changed, so empty contents are rejected without altering
        // either object.
        if (DataUtils.StrIsEmpty(script.getScript()))
            throw new ResponseStatusException(
                    HttpStatus.PARTIAL_CONTENT, "Script cannot be empty.");

        boolean newScript = updater == null;
        // True for a new script or changed contents; it decides whether upload details and the
        // hash are stamped again.
        boolean scriptUpdated = newScript || !script.getScript().equals(updater.getScript());

        // Clear the fields that are set by the server, not by the caller
        if (newScript) {
            script.setUploadedAt(null);
            script.setUploadedByUserId(null);
            script.setScriptHash(null);
        } else {
            updater.setUploadedAt(null);
            updater.setUploadedByUserId(null);
            updater.setScriptHash(null);
        }

        // Copy updater's non-null fields to the current script
        if (!newScript) DataUtils.CopyNonNullProperties(updater, script);

        // Record upload details and hash for new or changed script contents
        if (scriptUpdated) {
            script.setUploadedAt(Instant.now());
            // The uploader is whichever user is logged in for the current request.
            script.setUploadedByUserId(userService.getLoggedInUser().getId());
            // A hashing failure leaves a new script without a hash, so the empty-hash check below
            // rejects it; a changed update whose hashing fails keeps its previous hash. An update
            // with unchanged contents keeps its existing hash.
            try {
                script.setScriptHash(Crypto.HashSha256StringToBase64(script.getScript()));
            } catch (Exception ignored) {}
        }

        // These checks run on the merged result, so an update may omit fields the stored script
        // already has.
        if (DataUtils.StrIsEmpty(script.getName()))
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Name cannot be empty.");

        if (DataUtils.StrIsEmpty(script.getType()))
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Type cannot be empty.");

        // The type must be one of the supported types; the error lists the accepted values.
        if (!Script.SCRIPT_TYPES.contains(script.getType())) {
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT,
                    String.format("Type '%s' is not valid, must be one of: %s", script.getType(), Script.ACCEPTABLE_SCRIPT_LIST));
        }

        if (DataUtils.StrIsEmpty(script.getScriptHash()))
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Unable to hash script.");

        // Rejects a name already used by another script; the script's own ID is excluded so an
        // update can keep its name.
        if (scriptRepository.existsByIdNotAndName(script.getId(), script.getName())) {
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT,
                    "A Script with the name '" + script.getName() + "' already exists");
        }

        return script;
    }

    public void cleanUpOrphanScripts() {
        // Create a list of all the scripts used in the system
        Set<String> usedScripts = scriptRepository.findAll()
                .stream().map(Script::getFullFileName).collect(Collectors.toSet());

        // Try and get the script folder
        Path scriptFolder;
        try {
            scriptFolder = scriptDirectory();
        } catch (InvalidPathException e) {
            KLogger.Write(String.format("Unable to open script folder %s: %s", "", e.getMessage()), KLogger.LOG_LEVEL_ERROR);
            return;
        }

        // Try and fetch a list of scripts on disk
        AtomicInteger deletedScripts = new AtomicInteger();
        AtomicInteger failedToDeleteScripts = new AtomicInteger();
        try (Stream<Path> scriptPaths = Files.list(scriptFolder)) {
            scriptPaths
                    .filter(path -> {
                        // To avoid deleting user scripts in the script folder, only files with names that match
                        // Script IDs (hex strings) will be scanned
                        String fileName = path.getFileName().toString();
                        int dotPos = fileName.indexOf('.');
                        // The stem runs up to the first dot, e.g. "<24 hex chars>.ps1" gives the
                        // 24-character stem that ObjectId.isValid accepts.
                        String fileStem = dotPos < 0 ? fileName : fileName.substring(0, dotPos);
                        return ObjectId.isValid(fileStem);
                    })
                    .filter(path -> !usedScripts.contains(path.getFileName().toString()))
                    .forEach(path -> {
                        try {
                            // A failed delete (for example a non-empty directory) is counted and
                            // logged, and the loop goes on with the next file.
                            Files.delete(path);
                            deletedScripts.getAndIncrement();
                        } catch (IOException e) {
                            failedToDeleteScripts.getAndIncrement();
                            KLogger.WriteTextLog(String.format("Unable to delete file %s: %s",
                                    path.getFileName(), e.getMessage()), KLogger.LOG_LEVEL_DEBUG);
                        }
                    });

        } catch (IOException e) {
            // If the folder cannot be listed, the method returns without writing the summary
            // counts.
            KLogger.Write("Unable to fetch script files from disk: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            return;
        }


        // Summaries are logged only for non-zero counts.
        if (deletedScripts.get() > 0) {
            KLogger.Write(String.format("Deleted %d unused scripts", deletedScripts.get()), KLogger.LOG_LEVEL_INFO);
        }

        if (failedToDeleteScripts.get() > 0) {
            KLogger.Write(String.format("Failed to delete %d unused scripts. See the text logs for details.",
                    failedToDeleteScripts.get()), KLogger.LOG_LEVEL_INFO);
        }
    }

}
