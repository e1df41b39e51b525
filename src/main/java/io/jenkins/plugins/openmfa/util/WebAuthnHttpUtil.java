package io.jenkins.plugins.openmfa.util;

import static jakarta.servlet.http.HttpServletResponse.SC_OK;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.java.Log;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Shared HTTP plumbing for the WebAuthn ceremony endpoints: reads capped
 * request bodies and renders raw JSON bodies with an explicit status code.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Log
public final class WebAuthnHttpUtil {
    private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
    // Shared Jackson mapper for parsing and serializing JSON bodies.
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @NonNull
    public static HttpResponse json(Map<String, String> body) {
        return respond(SC_OK, serialize(body, "{}"));
    }

    @NonNull
    public static HttpResponse json(String json) {
        // The string is written as is with no validation, so the caller must supply valid JSON.
        return respond(SC_OK, json);
    }

    @NonNull
    public static HttpResponse jsonError(int status, String code) {
        // The literal fallback keeps an error body present even if serialization fails.
        return respond(status, serialize(Map.of("error", code), "{\"error\":\"refused\"}"));
    }

    /**
     * Parses the body as JSON; returns null if it cannot be parsed or is not
     * a JSON object (array, scalar).
     */
    @CheckForNull
    public static JsonNode parseJsonObject(String body) {
        try {
            JsonNode parsed = MAPPER.readTree(body);
            // Anything but a JSON object, including a null result, maps to null.
            return parsed != null && parsed.isObject() ? parsed : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the request body for a WebAuthn ceremony endpoint, capped at 64 KiB.
     * Logs and returns null if the body is oversized or unreadable, so the
     * caller can uniformly refuse.
     */
    @CheckForNull
    public static String readCeremonyBody(StaplerRequest2 req) {
        // Read raw bytes and decode as UTF-8, independent of the platform default charset.
        try (ServletInputStream in = req.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // The check runs before the write, so the buffer never holds more than 65536
                // bytes. A body of exactly 65536 bytes is accepted, and 65537 is rejected.
                if (total > 65536) { // reject before accumulating more than 64 KiB
                    log.warning("Rejecting oversized WebAuthn ceremony request body");
                    return null;
                }
                out.write(buffer, 0, read);
            }
            // Malformed UTF-8 sequences are replaced rather than rejected.
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read failures and oversize bodies both return null, so callers cannot tell them
            // apart.
            log.warning("Failed to read WebAuthn ceremony request body: " + e.getMessage());
            return null;
        }
    }

    @NonNull
    private static HttpResponse respond(int status, String body) {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
                    throws IOException, ServletException {
                rsp.setStatus(status);
                // The content type must be set before getWriter() so that the writer encodes
                // UTF-8.
                rsp.setContentType(CONTENT_TYPE_JSON);
                PrintWriter writer = rsp.getWriter();
                writer.print(body);
                writer.flush();
            }
        };
    }

    /**
     * Serializes the map to JSON, falling back to the caller-supplied static
     * body if serialization fails.
     */
    @NonNull
    private static String serialize(Map<String, String> body, String fallback) {
        try {
            return MAPPER.writeValueAsString(body);
        } catch (IOException e) {
            return fallback;
        }
    }
}
