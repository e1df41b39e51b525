/*
 * Checks the WebAuthn HTTP helpers. It covers the size limit on request bodies, parsing that
 * accepts JSON objects only, and the status, content type and body of JSON answers.
 */
package io.jenkins.plugins.openmfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class WebAuthnHttpUtilTest {

    /**
     * Builds a request whose body is the given number of ASCII 'a' bytes and reads it through the
     * helper.
     */
    private static String readBody(int bytes) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContent("a".repeat(bytes).getBytes(StandardCharsets.UTF_8));
        return WebAuthnHttpUtil.readCeremonyBody(new StaplerRequest2(request));
    }

    private static MockHttpServletResponse render(HttpResponse response) throws Exception {
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        // The null third argument is the node, which these JSON answers do not use.
        response.generateResponse(new StaplerRequest2(new MockHttpServletRequest()), new StaplerResponse2(rsp), null);
        return rsp;
    }

    @Test
    void readsBodiesUpTo64KiB() {
        // 65536 bytes (exactly 64 KiB) are read in full; one byte more gives null instead of a
        // truncated body.
        assertEquals(65536, readBody(65536).length());
        assertNull(readBody(65537));
    }

    @Test
    void parsesJsonObjectsOnly() {
        assertNotNull(WebAuthnHttpUtil.parseJsonObject("{\"name\":\"key\"}"));
        // Arrays, bare strings and malformed JSON all give null rather than throwing.
        assertNull(WebAuthnHttpUtil.parseJsonObject("[1]"));
        assertNull(WebAuthnHttpUtil.parseJsonObject("\"text\""));
        assertNull(WebAuthnHttpUtil.parseJsonObject("{"));
    }

    @Test
    void answersWithStatusAndJsonBody() throws Exception {
        MockHttpServletResponse ok = render(WebAuthnHttpUtil.json(Map.of("status", "ok")));
        assertEquals(200, ok.getStatus());
        // The content type carries an explicit UTF-8 charset.
        assertEquals("application/json;charset=UTF-8", ok.getContentType());
        assertEquals("{\"status\":\"ok\"}", ok.getContentAsString());
        MockHttpServletResponse error = render(WebAuthnHttpUtil.jsonError(403, "denied"));
        assertEquals(403, error.getStatus());
        // An error answer uses the given status and puts the message under an "error" key.
        assertEquals("{\"error\":\"denied\"}", error.getContentAsString());
    }
}
