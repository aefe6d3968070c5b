package backend;

import com.drarivex.shared.engine.config.Config;

import org.junit.rules.ExternalResource;

/**
 * A test's stand-in backend: started before each test, with the app's server setting pointed at it,
 * and stopped after, the setting taken back (Config's user layer outlives the test).
 */
public class StandInBackend extends ExternalResource {

    private final int mPort;

    /** On port 8089, the shipped config's, when free; else on a free port. */
    public StandInBackend() {
        this(0);
    }

    public StandInBackend(int port) {
        mPort = port;
    }

    @Override
    protected void before() throws Throwable {
        Backend.start(mPort);
        Config.addUserConfigEntry("server-access-point", Backend.baseUrl());
    }

    @Override
    protected void after() {
        Config.removeUserConfigEntry("server-access-point");
        Backend.stop();
    }
}
