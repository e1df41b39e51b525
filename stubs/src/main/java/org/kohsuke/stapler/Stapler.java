// Stand-in for Stapler (not served here): the request being served on this thread.
package org.kohsuke.stapler;

public final class Stapler {

    private static final ThreadLocal<StaplerRequest2> CURRENT_REQUEST = new ThreadLocal<>();

    private Stapler() {}

    public static StaplerRequest2 getCurrentRequest2() {
        return CURRENT_REQUEST.get();
    }

    /** The host's side: set when a request starts being served, null when it ends. */
    public static void setCurrentRequest2(StaplerRequest2 request) {
        CURRENT_REQUEST.set(request);
    }
}
