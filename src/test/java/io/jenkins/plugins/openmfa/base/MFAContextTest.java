/*
 * Checks that MFAContext returns one shared instance per service class with its injected fields
 * filled. It also checks that non-services are refused, and that a failed build is not cached.
 */
package io.jenkins.plugins.openmfa.base;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MFAContextTest {

	@Service
	static class Clock {
	}

	@Service
	static class Greeter {
		@Inject
		Clock clock;
	}

	static class NotAService {
	}

	/**
	 * Broken is registered before its field is injected, and the injection then fails on a
	 * non-service.
	 */
	@Service
	static class Broken {
		@Inject
		NotAService dependency;
	}

	@Test
	void sharesOneInstancePerServiceWithInjectedFields() {
		var greeter = MFAContext.i().getService(Greeter.class);
		assertSame(greeter, MFAContext.i().getService(Greeter.class));
		// The injected field holds the same shared Clock instance that a direct request returns.
		assertSame(MFAContext.i().getService(Clock.class), greeter.clock);
	}

	@Test
	void refusesClassesWithoutServiceAndServicesThatInjectThem() {
		assertThrows(MFAException.class, () -> MFAContext.i().getService(NotAService.class));
		assertThrows(MFAException.class, () -> MFAContext.i().getService(Broken.class));
		// the half-built service was not kept
		assertThrows(MFAException.class, () -> MFAContext.i().getService(Broken.class));
	}
}
