/*
 * Registers the MFA user property with Jenkins as an extension, shown under the Security category
 * with a localized display name.
 */
package io.jenkins.plugins.openmfa;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.User;
import hudson.model.UserPropertyDescriptor;
import hudson.model.userproperty.UserPropertyCategory;

@Extension
public class MFAUserPropertyDescriptor extends UserPropertyDescriptor {

    public MFAUserPropertyDescriptor() {
        super(MFAUserProperty.class);
    }

    @NonNull
    @Override
    public String getDisplayName() {
        return Messages.DisplayNames_MULTI_FACTOR_AUTHENTICATION();
    }

    @NonNull
    @Override
    public UserPropertyCategory getUserPropertyCategory() {
        return UserPropertyCategory.get(UserPropertyCategory.Security.class);
    }

    @Override
    public boolean isEnabled() {
        // Returns true unconditionally, so this property is never hidden from user configuration.
        return true;
    }

    @Override
    public MFAUserProperty newInstance(User user) {
        // The user argument is ignored; the new property starts with no secret, credentials or
        // epoch.
        return new MFAUserProperty();
    }

}
