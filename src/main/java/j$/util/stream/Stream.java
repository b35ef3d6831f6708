/*
 * Declares the object stream operations of the j$.util.stream package. The intermediate methods
 * return a new Stream, or a primitive IntStream, LongStream or DoubleStream. The terminal methods
 * yield a value, an Optional, an array or a collection. Only toList has a body, and it is built on
 * toArray; every other method is left to implementing classes.
 */
package j$.util.stream;

import j$.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

public interface Stream<T> extends BaseStream<T, Stream<T>> {

    Stream<T> filter(Predicate<? super T> predicate);

    <R> Stream<R> map(Function<? super T, ? extends R> mapper);

    IntStream mapToInt(ToIntFunction<? super T> mapper);

    LongStream mapToLong(ToLongFunction mapper);

    DoubleStream mapToDouble(ToDoubleFunction mapper);

    <R> Stream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper);

    IntStream flatMapToInt(Function mapper);

    LongStream flatMapToLong(Function mapper);

    DoubleStream flatMapToDouble(Function mapper);



    Stream distinct();

    Stream sorted();

    Stream sorted(Comparator comparator);

    Stream<T> peek(Consumer<? super T> action);

    Stream limit(long n);

    Stream skip(long n);

    Stream takeWhile(Predicate predicate);

    Stream dropWhile(Predicate predicate);


    void forEach(Consumer action);

    void forEachOrdered(Consumer<? super T> action);

    Object[] toArray();

    Object[] toArray(IntFunction generator);

    Object reduce(Object identity, BinaryOperator accumulator);

    /**
     * Unlike the two-argument form, this takes no identity value, so its result is an Optional
     * that can be empty.
     */
    Optional reduce(BinaryOperator accumulator);

    Object reduce(Object identity, BiFunction accumulator, BinaryOperator combiner);

    Object collect(Supplier supplier,
                  BiConsumer accumulator,
                  BiConsumer combiner);

    <R, A> R collect(Collector<? super T, A, R> collector);


    Optional min(Comparator comparator);

    Optional max(Comparator comparator);

    long count();

    boolean anyMatch(Predicate<? super T> predicate);

    boolean allMatch(Predicate<? super T> predicate);

    boolean noneMatch(Predicate predicate);

    Optional findFirst();

    Optional findAny();

    default List toList() {
        // Copies the toArray result into a new ArrayList before wrapping it, so the list is not
        // backed by that array. The unmodifiable wrapper makes every mutating call throw
        // UnsupportedOperationException, and an empty stream gives an empty list.
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(toArray())));
    }
}
