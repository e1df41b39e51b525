package io.jenkins.plugins.openmfa.util;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SecurityUtil {
    private static final String SETUP_PAGE = "mfa-setup";

    /**
     * The address of the user's MFA setup page under the user's own URL, e.g.
     * {@code /jenkins/user/jane%20doe/mfa-setup}.
     */
    @NonNull
    public static String buildSetupURI(String contextPath, String userId) {
        // URLEncoder writes form encoding; a path segment takes %20 for a space, and a literal
        // '+' was already encoded as %2B.
        String segment = URLEncoder.encode(userId, StandardCharsets.UTF_8).replace("+", "%20");
        return contextPath + "/user/" + segment + "/" + SETUP_PAGE;
    }
}
