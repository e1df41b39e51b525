// Stand-in for Jenkins core (not served here): a secret value; this stand-in keeps it in memory
// as given and does not encrypt it.
package hudson.util;

public final class Secret {

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    /** A null value gives an empty secret. */
    public static Secret fromString(String data) {
        return new Secret(data == null ? "" : data);
    }

    public String getPlainText() {
        return value;
    }
}
