// Stand-in for Jenkins core (not served here): a piece of data kept on a user.
package hudson.model;

public abstract class UserProperty {

    protected transient User user;

    protected void setUser(User user) {
        this.user = user;
    }
}
