package net.zalnolia.testng;

import java.util.ArrayList;
import java.util.List;

import net.zalnolia.event.Events;
import net.zalnolia.event.NewTestMethodEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IMethodInstance;
import org.testng.IMethodInterceptor;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.internal.MethodInstance;

/**
 * Registered as a TestNG method interceptor, so it can replace the run list with expanded copies
 * before any test starts.
 */
public class TestExploder implements IMethodInterceptor {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static boolean ran = false;

	// Breaks out each test method into one instance per browser and version
	@Override
	public List<IMethodInstance> intercept(List<IMethodInstance> methods, ITestContext context) {
		List<IMethodInstance> instances = new ArrayList<>();
		for (IMethodInstance method : methods) {
			// Order is kept: each method's copies stay together, in the position the method had in
			// the input.
			instances.addAll(explode(method, context));
		}
		return instances;
	}

	private List<IMethodInstance> explode(IMethodInstance instance, ITestContext context) {
		List<IMethodInstance> instances = new ArrayList<>();

		// Get the suite and test names for the current test
		String test = context.getCurrentXmlTest().getName();
		String suite =  context.getCurrentXmlTest().getSuite().getName();

		// See if this is one of our n-number of instances to create at runtime or just a single test
		WebTest webTest = instance.getMethod().getConstructorOrMethod().getMethod().getAnnotation(WebTest.class);

		if (webTest != null) {
			ITestNGMethod original = instance.getMethod();

			String[] browsers = webTest.browsers().browsers();
			String[] versions = webTest.versions();
			boolean padded = browsers.length > versions.length;

			if (padded) {
				System.err.println(String.format("Running a test with %s browsers, but only %s versions were specified. %s browsers will start with the latest version.", browsers.length, versions.length, (browsers.length - versions.length)));
				// Pads the versions so there are as many entries as browsers, e.g. {"50"} with 3
				// browsers becomes {"50", "", ""}, and each browser runs only the version at its own
				// index.
				versions = copyAndExpandArray(versions, browsers.length);
			}

			// Produces invocationCount × browsers × versions copies, e.g. 2 × 2 × 3 = 12
			// instances; with padded versions invocationCount × browsers, e.g. 2 × 3 = 6.
			for (int i = 0; i < original.getInvocationCount(); i++) {
				// Re-create instance of test for each matching browser
				for (int b = 0; b < browsers.length; b++) {
					String browser = browsers[b];
					for (String version: padded ? new String[] {versions[b]} : versions) {
						ITestNGMethod clone = original.clone();
						// The outer loop already repeats invocationCount times, so each copy must
						// run once or the runs would multiply again.
						clone.setInvocationCount(1);
						MethodInstance newInstance = new MethodInstance(clone);
						Metadata.getMetadata(clone).put("browser", browser);
						Metadata.getMetadata(clone).put("version", version);
						instances.add(newInstance);
					}
				}
			}
		}
		else{
			instances.add(instance);
		}

		// Announces every returned instance, including unannotated methods passed through
		// unchanged.
		for (IMethodInstance mi : instances) {
			Events.get().send(new NewTestMethodEvent(context, mi.getMethod()));
		}

		return instances;
	}

	/**
	 * newLength must be at least original.length, or arraycopy throws.
	 */
	private String[] copyAndExpandArray(String[] original, int newLength) {
		String[] newVersions = new String[newLength];
		System.arraycopy(original, 0, newVersions, 0, original.length);

		// Fill in the remaining slots with empty strings
		for (int i = original.length; i < newLength; i++) {
			newVersions[i] = "";
		}
		return newVersions;
	}
}
