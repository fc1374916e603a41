/*
 * Drives ExamInterceptorDispatcher.dispatch with InvocationContext proxies built by call, and
 * records in the shared LOG each interceptor run with its class name and instance identity, plus
 * "target" when the bean method itself runs. names() strips the identities and clears LOG, so each
 * assertion sees only the entries since the previous one. The bean hierarchy fixes the expected
 * order: BaseBean's class interceptors first, then Bean's, then the method's, each class once. The
 * last block compares identities to show that one interceptor instance serves all calls on a bean
 * class and another bean class gets its own.
 */
package de.vw.exam.server.shared.common.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.junit.jupiter.api.Test;

/**
 * How the module's default interceptor runs the {@link ExamInterceptors} of the facades (session,
 * entity manager, rights, logging): class level ones of superclass and class first, then the
 * method's, each once, none of the class for an excluding method; one interceptor instance per bean
 * class.
 */
class ExamInterceptorDispatcherTest {

	/**
	 * Static and shared by every call in the test; entries are "SimpleName#identityHash" or
	 * "target", and each check clears it through names() or LOG.clear().
	 */
	static final List<String> LOG = new ArrayList<>();

	/** An interceptor that logs its name and instance. */
	abstract static class Logging {
		@AroundInvoke
		Object around(final InvocationContext ctx) throws Exception {
			// The identity hash tells instances of the same interceptor class apart, which the
			// per-bean-class check at the end compares.
			LOG.add(getClass().getSimpleName() + "#" + System.identityHashCode(this));
			// Passes control on to the next interceptor or, after the last, to the bean method.
			return ctx.proceed();
		}
	}

	static class First extends Logging {
		// logs
	}

	static class Second extends Logging {
		// logs
	}

	static class Third extends Logging {
		// logs
	}

	static class Failing {
		@AroundInvoke
		Object around(final InvocationContext ctx) throws Exception {
			// Throws before proceeding, so neither later interceptors nor the bean method run and
			// no "target" is logged.
			throw new IOException("refused");
		}
	}

	interface View {
		String withOwn();
	}

	@ExamInterceptors(First.class)
	static class BaseBean {
		public String plain() {
			return "plain";
		}
	}

	/**
	 * First is already on BaseBean, so it runs once in the superclass position: calls on Bean log
	 * First then Second, not Second, First, First.
	 */
	@ExamInterceptors({ Second.class, First.class })
	static class Bean extends BaseBean implements View {
		// Second is already at class level, so only Third is added after the class interceptors:
		// First, Second, Third.
		@Override
		@ExamInterceptors({ Third.class, Second.class })
		public String withOwn() {
			return "own";
		}

		// Excluding drops First and Second of both classes; only the method's own Third runs.
		@ExamExcludeClassInterceptors
		@ExamInterceptors(Third.class)
		public String excluded() {
			return "excluded";
		}

		@ExamExcludeClassInterceptors
		public String none() {
			return "none";
		}

		// First and Second run, then Failing throws, so the expected log is just First, Second.
		@ExamInterceptors(Failing.class)
		public String failing() {
			return "failing";
		}
	}

	/** A subclass the container generates. */
	static class Bean$$Proxy extends Bean {
		// generated
	}

	/**
	 * Uses the same interceptor class First as BaseBean, so the test can show that a different
	 * bean class gets a different First instance.
	 */
	@ExamInterceptors(First.class)
	static class OtherBean {
		public String plain() {
			return "other";
		}
	}

	@Test
	void interceptorsRunInOrderOncePerCall() throws Exception {
		ExamInterceptorDispatcher dispatcher = new ExamInterceptorDispatcher();
		Bean bean = new Bean();
		// plain is declared on BaseBean but called on Bean, so Bean's class interceptors apply to
		// it as well.
		assertEquals("plain", dispatcher.dispatch(call(bean, Bean.class.getMethod("plain"))));
		assertEquals(List.of("First", "Second", "target"), names());
		assertEquals("own", dispatcher.dispatch(call(bean, Bean.class.getMethod("withOwn"))));
		assertEquals(List.of("First", "Second", "Third", "target"), names());
		assertEquals("excluded", dispatcher.dispatch(call(bean, Bean.class.getMethod("excluded"))));
		assertEquals(List.of("Third", "target"), names());
		assertEquals("none", dispatcher.dispatch(call(bean, Bean.class.getMethod("none"))));
		assertEquals(List.of("target"), names());
		// called through the view on the container's subclass: the bean's annotations count
		assertEquals("own", dispatcher.dispatch(call(new Bean$$Proxy(), View.class.getMethod("withOwn"))));
		assertEquals(List.of("First", "Second", "Third", "target"), names());
		// an interceptor's own exception reaches the caller as it is
		assertThrows(IOException.class, () -> dispatcher.dispatch(call(bean, Bean.class.getMethod("failing"))));
		assertEquals(List.of("First", "Second"), names());

		// one instance of an interceptor per bean class
		dispatcher.dispatch(call(bean, Bean.class.getMethod("plain")));
		dispatcher.dispatch(call(bean, Bean.class.getMethod("withOwn")));
		// After plain and withOwn, LOG holds First#a, Second#b, target, First#a, Second#b,
		// Third#c, target, so entries 0 and 3 are First and 1 and 4 are Second.
		List<String> calls = new ArrayList<>(LOG);
		LOG.clear();
		dispatcher.dispatch(call(new OtherBean(), OtherBean.class.getMethod("plain")));
		assertEquals(calls.get(0), calls.get(3));
		assertEquals(calls.get(1), calls.get(4));
		// OtherBean's First instance must differ from the one Bean used.
		assertEquals(false, calls.get(0).equals(LOG.get(0)));
		LOG.clear();
	}

	/** @return the names of the interceptors logged, and forgets them */
	private static List<String> names() {
		List<String> result = new ArrayList<>();
		for (String entry : LOG) {
			// Cuts the identity from "#" onward, so "First#123" becomes "First" while "target"
			// stays as it is.
			result.add(entry.replaceAll("#.*", ""));
		}
		LOG.clear();
		return result;
	}

	/**
	 * The proxy answers only getTarget, getMethod and proceed; any other InvocationContext method
	 * throws, so the dispatcher must manage with these three on the paths tested.
	 */
	private static InvocationContext call(final Object target, final Method method) {
		return (InvocationContext) Proxy.newProxyInstance(ExamInterceptorDispatcherTest.class.getClassLoader(),
				new Class<?>[] { InvocationContext.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getTarget":
						return target;
					case "getMethod":
						return method;
					case "proceed":
						LOG.add("target");
						try {
							// Invokes without arguments, which works because every bean method
							// here takes none.
							return method.invoke(target);
						} catch (InvocationTargetException e) {
							// Rethrows the bean method's own exception instead of reflection's
							// wrapper.
							throw e.getCause();
						}
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}
}
