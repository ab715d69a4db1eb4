/*
 * Checks where Main.findDeployDir looks: the auto-deploy property if it names an existing folder,
 * otherwise a bundle folder in user.dir, otherwise null.
 */
package fr.renvario.lii.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.felix.main.AutoProcessor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findDeployDirTriesPropertyThenWorkingFolderThenNone() throws Exception {
		File named = tmp.newFolder("named");
		System.setProperty(AutoProcessor.AUTO_DEPLOY_DIR_PROPERTY, named.getPath());
		assertEquals(named.getPath(), Main.findDeployDir());

		System.setProperty(AutoProcessor.AUTO_DEPLOY_DIR_PROPERTY, tmp.getRoot() + "/missing");
		// Pointing user.dir at the empty temporary root leaves the fallback nothing to find until
		// the bundle folder is created.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		// Main runs from a class folder here, not a jar, so there is no bundle folder beside it
		assertNull(Main.findDeployDir());
		File bundle = tmp.newFolder("bundle");
		assertEquals(bundle.getPath(), Main.findDeployDir());
	}
}
