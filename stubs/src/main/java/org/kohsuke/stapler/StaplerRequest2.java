// Stand-in for Stapler (not served here): a request as Stapler hands it to a plug-in, here a
// wrapper over the servlet request.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class StaplerRequest2 extends HttpServletRequestWrapper {

    public StaplerRequest2(HttpServletRequest request) {
        super(request);
    }
}
