/*
 * Checks Stream.toList through a proxy Stream whose abstract methods all answer with a copy of the
 * elements, so only the interface's default methods really run. The test expects nulls kept in
 * order, a list that cannot be modified, and an empty list when there are no elements.
 */
package j$.util.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class StreamTest {
  /** A Stream of the given elements that answers toArray and runs its default methods. */
  private static Stream<?> streamOf(Object... elements) {
    // Every abstract call gets a fresh clone of the array, which fits only toArray's return type;
    // the list built from it cannot change the shared elements array.
    InvocationHandler handler = (proxy, method, args) -> method.isDefault()
        ? InvocationHandler.invokeDefault(proxy, method, args) : elements.clone();
    return (Stream<?>) Proxy.newProxyInstance(Stream.class.getClassLoader(), new Class<?>[] {Stream.class}, handler);
  }

  @Test
  public void toListIsAnUnmodifiableCopyWithNullsKept() {
    List<?> list = streamOf("a", null, "b").toList();
    assertEquals(Arrays.asList("a", null, "b"), list);
    assertThrows(UnsupportedOperationException.class, () -> list.remove(0));
    assertEquals(0, streamOf().toList().size());
  }
}
