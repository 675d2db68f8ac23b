package com.huawei.es.security.author.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a user's operating system groups with the id command, the primary group first.
 */
public class ShellBasedHWUnixGroupsMapping {
    private static final Logger LOG = LogManager.getLogger(ShellBasedHWUnixGroupsMapping.class);

    private static final long TIMEOUT_SECONDS = 10L;

    private static final String NO_SUCH_USER = "no such user";

    /**
     * Looks up the groups of the user; an unknown user gives NO_SUCH_USER, a failed or timed out
     * command ERROR or UNKNOWN_ERROR.
     */
    public GroupExecutionResult getGroups(String user) throws IOException {
        ScriptExecutionResult result;
        try {
            result = execute("id", "-Gn", "--", user);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new GroupExecutionResult(GroupExecutionResult.ExecutionResult.UNKNOWN_ERROR, null);
        }
        if (result.getExitCode() == 0) {
            List<String> groups = new ArrayList<>(Arrays.asList(result.getOutput().trim().split("\\s+")));
            return new GroupExecutionResult(GroupExecutionResult.ExecutionResult.SUCCESS, groups);
        }
        LOG.debug("id command failed: {}", result);
        if (result.getErrMsg() != null && result.getErrMsg().contains(NO_SUCH_USER)) {
            return new GroupExecutionResult(GroupExecutionResult.ExecutionResult.NO_SUCH_USER, null);
        }
        if (result.getExitCode() < 0) {
            return new GroupExecutionResult(GroupExecutionResult.ExecutionResult.UNKNOWN_ERROR, null);
        }
        return new GroupExecutionResult(GroupExecutionResult.ExecutionResult.ERROR, null);
    }

    /**
     * Runs one command, bounded in time; a command that does not end in time exits with -1.
     */
    private ScriptExecutionResult execute(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return new ScriptExecutionResult(-1, "", "timed out");
        }
        return new ScriptExecutionResult(process.exitValue(), read(process.getInputStream()),
            read(process.getErrorStream()));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
