package dravedor.erp.framework.event;

import dravedor.erp.gotmodel.event.form.AfterInitEvent;
import dravedor.erp.gotmodel.event.form.FormEvent;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Events reach the listeners of their type (typed, raw with a handler method, raw without) and of their supertypes. */
public class ApplicationEventManagerImplTest {

	private final List<String> calls = new ArrayList<>();

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void dispatchesByEventTypeIncludingSubclasses() {
		ApplicationEventManagerImpl manager = new ApplicationEventManagerImpl();
		manager.addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionLoadedEvent event) {
				calls.add("typed " + event.getSolutinName());
			}
		});
		// raw listener that casts blindly, typed only by its handler method (as in LayeredObjectFactoryImpl)
		manager.addApplicationListener(new ApplicationListener() {
			public void handleSolutionUnLoading(SolutionUnLoadingEvent event) {
				calls.add("raw " + event.getSolutinName());
			}

			@Override
			public void onApplicationEvent(ApplicationEvent event) {
				handleSolutionUnLoading((SolutionUnLoadingEvent) event);
			}
		});
		manager.addApplicationListener(new ApplicationListener<FormEvent>() {
			@Override
			public void onApplicationEvent(FormEvent event) {
				calls.add("form " + event.getFormId());
			}
		});
		manager.addApplicationListener(new ApplicationListener() {
			@Override
			public void onApplicationEvent(ApplicationEvent event) {
				calls.add("all " + event.getClass().getSimpleName());
			}
		});

		manager.publish(new SolutionLoadedEvent("demo"));
		manager.publish(new SolutionUnLoadingEvent("demo"));
		manager.publish(new AfterInitEvent("demo.40000001", null));
		manager.publish(new ServerStartedEvent());
		assertEquals(Arrays.asList("typed demo", "all SolutionLoadedEvent", "raw demo", "all SolutionUnLoadingEvent",
				"form demo.40000001", "all AfterInitEvent", "all ServerStartedEvent"), calls);

		calls.clear();
		manager.removeApplicationListeners(getClass().getClassLoader());
		manager.publish(new SolutionLoadedEvent("demo"));
		assertEquals(Arrays.asList(), calls);
	}
}
