package COM.Lanrizo;

import java.util.Stack;

/** Synchronised Stack.
 * When empty, pop returns null.
 * Push notifies a waiting thread.
 */
public class ResourcePool extends Stack {

  public ResourcePool() {}
  
  public final synchronized Object pop() {
    // Returns null instead of throwing EmptyStackException.
    return empty() ? null : super.pop();
  }

  public final synchronized Object push(Object item) {
    super.push(item);
    // Wakes one thread waiting on this pool's monitor.
    notify();
    return item;
  }
}
