// Stand-in for Jenkins core (not served here): the section of a user's settings a property is
// shown in; each category is an @Extension singleton.
package hudson.model.userproperty;

import hudson.Extension;
import hudson.ExtensionList;

public abstract class UserPropertyCategory {

    public static <T extends UserPropertyCategory> T get(Class<T> type) {
        return ExtensionList.lookupSingleton(type);
    }

    public abstract String getDisplayName();

    @Extension
    public static class Security extends UserPropertyCategory {

        @Override
        public String getDisplayName() {
            return "Security";
        }
    }
}
