// Stand-in for Jenkins core (not served here): describes a UserProperty class and makes its
// instances for users.
package hudson.model;

import hudson.model.userproperty.UserPropertyCategory;

public abstract class UserPropertyDescriptor {

    protected final Class<? extends UserProperty> clazz;

    protected UserPropertyDescriptor(Class<? extends UserProperty> clazz) {
        this.clazz = clazz;
    }

    public abstract String getDisplayName();

    public abstract UserPropertyCategory getUserPropertyCategory();

    public boolean isEnabled() {
        return true;
    }

    public abstract UserProperty newInstance(User user);
}
