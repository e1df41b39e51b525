// Stand-in for Stapler (not served here): a response as Stapler hands it to a plug-in, here a
// wrapper over the servlet response.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class StaplerResponse2 extends HttpServletResponseWrapper {

    public StaplerResponse2(HttpServletResponse response) {
        super(response);
    }
}
