package fr.renvario.lii.basicprobes;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the ProbeSet service; the framework takes it away when the bundle stops.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		context.registerService(ProbeSet.class.getName(), new ProbeSet(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
