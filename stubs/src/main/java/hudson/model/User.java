// Stand-in for Jenkins core (not served here): users and their properties live in memory, and
// save() stores nothing on disk.
package hudson.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class User {

    private static final Map<String, User> USERS = new ConcurrentHashMap<>();

    private final String id;

    private final List<UserProperty> properties = new CopyOnWriteArrayList<>();

    private User(String id) {
        this.id = id;
    }

    public static User getById(String id, boolean create) {
        return create ? USERS.computeIfAbsent(id, User::new) : USERS.get(id);
    }

    public static List<User> getAll() {
        return new ArrayList<>(USERS.values());
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return id;
    }

    public <T extends UserProperty> T getProperty(Class<T> type) {
        for (UserProperty property : properties) {
            if (type.isInstance(property)) {
                return type.cast(property);
            }
        }
        return null;
    }

    /** Replaces any property of the same class and sets the property's user. */
    public void addProperty(UserProperty property) throws IOException {
        properties.removeIf(p -> p.getClass() == property.getClass());
        property.setUser(this);
        properties.add(property);
        save();
    }

    public void save() throws IOException {
    }
}
