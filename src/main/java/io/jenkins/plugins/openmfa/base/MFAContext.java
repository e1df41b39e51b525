package io.jenkins.plugins.openmfa.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one shared instance of each {@link Service} class, made on first request with its
 * no-arg constructor and its {@link Inject} fields filled with the services of their types.
 */
public final class MFAContext {

	private static final MFAContext INSTANCE = new MFAContext();

	private final Map<Class<?>, Object> services = new HashMap<>();

	private MFAContext() {
	}

	public static MFAContext i() {
		return INSTANCE;
	}

	public synchronized <T> T getService(Class<T> type) {
		var existing = services.get(type);
		if (existing != null) {
			return type.cast(existing);
		}
		if (!type.isAnnotationPresent(Service.class)) {
			throw new MFAException(type.getName() + " is not a @Service");
		}
		try {
			var instance = type.getDeclaredConstructor().newInstance();
			// Registered before its fields are filled, so services that inject each other resolve.
			services.put(type, instance);
			for (var field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(Inject.class)) {
					field.setAccessible(true);
					field.set(instance, getService(field.getType()));
				}
			}
			return instance;
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			// A half-built service is not kept, so the next request tries again.
			services.remove(type);
			throw e instanceof MFAException mfa ? mfa : new MFAException("Cannot create service " + type.getName(), e);
		}
	}
}
