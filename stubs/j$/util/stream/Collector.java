// Stand-in for the relocated desugared Java library (outside code, no registry serves it): a plain type
// that Stream.java names, with no members of its own.
package j$.util.stream;

/**
 * Lacks supplier, accumulator and finisher, unlike java.util.stream.Collector.
 */
public interface Collector<T, A, R> {
}
