// Part of the phone stand-in: the Robolectric runner that plays the phone for the tests and the
// start. It lets the app's class loader take org.apache.http from httpclient 4.5 (ahead of
// android-all on the class path) instead of android-all's partial copy, which breaks https, and
// leaves the backend stand-in (and org.json, which its state is made of) outside the sandbox,
// so tests and the server share one state.
package standin.phone;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

    static {
        // The JDK sets up its TLS tables (curves, signature schemes) on first use from the
        // security providers present then. Done here, before Robolectric puts its Conscrypt
        // provider first, so that the backend stand-in's https server can start its sessions.
        try {
            SSLContext.getDefault().createSSLEngine();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int tests;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("standin.backend.")
                .doNotAcquirePackage("org.json.")
                // Each install of the app in the start (Start's reinstall), and each test, is part
                // of the configuration, so it gets a sandbox of its own: a new process, whose app
                // statics start fresh.
                .doNotAcquireClass("standin.phone.Install" + System.getProperty("standin.install", "0"))
                .doNotAcquireClass("standin.phone.Test" + (++tests)).build();
    }
}
