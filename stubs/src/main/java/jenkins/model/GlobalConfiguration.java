// Stand-in for Jenkins core (not served here): a configuration section under Manage Jenkins.
// Configuration lives in memory: load() reads nothing and save() stores nothing on disk.
package jenkins.model;

public abstract class GlobalConfiguration {

    public void load() {
    }

    public void save() {
    }

    public abstract String getDisplayName();
}
