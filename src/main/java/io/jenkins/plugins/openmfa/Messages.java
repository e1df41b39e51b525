/*
 * Exposes localized strings looked up by key from the resource bundle bound to this class. Each
 * key has two accessors: the plain one formats the text for the current locale immediately, and
 * the underscore-prefixed one returns a Localizable that defers the lookup until it is rendered.
 */
package io.jenkins.plugins.openmfa;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Resolved once when the class loads and shared by every accessor; each key used below must
     * exist in that bundle.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * Passes no arguments to format, so the message text is used without placeholder substitution.
     */
    public static String DisplayNames_MFA_LOGIN() {
        return holder.format("DisplayNames.MFA_LOGIN");
    }

    /**
     * Builds a new Localizable on each call, leaving the choice of locale to whoever later renders
     * it.
     */
    public static Localizable _DisplayNames_MFA_LOGIN() {
        return new Localizable(holder, "DisplayNames.MFA_LOGIN");
    }

    public static String DisplayNames_MFA_USER_MANAGEMENT() {
        return holder.format("DisplayNames.MFA_USER_MANAGEMENT");
    }

    public static Localizable _DisplayNames_MFA_USER_MANAGEMENT() {
        return new Localizable(holder, "DisplayNames.MFA_USER_MANAGEMENT");
    }

    public static String MFAManagementLink_DESCRIPTION() {
        return holder.format("MFAManagementLink.DESCRIPTION");
    }

    public static Localizable _MFAManagementLink_DESCRIPTION() {
        return new Localizable(holder, "MFAManagementLink.DESCRIPTION");
    }

    /**
     * Supplies the label returned by MFAUserPropertyDescriptor.getDisplayName.
     */
    public static String DisplayNames_MULTI_FACTOR_AUTHENTICATION() {
        return holder.format("DisplayNames.MULTI_FACTOR_AUTHENTICATION");
    }

    public static Localizable _DisplayNames_MULTI_FACTOR_AUTHENTICATION() {
        return new Localizable(holder, "DisplayNames.MULTI_FACTOR_AUTHENTICATION");
    }

    public static String DisplayNames_OPENMFA_GLOBAL_CONFIGURATION() {
        return holder.format("DisplayNames.OPENMFA_GLOBAL_CONFIGURATION");
    }

    public static Localizable _DisplayNames_OPENMFA_GLOBAL_CONFIGURATION() {
        return new Localizable(holder, "DisplayNames.OPENMFA_GLOBAL_CONFIGURATION");
    }

    public static String DisplayNames_MFA_SECURITY_REALM() {
        return holder.format("DisplayNames.MFA_SECURITY_REALM");
    }

    public static Localizable _DisplayNames_MFA_SECURITY_REALM() {
        return new Localizable(holder, "DisplayNames.MFA_SECURITY_REALM");
    }

    public static String DisplayNames_CONFIGURE_MFA() {
        return holder.format("DisplayNames.CONFIGURE_MFA");
    }

    public static Localizable _DisplayNames_CONFIGURE_MFA() {
        return new Localizable(holder, "DisplayNames.CONFIGURE_MFA");
    }

}
