// Stand-in for Guava's ListenableFuture (com.google.guava:listenablefuture, served on Maven Central but not
// yet in pom.xml): same name and shape; delete this file once that artifact is a compile dependency.
package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    void addListener(Runnable listener, Executor executor);
}
