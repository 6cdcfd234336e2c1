package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** The base layer's and the test solution's jobs listed, declared and executed; a dynamic Groovy job compiled under the solution and run. */
public class JobServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void jobsAreListedDeclaredExecutedAndCompiledDynamically() {
		// as ServiceDispatcher does for every call
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		JobService jobService = ObjectContainer.getInstance(JobService.class);

		List<Map<String, String>> jobs = jobService.jobs();
		// The base layer's job comes before the solution's job.
		assertEquals(Arrays.asList("ent.EchoJob", "demo.app.HelloJob"), jobs.stream().map(j -> j.get("jobName")).collect(Collectors.toList()));
		assertEquals(Arrays.asList("EchoJob", "Greets"), jobs.stream().map(j -> j.get("jobDescription")).collect(Collectors.toList()));

		Map<String, Object> declaration = jobService.jobDeclaration("demo.app.HelloJob");
		assertEquals("Greets", declaration.get("jobDescription"));
		assertEquals("String", declaration.get("paramType"));
		assertEquals("String", declaration.get("returnType"));
		assertEquals(Boolean.FALSE, declaration.get("paramClipboard"));

		// execute takes the parameter's type name and then its value.
		assertEquals("Hello Bob", jobService.execute("demo.app.HelloJob", "String", "Bob"));
		assertEquals("echo x", jobService.execute("ent.EchoJob", "String", "x"));

		// HelloJob is used without an import, so it must resolve in this same jobs package.
		String code = "package demo.layers.app.jobs;\n"
				+ "import dravedor.erp.gotmodel.job.DravedorJob;\n"
				+ "public class DynamicJob extends DravedorJob {\n"
				+ "	public Object execute() {\n"
				+ "		return new HelloJob().execute(\"Groovy\");\n"
				+ "	}\n"
				+ "}\n";
		assertEquals("Hello Groovy", jobService.executeDynamicJob(code));
		try {
			// Only the package line differs from the accepted code, so the refusal rests on the
			// package alone.
			jobService.executeDynamicJob(code.replace("package demo.layers.app.jobs;", "package demo.layers.app.classes;"));
			fail("dynamic code outside a jobs package is refused");
		} catch (ERPException e) {
			assertEquals("Job代码错误，仅支持jobs包文件", e.getMessage());
		}
	}
}
