package com.sellerio.lib;

import com.sellerio.stubserver.StubServer;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The server stand-in for a test class, as its @ClassRule: started before the class's tests (and so before
 * the Application, which reads the server's address), stopped after them. With freshBus the bus is dropped
 * after the start and after the stop, for the classes whose apps are not TestApps.
 */
public class TestServer extends StubServer implements TestRule {
	private final boolean freshBus;

	public TestServer() {
		this(false);
	}

	public TestServer(boolean freshBus) {
		super(0);
		this.freshBus = freshBus;
	}

	@Override
	public Statement apply(final Statement base, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				begin();
				if (freshBus) TestApp.freshBus();
				try {
					base.evaluate();
				} finally {
					stop();
					if (freshBus) TestApp.freshBus();
				}
			}
		};
	}
}
