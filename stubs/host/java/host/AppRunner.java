/*
 * The app's host here: Robolectric, with the stand-in servers started once per JVM on loopback and
 * kept outside Robolectric's sandboxes, so that every test and the start command share them.
 */
package host;

import java.io.IOException;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.CompanyServer;

public class AppRunner extends RobolectricTestRunner {

    private static CompanyServer server;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The company server stand-in, on the port that the run's proxy setting names. */
    public static synchronized CompanyServer server() {
        if (server == null) {
            try {
                server = new CompanyServer(Integer.getInteger("http.proxyPort"),
                        System.getProperty("server.data", "stubs/server/data.json")).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        server();
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server.").doNotAcquireClass(AppRunner.class.getName()).build();
    }
}
