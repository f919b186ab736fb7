/*
 * Builds a jar that holds printserver/inewsconf.xml and loads HomeConfiguration afresh from a
 * class path that puts that jar first. It checks that the print server home then resolves to the
 * working directory (user.dir) with a trailing separator.
 */
package calvito.printmanager.server.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeConfigurationTest {
	@TempDir
	Path tmp;

	@Test
	void configurationInsideAJarFallsBackToTheOtherSources() throws Exception {
		File jar = tmp.resolve("conf.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("printserver/inewsconf.xml"));
			out.write("<inews/>".getBytes("UTF-8"));
		}
		// The class path is the new jar, the location of HomeConfiguration's own classes and
		// log4j's location. Its parent is the platform loader, which cannot see application
		// classes, so HomeConfiguration and its static state are loaded anew instead of reusing
		// the test's instance.
		URL[] path = { jar.toURI().toURL(), HomeConfiguration.class.getProtectionDomain().getCodeSource().getLocation(),
				Logger.class.getProtectionDomain().getCodeSource().getLocation() };
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			Class<?> c = loader.loadClass(HomeConfiguration.class.getName());
			// Reflection is needed because the class from this loader is a different type from the
			// HomeConfiguration the test is compiled against.
			Object home = c.getMethod("getInstance").invoke(null);
			assertEquals(System.getProperty("user.dir") + File.separator, c.getMethod("getPrintServerHome").invoke(home));
		}
	}
}
