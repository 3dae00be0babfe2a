/*
 * Tests the action helpers ResultAction, ValueAction, SingleResultAction and VoidAction against an
 * in-process service from TestUpnp, whose DirectControlPoint runs each action callback on a pool
 * thread. setUp declares four actions: Get returns fixed outputs, Double doubles its input and
 * records the Authorization header, Flaky fails until its third call, and Slow sleeps for two
 * seconds. The calls counter and the authorization field are written by action code on callback
 * threads and read by the test thread afterwards.
 */
package com.evvera.upnp.utils.action;

import static com.evvera.upnp.utils.action.TestUpnp.args;
import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class ActionHelpersTest {

	/**
	 * The test expects Get's outputs Count, Name, Flag and Data to land in these fields position
	 * by position, with the ui4 count as a long and the base64 data as bytes.
	 */
	public static class Result {
		public static final String fieldNames[] = {"count", "name", "flag", "data"};
		public long count;
		public String name;
		public boolean flag;
		public byte[] data;
	}

	private final TestUpnp.DirectControlPoint controlPoint = new TestUpnp.DirectControlPoint();
	/**
	 * Counts Flaky invocations across retries; JUnit gives each test a fresh instance, so each
	 * test starts at 0.
	 */
	private final AtomicInteger calls = new AtomicInteger();
	/**
	 * Volatile because Double writes it on a callback thread and the test reads it on its own
	 * thread.
	 */
	private volatile String authorization;
	private LocalService service;

	@Before
	public void setUp() throws Exception {
		service = new TestUpnp.ServiceBuilder()
				.action("Get", args("Id:string"), args("Count:ui4", "Name:string", "Flag:boolean", "Data:bin.base64"), inv -> {
					inv.setOutput("Count", new UnsignedIntegerFourBytes(7));
					inv.setOutput("Name", "name of " + inv.getInput("Id").getValue());
					inv.setOutput("Flag", true);
					inv.setOutput("Data", new byte[] {1, 2});
				})
				.action("Double", args("Value:ui4"), args("Result:ui4"), inv -> {
					// Null when the invocation carried no credentials, as
					// valueActionConvertsStringInputAndUnsignedOutput checks.
					authorization = inv.getClientInfo().getRequestHeaders().getFirstHeader("Authorization");
					long value = ((UnsignedIntegerFourBytes) inv.getInput("Value").getValue()).getValue();
					inv.setOutput("Result", new UnsignedIntegerFourBytes(2 * value));
				})
				.action("Flaky", args(), args(), inv -> {
					// The first two calls fail with ACTION_FAILED and "not yet"; the third and
					// later ones succeed.
					if (calls.incrementAndGet() < 3)
						inv.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "not yet"));
				})
				.action("Slow", args(), args("Value:string"), inv -> {
					// An interrupt during the two-second sleep ends the action without setting
					// Value.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ex) {
						return;
					}
					inv.setOutput("Value", "late");
				})
				.build("Test");
	}

	@Test
	public void resultFieldsFollowOutputArgumentOrder() throws Exception {
		ResultAction<Result> action = new ResultAction<Result>(controlPoint, service, "Get", Result.class);
		action.setArgument("Id", "a");
		Result result = action.execute();
		assertEquals(7, result.count);
		assertEquals("name of a", result.name);
		assertTrue(result.flag);
		assertArrayEquals(new byte[] {1, 2}, result.data);
	}

	@Test
	public void valueActionConvertsStringInputAndUnsignedOutput() throws Exception {
		ValueAction<Long> action = new ValueAction<Long>(controlPoint, service, "Double");
		// The string "21" is converted to the ui4 input, and the unsigned result 42 comes back as
		// a Long.
		action.setArgument("Value", "21");
		assertEquals(Long.valueOf(42), action.execute());
		assertNull(authorization);
	}

	@Test
	public void invocationContextSendsBasicCredentials() throws Exception {
		SingleResultAction<Long> action = new SingleResultAction<Long>(controlPoint, service, "Double");
		action.setInput("Value", "1");
		action.getInvocationContext().setUserId("user");
		action.getInvocationContext().setPassword("pass");
		assertEquals(Long.valueOf(2), action.execute());
		assertEquals("Basic dXNlcjpwYXNz", authorization);
	}

	@Test
	public void retriesRepeatAFailedAction() throws Exception {
		VoidAction action = new VoidAction(controlPoint, service, "Flaky");
		// Two retries allow three attempts; Flaky succeeds on the third, so the counter ends at 3.
		action.setRetries(2);
		action.execute();
		assertEquals(3, calls.get());
	}

	@Test
	public void lastFailureIsThrownWhenRetriesRunOut() {
		VoidAction action = new VoidAction(controlPoint, service, "Flaky");
		// One retry allows two attempts, both of which fail; the failure of the second is the one
		// thrown.
		action.setRetries(1);
		try {
			action.execute();
			fail();
		} catch (ActionException ex) {
			assertEquals(ErrorCode.ACTION_FAILED.getCode(), ex.getErrorCode());
			assertTrue(ex.getMessage().contains("not yet"));
		}
		assertEquals(2, calls.get());
	}

	@Test
	public void timeoutEndsTheWait() {
		SingleResultAction<String> action = new SingleResultAction<String>(controlPoint, service, "Slow");
		// The wait ends after 200 ms and the message names the limit; the elapsed-time check,
		// under 1500 ms, shows the helper did not wait out the 2000 ms sleep.
		action.setTimeout(200);
		long start = System.currentTimeMillis();
		try {
			action.execute();
			fail();
		} catch (ActionException ex) {
			assertTrue(ex.getMessage().contains("200 ms"));
		}
		assertTrue(System.currentTimeMillis() - start < 1500);
	}

	@Test
	public void unknownActionFails() {
		try {
			// The service has no action named Missing, which gives INVALID_ACTION.
			new VoidAction(controlPoint, service, "Missing").execute();
			fail();
		} catch (ActionException ex) {
			assertEquals(ErrorCode.INVALID_ACTION.getCode(), ex.getErrorCode());
		}
	}
}
