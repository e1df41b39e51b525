// Stand-in for Jenkins core (not served here): the running Jenkins, holding the root URL that an
// admin sets under Manage Jenkins > System.
package jenkins.model;

public final class Jenkins {

    private static final Jenkins INSTANCE = new Jenkins();

    private volatile String rootUrl;

    private Jenkins() {}

    public static Jenkins get() {
        return INSTANCE;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    /** The host's side: what an admin enters as the Jenkins URL. */
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }
}
