package backend;

import com.drarivex.shared.engine.config.Config;

import org.junit.rules.ExternalResource;

/**
 * A test's stand-in backend: started before each test, with the app's server setting pointed at it,
 * and stopped after, the setting taken back (Config's user layer outlives the test).
 */
public class StandInBackend extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        Backend.start(0);
        Config.addUserConfigEntry("server-access-point", Backend.baseUrl());
    }

    @Override
    protected void after() {
        Config.removeUserConfigEntry("server-access-point");
        Backend.stop();
    }
}
