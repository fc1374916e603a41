package de.vw.exam.shared.common.someip.exammodel;

/**
 * An operation that uses no serialization data of the service: deinit, waitUntilEvent and
 * getRecentEvents, told apart by the operation name.
 */
public class ImplWithoutDataProto extends OpImplementationProto {
}
