/*
 * Runs the interceptor lists of ExamInterceptors on top of the container's own interception.
 * dispatch finds the real bean class and takes the chain of the called method from CHAINS, or
 * builds it with createChain, which takes shared interceptor instances from INTERCEPTORS or makes
 * them with createInterceptor and inject. ChainContext then walks the chain one link per proceed
 * call and hands over to the container's invocation after the last link. Both caches are static,
 * so every dispatcher instance shares them, and no entry is ever removed.
 */
package de.vw.exam.server.shared.common.annotation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Default interceptor of the module (bound to every bean in <code>META-INF/ejb-jar.xml</code>):
 * runs the interceptors that {@link ExamInterceptors} lists for the called business method, as
 * the container would run <code>javax.interceptor.Interceptors</code>.
 * <p>
 * The chain of a method is: the class level interceptors of the bean class and its superclasses
 * (superclass first), unless the method is marked {@link ExamExcludeClassInterceptors}, then the
 * method level interceptors; each in the listed order, each interceptor class once. Each
 * interceptor class gets one instance per bean class, created at its first use; its
 * <code>@EJB</code> and <code>@Inject</code> fields are then filled from JNDI (<code>@EJB</code>:
 * <code>lookup</code>, or a <code>java:</code> name, else like <code>@Inject</code>: the bean bound
 * at <code>java:global/exam/&lt;simple name of the field type&gt;</code>, else the module's bean
 * that offers the field type). Interceptors must therefore be thread-safe, as are the ones of the
 * module (they keep only injected references).
 */
public class ExamInterceptorDispatcher {

	/** Prefix of the global names of the module's beans. */
	private static final String GLOBAL_PREFIX = "java:global/exam/"; //$NON-NLS-1$

	/** bean class -> (interceptor class -> interceptor) */
	private static final Map<Class<?>, Map<Class<?>, Link>> INTERCEPTORS = new ConcurrentHashMap<>();

	/** bean class -> (called method -> chain) */
	private static final Map<Class<?>, Map<Method, List<Link>>> CHAINS = new ConcurrentHashMap<>();

	/**
	 * Runs the interceptors of the called method, then the method.
	 *
	 * @param ctx
	 *            the container's invocation
	 * @return the result of the method
	 * @throws Exception
	 *             what an interceptor or the method throws
	 */
	@AroundInvoke
	public Object dispatch(final InvocationContext ctx) throws Exception {
		final Object target = ctx.getTarget();
		final Method method = ctx.getMethod();
		// A call without target or method, as for lifecycle callbacks, passes straight through,
		// because the chain lookup needs both.
		if (target == null || method == null) {
			return ctx.proceed();
		}
		// Container-generated subclasses are mapped to the bean class first, so all proxies of one
		// bean share one cache entry and one set of interceptor instances.
		final Class<?> beanClass = beanClass(target.getClass());
		// The chain is built once per bean class and called method and then reused; if building
		// throws, computeIfAbsent records nothing and the next call tries again.
		final List<Link> chain = CHAINS.computeIfAbsent(beanClass, c -> new ConcurrentHashMap<>())
				.computeIfAbsent(method, m -> createChain(beanClass, m));
		// Methods without any listed interceptor skip the wrapper entirely.
		if (chain.isEmpty()) {
			return ctx.proceed();
		}
		return new ChainContext(ctx, chain, 0).proceed();
	}

	/**
	 * @return the chain of interceptors of a method
	 */
	private static List<Link> createChain(final Class<?> beanClass, final Method calledMethod) {
		// The LinkedHashSet keeps the first listed position and drops repeats: class interceptors
		// A, B and method interceptors B, C give the chain A, B, C.
		final Set<Class<?>> classes = new LinkedHashSet<>();
		// The called method may be an interface method; the annotations that count are those on
		// its implementation in the bean class hierarchy.
		final Method method = findImplementation(beanClass, calledMethod);
		// When no implementation is found the class interceptors still apply, and only the method
		// level ones are lost.
		if (method == null || !method.isAnnotationPresent(ExamExcludeClassInterceptors.class)) {
			final List<Class<?>> hierarchy = new ArrayList<>();
			// Inserting at the front orders the hierarchy superclass first: for Sub extends Base
			// the list is Base, Sub.
			for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
				hierarchy.add(0, c);
			}
			for (final Class<?> c : hierarchy) {
				final ExamInterceptors annotation = c.getAnnotation(ExamInterceptors.class);
				if (annotation != null) {
					Collections.addAll(classes, annotation.value());
				}
			}
		}
		if (method != null) {
			final ExamInterceptors annotation = method.getAnnotation(ExamInterceptors.class);
			if (annotation != null) {
				Collections.addAll(classes, annotation.value());
			}
		}
		if (classes.isEmpty()) {
			return Collections.emptyList();
		}
		// Instances are kept per bean class and interceptor class, so all methods of one bean
		// share one instance of each interceptor, used by concurrent calls.
		final Map<Class<?>, Link> instances = INTERCEPTORS.computeIfAbsent(beanClass, c -> new ConcurrentHashMap<>());
		final List<Link> chain = new ArrayList<>(classes.size());
		for (final Class<?> interceptorClass : classes) {
			chain.add(instances.computeIfAbsent(interceptorClass, ExamInterceptorDispatcher::createInterceptor));
		}
		// The list is cached and read by many threads at once, hence unmodifiable.
		return Collections.unmodifiableList(chain);
	}

	/**
	 * @return the bean class of an instance (skipping generated subclasses)
	 */
	private static Class<?> beanClass(final Class<?> instanceClass) {
		Class<?> c = instanceClass;
		// The walk stops below Object, so a class whose superclass is Object is returned as it is
		// even if it looks generated.
		while (c.getSuperclass() != null && c.getSuperclass() != Object.class
				&& (c.isSynthetic() || c.getName().contains("$$"))) { //$NON-NLS-1$
			c = c.getSuperclass();
		}
		return c;
	}

	/**
	 * @return the method of the bean class that a call of the given (possibly interface) method runs
	 */
	private static Method findImplementation(final Class<?> beanClass, final Method method) {
		// Matches on name and exact parameter types, nearest class first, and takes declared
		// methods of any visibility.
		for (Class<?> c = beanClass; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(method.getName(), method.getParameterTypes());
			} catch (final NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static Link createInterceptor(final Class<?> interceptorClass) {
		final Method aroundInvoke = findAroundInvoke(interceptorClass);
		try {
			// Needs a no-argument constructor; setAccessible allows it to be non-public.
			final Constructor<?> constructor = interceptorClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			final Object instance = constructor.newInstance();
			// Injection finishes before the Link is returned and cached, so a chain never holds an
			// interceptor with unfilled fields.
			inject(instance);
			return new Link(instance, aroundInvoke);
		} catch (final ReflectiveOperationException | NamingException e) {
			// Construction and lookup failures reach the business call that first needs the
			// interceptor as an IllegalStateException.
			throw new IllegalStateException("Cannot create interceptor " + interceptorClass.getName(), e); //$NON-NLS-1$
		}
	}

	private static Method findAroundInvoke(final Class<?> interceptorClass) {
		// The interceptor class is searched before its superclasses and the first annotated method
		// found wins; getDeclaredMethods has no defined order, so with several such methods in one
		// class any one may be chosen.
		for (Class<?> c = interceptorClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (final Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(AroundInvoke.class)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new IllegalStateException("Interceptor without @AroundInvoke method: " + interceptorClass.getName()); //$NON-NLS-1$
	}

	/**
	 * Fills the <code>@EJB</code> and <code>@Inject</code> fields of an interceptor.
	 */
	private static void inject(final Object instance) throws NamingException, IllegalAccessException {
		// Fields of superclasses are filled too; static fields are skipped.
		for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (final Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				final EJB ejb = field.getAnnotation(EJB.class);
				final Object value;
				// @EJB is checked first, so a field carrying both annotations follows the @EJB
				// rules.
				if (ejb != null) {
					value = lookupEjb(ejb, field.getType());
				} else if (field.isAnnotationPresent(Inject.class)) {
					value = lookupByType(field.getType());
				} else {
					continue;
				}
				field.setAccessible(true);
				field.set(instance, value);
			}
		}
	}

	private static Object lookupEjb(final EJB ejb, final Class<?> type) throws NamingException {
		final InitialContext ic = new InitialContext();
		// Lookup order: lookup, then mappedName, then a name starting with java:, otherwise by
		// type; so @EJB(name = "x") without that prefix falls through to the type.
		if (!ejb.lookup().isEmpty()) {
			return ic.lookup(ejb.lookup());
		}
		if (!ejb.mappedName().isEmpty()) {
			return ic.lookup(ejb.mappedName());
		}
		if (ejb.name().startsWith("java:")) { //$NON-NLS-1$
			return ic.lookup(ejb.name());
		}
		// Object is the annotation's default and means the field's own type.
		final Class<?> beanInterface = ejb.beanInterface() == Object.class ? type : ejb.beanInterface();
		return lookupByType(beanInterface);
	}

	/**
	 * Finds the bean that offers a type: under its global name, else in the module's namespace.
	 */
	private static Object lookupByType(final Class<?> type) throws NamingException {
		final InitialContext ic = new InitialContext();
		try {
			// The global name uses only the simple name: a field of type a.b.FooLocal is looked up
			// at java:global/exam/FooLocal.
			return ic.lookup(GLOBAL_PREFIX + type.getSimpleName());
		} catch (final NamingException notGlobal) {
			final String suffix = "!" + type.getName(); //$NON-NLS-1$
			// Portable module names have the form Bean!full.interface.Name, so the first entry
			// ending in "!a.b.FooLocal" is taken.
			final NamingEnumeration<NameClassPair> names = ic.list("java:module"); //$NON-NLS-1$
			try {
				while (names.hasMore()) {
					final String name = names.next().getName();
					if (name.endsWith(suffix)) {
						return ic.lookup("java:module/" + name); //$NON-NLS-1$
					}
				}
			} finally {
				// Closes the enumeration also when a match returns early or a lookup throws.
				names.close();
			}
			// If the module holds no match either, the error of the global lookup is rethrown.
			throw notGlobal;
		}
	}

	/**
	 * An interceptor instance and its <code>@AroundInvoke</code> method.
	 */
	private static final class Link {

		final Object instance;

		final Method aroundInvoke;

		Link(final Object anInstance, final Method anAroundInvoke) {
			this.instance = anInstance;
			this.aroundInvoke = anAroundInvoke;
		}
	}

	/**
	 * The invocation as one interceptor of the chain sees it: proceeding runs the next one, after
	 * the last one the container's invocation goes on.
	 */
	private static final class ChainContext implements InvocationContext {

		private final InvocationContext delegate;

		private final List<Link> chain;

		private final int index;

		ChainContext(final InvocationContext aDelegate, final List<Link> aChain, final int anIndex) {
			this.delegate = aDelegate;
			this.chain = aChain;
			this.index = anIndex;
		}

		@Override
		public Object proceed() throws Exception {
			// Past the last link the container's invocation proceeds, which runs its further
			// interceptors or the bean method.
			if (this.index >= this.chain.size()) {
				return this.delegate.proceed();
			}
			final Link link = this.chain.get(this.index);
			try {
				// Each step gets a fresh context pointing at the next link, so contexts never
				// change, and an interceptor that proceeds twice runs the rest of the chain twice.
				return link.aroundInvoke.invoke(link.instance, new ChainContext(this.delegate, this.chain, this.index + 1));
			} catch (final InvocationTargetException e) {
				// Unwraps the reflection wrapper so that callers see the exception the interceptor
				// or the bean threw.
				final Throwable cause = e.getCause();
				if (cause instanceof Exception) {
					throw (Exception) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw e;
			}
		}

		@Override
		public Object getTarget() {
			// This and the following methods pass straight to the container's invocation, so
			// parameters set or context data stored by one link are seen by every later link and
			// by the bean.
			return this.delegate.getTarget();
		}

		@Override
		public Object getTimer() {
			return this.delegate.getTimer();
		}

		@Override
		public Method getMethod() {
			return this.delegate.getMethod();
		}

		@Override
		public Constructor<?> getConstructor() {
			return this.delegate.getConstructor();
		}

		@Override
		public Object[] getParameters() {
			return this.delegate.getParameters();
		}

		@Override
		public void setParameters(final Object[] params) {
			this.delegate.setParameters(params);
		}

		@Override
		public Map<String, Object> getContextData() {
			return this.delegate.getContextData();
		}
	}
}
