package net.zalnolia.testng;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import net.zalnolia.event.DetailsEvents;
import net.zalnolia.event.LogEvent;

import org.testng.ITestResult;
import org.testng.Reporter;

public final class TestNGAppender extends AppenderBase<ILoggingEvent> {

	@Override
	protected void append(ILoggingEvent log) {
		ITestResult currentResult = Reporter.getCurrentTestResult();

		// The logger can be hit while no test is actually running
		if (currentResult != null) {
			// The attribute is null when a test never set "uuid", and the event then carries null.
			String uuid = (String) currentResult.getAttribute("uuid");
			LogEvent event = new LogEvent(uuid, log.getLevel().toString(), log.getFormattedMessage());

			DetailsEvents.get().send(event);
			// Reporter will still get the message too
			Reporter.log(event.toString());
		}
	}
}
