/*
 * Starts the bundle by publishing a fresh UUID as system property dms.uuid and fetching the
 * ProbeSet service, then builds the presence thread, shell and order consumer around that UUID;
 * stop shuts each down and clears the references.
 */
package fr.renvario.lii.bootstrap;

import fr.renvario.lii.basicprobes.ProbeSet;

import java.util.UUID;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {
	
	private PresenceClientThread pct;
	private OrderConsumerThread ct;
	private DMSShell shell;
	private UUID uuid;
	private ProbeSet ps;

	@Override
	public void start(BundleContext context) throws Exception {
		uuid = UUID.randomUUID();
		System.setProperty("dms.uuid", uuid.toString());		
		ServiceReference sr = context.getServiceReference(ProbeSet.class.getName());
		// Without the probe service, start fails by throwing, and no threads are created.
		if(sr == null)
			throw new RuntimeException("BasicProbes service not found!");
		ps = (ProbeSet) context.getService(sr);
		pct = new PresenceClientThread(uuid);
		shell = new DMSShell(uuid, ps);
		// The shell must exist first because the consumer is handed it.
		ct = new OrderConsumerThread(uuid, shell);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if(pct != null) {
			pct.stop();
			pct = null;
		}
		if(ct != null) {
			ct.stop();
			ct = null;
		}
		if(shell != null) {
			shell.stop();
			shell = null;
		}
		uuid = null;
	}

}
