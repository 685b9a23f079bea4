/*
 * A plain JUnit test, without Robolectric, of ServiceBootstrapper's two steps. bootstrap runs each
 * Bootstrappable from the registry on the calling thread, and scheduleStart runs each Startable on
 * another thread. The registry is a stub that filters a fixed list by type. Each service records
 * the thread it ran on in a shared array, and a latch lets the test wait for the start step.
 */
package app.startup;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.services.ServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServiceBootstrapperTest {

    @Test
    public void bootstrapRunsHereAndStartRunsOnAnotherThread() throws Exception {
        // Array slots let the lambdas store their threads, which a plain local variable could not
        // receive.
        Thread[] ranOn = new Thread[2];
        CountDownLatch started = new CountDownLatch(1);
        Bootstrappable bootstrappable = () -> ranOn[0] = Thread.currentThread();
        Startable startable = () -> {
            ranOn[1] = Thread.currentThread();
            started.countDown();
        };
        List<Object> services = Arrays.asList(bootstrappable, startable);
        // Returns every service in the list that is an instance of the requested type, so asking
        // for Bootstrappable yields only the first lambda.
        ServiceRegistry registry = new ServiceRegistry() {
            @Override
            public <T> List<T> getAllServices(Class<T> type) {
                List<T> found = new ArrayList<>();
                for (Object service : services) {
                    if (type.isInstance(service)) {
                        found.add(type.cast(service));
                    }
                }
                return found;
            }
        };
        ServiceBootstrapper bootstrapper = new ServiceBootstrapper(registry);

        // bootstrap must finish before it returns, because the next line reads ranOn[0] without
        // waiting.
        bootstrapper.bootstrap();
        assertSame(Thread.currentThread(), ranOn[0]);
        bootstrapper.scheduleStart();
        // Waits up to 5 s for the other thread; await returns false on timeout, and the test
        // fails.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn[1]);
    }
}
