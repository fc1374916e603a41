/*
 * Base of all server faults: an unchecked exception carrying an exception id and an ordered,
 * read-only list of parameters, each a collection of values. Subclasses build the parameters with
 * the protected wrap helpers and pass them to the constructors. getRawParameters and getMessage
 * both read through getParameterCount and getRawParameter, so overriding those accessors changes
 * every view alike. With inherited set to true and rollback to false, the container passes
 * subclasses to the client as thrown and does not mark the transaction for rollback on their
 * account.
 */
package de.vw.exam.server.shared.common.exception;

import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.ApplicationException;

/**
 * Base of every fault the server reports to its clients. A fault carries an exception id (the kind
 * of fault, see {@code de.vw.exam.shared.common.constants.ExceptionIds}) and an ordered list of
 * parameters; each parameter is a collection of values (names, ids or enum literals) that the
 * client inserts into the text it shows for the exception id.
 * <p>
 * Faults pass through the beans unwrapped. They do not doom the transaction of a bean that catches
 * them; the interceptor that opened the call's entity manager rolls the transaction back when a
 * fault leaves the call (see {@code CreateCurrentEntityManagerInterceptor}).
 */
@ApplicationException(inherited = true, rollback = false)
public abstract class ServerFaultException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Kind of the fault. */
	private final String exceptionId;

	/** Parameters given at construction, used unless a subclass overrides the accessors. */
	private final List<Collection<?>> parameters;

	/**
	 * Creates a fault.
	 *
	 * @param anExceptionId
	 *            the kind of the fault
	 * @param cause
	 *            the cause, may be <code>null</code>
	 */
	protected ServerFaultException(final String anExceptionId, final Throwable cause) {
		// The id also goes to the superclass as its detail message, though the overriding
		// getMessage does not read it. Without parameters the list is the immutable empty list, so
		// the count is 0.
		super(anExceptionId, cause);
		this.exceptionId = anExceptionId;
		this.parameters = Collections.emptyList();
	}

	/**
	 * Creates a fault with its parameters.
	 *
	 * @param anExceptionId
	 *            the kind of the fault
	 * @param cause
	 *            the cause, may be <code>null</code>
	 * @param someParameters
	 *            the parameters, in order
	 */
	protected ServerFaultException(final String anExceptionId, final Throwable cause,
			final Collection<?>... someParameters) {
		super(anExceptionId, cause);
		this.exceptionId = anExceptionId;
		// Arrays.asList wraps the varargs array without copying it, and the unmodifiable view
		// blocks changes through the fault. The order of the arguments is the parameter order.
		this.parameters = Collections.unmodifiableList(Arrays.asList(someParameters));
	}

	/**
	 * @return the kind of the fault
	 */
	public String getExceptionId() {
		return this.exceptionId;
	}

	/**
	 * @return the number of parameters of this fault
	 */
	public int getParameterCount() {
		return this.parameters.size();
	}

	/**
	 * Returns one parameter.
	 *
	 * @param aParameterIndex
	 *            index from 0 to {@link #getParameterCount()} - 1
	 * @return the values of the parameter
	 */
	public Collection<?> getRawParameter(final int aParameterIndex) {
		// Valid indexes run from 0 to count minus 1. Anything else, negative values included,
		// throws the exception built by createException, e.g. index 2 of a two-parameter fault.
		if (aParameterIndex < 0 || aParameterIndex >= this.parameters.size()) {
			throw createException(aParameterIndex);
		}
		return this.parameters.get(aParameterIndex);
	}

	/**
	 * @return all parameters, in order
	 */
	public List<Collection<?>> getRawParameters() {
		// Builds a new modifiable list through getRawParameter rather than copying the field, so
		// subclass overrides are honoured. The collections inside are the stored ones, not copies.
		final int count = getParameterCount();
		final List<Collection<?>> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(getRawParameter(i));
		}
		return result;
	}

	/**
	 * The message is the exception id followed by the parameters, e.g.
	 * <code>NONEXISTENTELEMENT: [x123]; [Package]</code>.
	 */
	@Override
	public String getMessage() {
		// E.g. id CHECKFAILED with parameters [x] and [y] gives "CHECKFAILED: [x]; [y]". With no
		// parameters only the id remains, and a null id prints as "null".
		final StringBuilder b = new StringBuilder(String.valueOf(this.exceptionId));
		final int count = getParameterCount();
		for (int i = 0; i < count; i++) {
			b.append(i == 0 ? ": " : "; ");
			final Collection<?> values = getRawParameter(i);
			// A null parameter collection prints as [] instead of null.
			b.append(values == null ? "[]" : values.toString());
		}
		return b.toString();
	}

	/**
	 * Wraps a single name as a parameter.
	 *
	 * @param name
	 *            the name, may be <code>null</code>
	 * @return a list holding the name
	 */
	protected static List<String> wrapName(final String name) {
		// singletonList accepts null, so a null name becomes a one-element list holding null and
		// still counts as a parameter.
		return Collections.singletonList(name);
	}

	/**
	 * Wraps an element id as a parameter, as the element's PO id.
	 *
	 * @param xmlId
	 *            the XML id of the element, may be <code>null</code>
	 * @return a list holding the PO id
	 */
	protected static List<Long> wrapPOId(final String xmlId) {
		return Collections.singletonList(IdUtil.asPO(xmlId));
	}

	/**
	 * Wraps several names as one parameter.
	 *
	 * @param names
	 *            the names, may be <code>null</code>
	 * @return a list holding the names
	 */
	protected static List<String> wrapNames(final Collection<?> names) {
		// Each element becomes text via String.valueOf, e.g. [3L, null] gives ["3", "null"]. A
		// null collection gives an empty list, and the result is always an unmodifiable copy.
		final List<String> result = new ArrayList<>();
		if (names != null) {
			for (final Object name : names) {
				result.add(String.valueOf(name));
			}
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Wraps the full name given by a fetcher as a parameter. The name is resolved at once, so
	 * the fault does not depend on the model access after it was created.
	 *
	 * @param fullName
	 *            the fetcher, may be <code>null</code>
	 * @return a list holding the full name
	 */
	protected static List<String> wrapName(final IFullNameFetcher fullName) {
		return wrapName(resolve(fullName));
	}

	/**
	 * Resolves the full name of a fetcher; a fetcher that fails gives its string form.
	 *
	 * @param fullName
	 *            the fetcher, may be <code>null</code>
	 * @return the full name or <code>null</code>
	 */
	protected static String resolve(final IFullNameFetcher fullName) {
		if (fullName == null) {
			return null;
		}
		try {
			// Only runtime exceptions fall back to toString; errors still propagate out of the
			// fault's construction.
			return fullName.fullName();
		} catch (final RuntimeException e) {
			return fullName.toString();
		}
	}

	/**
	 * Wraps one enum literal as a parameter.
	 *
	 * @param value
	 *            the literal
	 * @param enumeratorClass
	 *            the enumeration the literal belongs to
	 * @return a list holding the literal
	 */
	protected static <E> Collection<E> wrapEnum(final E value, final Object enumeratorClass) {
		// The class is only checked for null, which throws IllegalArgumentException before any
		// wrapping. The literal itself may be null and is kept as a null entry.
		checkEnumeratorClass(enumeratorClass);
		return Collections.singletonList(value);
	}

	/**
	 * Wraps several enum literals as one parameter.
	 *
	 * @param values
	 *            the literals, may be <code>null</code>
	 * @param enumeratorClass
	 *            the enumeration the literals belong to
	 * @return an unmodifiable copy of the literals
	 */
	protected static <E> Collection<E> wrapEnum(final Collection<? extends E> values, final Object enumeratorClass) {
		checkEnumeratorClass(enumeratorClass);
		// Copies the literals into a new list before making it read-only, so later changes to the
		// caller's collection do not reach the fault; null gives an empty parameter.
		return values == null ? Collections.<E> emptyList() : Collections.unmodifiableList(new ArrayList<E>(values));
	}

	private static void checkEnumeratorClass(final Object enumeratorClass) {
		if (enumeratorClass == null) {
			throw new IllegalArgumentException("enumerator class missing");
		}
	}

	/**
	 * Creates the exception thrown for a parameter index that does not exist.
	 *
	 * @param aParameterIndex
	 *            the bad index
	 * @return the exception to throw
	 */
	protected IndexOutOfBoundsException createException(final int aParameterIndex) {
		// E.g. index 3 on a CheckFailedException with two parameters gives "Parameter 3 of
		// CheckFailedException does not exist, count is 2".
		return new IndexOutOfBoundsException(
				"Parameter " + aParameterIndex + " of " + getClass().getSimpleName() + " does not exist, count is "
						+ getParameterCount());
	}
}
