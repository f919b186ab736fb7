/*
 * Stand-in for the iNEWS access library and the newsroom server, which can't be had here.
 * inewsconf.xml names each system and the folder that holds its queues:
 *   <inews><system name="NRCS" folder="nrcs"/></inews>
 * A system is online while its folder exists; queue A.B.C is the folder A/B/C and each story is
 * a file in it, named by its id.
 */
package de.calvito.inews;

import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.QueueIOException;
import de.calvito.inews.story.IStory;
import de.calvito.inews.story.SimpleStory;
import de.calvito.inews.story.StoryFormatException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class INewsBuilder {
	static final long POLL_MILLIS = 2000;
	private static final INewsBuilder instance = new INewsBuilder();
	private final List<IINewsSystem> systems = new CopyOnWriteArrayList<IINewsSystem>();
	private boolean configured;
	private Timer timer;

	public static INewsBuilder getInstance() {
		return instance;
	}

	public synchronized void configure(File file) throws ConfigurationException {
		XMLConfiguration conf = new XMLConfiguration(file);
		List<IINewsSystem> read = new ArrayList<IINewsSystem>();
		for (HierarchicalConfiguration c : conf.configurationsAt("system")) {
			File folder = new File(file.getAbsoluteFile().getParentFile(), c.getString("[@folder]"));
			read.add(new FolderSystem(c.getString("[@name]"), folder));
		}
		systems.clear();
		systems.addAll(read);
		configured = true;
		if (timer == null) {
			timer = new Timer("iNEWS state", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					for (IINewsSystem s : systems) {
						((FolderSystem) s).poll();
					}
				}
			}, POLL_MILLIS, POLL_MILLIS);
		}
	}

	public boolean isConfigured() {
		return configured;
	}

	public List<IINewsSystem> getINewsSystems() {
		return systems;
	}

	/** The configured system of that name, or null. */
	public IINewsSystem getINewsSystem(String name) {
		for (IINewsSystem s : systems) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	static class FolderSystem implements IINewsSystem {
		final String name;
		final File folder;
		final List<INewsListener> listeners = new CopyOnWriteArrayList<INewsListener>();
		int state;

		FolderSystem(String name, File folder) {
			this.name = name;
			this.folder = folder;
			state = getSystemState();
		}

		void poll() {
			int now = getSystemState();
			if (now != state) {
				state = now;
				for (INewsListener l : listeners) {
					l.stateChanged(this, now);
				}
			}
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getSystemState() {
			return folder.isDirectory() ? 1 : 0;
		}

		@Override
		public void addINewsListener(INewsListener listener) {
			listeners.add(listener);
		}

		@Override
		public IQueue getQueue(String queue) throws INewsStateException, QueueIOException {
			if (getSystemState() != 1) {
				throw new INewsStateException("iNEWS system " + name + " is offline.");
			}
			File dir = new File(folder, queue.replace('.', File.separatorChar));
			if (!dir.isDirectory()) {
				throw new QueueIOException("No such queue on " + name + ": " + queue);
			}
			return new FolderQueue(dir);
		}
	}

	static class FolderQueue implements IQueue {
		final File dir;

		FolderQueue(File dir) {
			this.dir = dir;
		}

		@Override
		public IStory[] getStories() throws QueueIOException {
			File[] files = dir.listFiles(File::isFile);
			Arrays.sort(files);
			IStory[] stories = new IStory[files.length];
			for (int i = 0; i < files.length; i++) {
				stories[i] = read(files[i]);
			}
			return stories;
		}

		@Override
		public IStory getStory(String id) throws QueueIOException {
			File f = new File(dir, id);
			if (!f.isFile()) {
				throw new QueueIOException("Server reply: 550 no such story " + id);
			}
			return read(f);
		}

		private IStory read(File f) throws QueueIOException {
			try {
				IStory story = new SimpleStory();
				story.setNSML(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				return story;
			} catch (IOException | StoryFormatException e) {
				throw new QueueIOException("Could not read story " + f.getName() + ": " + e.getMessage(), e);
			}
		}
	}
}
