// Stand-in for Stapler (not served here): what a web method returns; Stapler asks it to write
// itself to the response.
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;

import java.io.IOException;

public interface HttpResponse {

    void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
            throws IOException, ServletException;
}
