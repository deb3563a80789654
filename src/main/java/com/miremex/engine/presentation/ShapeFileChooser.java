/*
 * File input control that lets the user pick a file to upload or name a file to download. A
 * download value must be a plain file name. Once the control has an SVG id, its parent directory
 * is watched by a WatchService on a background thread. That thread keeps fileExists current and
 * marks it dirty, and fileExists in turn gates the enabled attribute. Watching starts on the first
 * SVG update, or on setValue after registration. It stops on SVG reset, removal from a group,
 * destroy, or when the watch key turns invalid.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Objects;

public class ShapeFileChooser extends ShapeInputControl {
	
	public static final Type TYPE_UPLOAD = Type.TYPE_UPLOAD; 
	public static final Type TYPE_DOWNLOAD = Type.TYPE_DOWNLOAD; 
	
	private static final long serialVersionUID = -308716378090717778L;

	private String title;
	private final Type type;
	private final String accept;
	
	@MireMexInternalAPI
	public volatile String value;
	/**
	 * Written by the watch thread and read when the enabled attribute is built.
	 */
	private transient volatile boolean fileExists;
	
	// File monitoring fields
	// ----------------------
	private transient WatchService watchService;  
	private transient volatile WatchKey watchKey;  
	private transient volatile Path watchedDirectory;  
	private transient volatile Thread watchThread;  
	
	public ShapeFileChooser(Presentable presentable, boolean publicVisible, 
			double x, double y, double width, double height, Color color, Color backgroundColor, 
			boolean enabled, Font font, String title, Type type, String accept, 
			String initialFile) {
		super(presentable, publicVisible, x, y, width, height, color, backgroundColor, font, enabled);
		// The type field is still null here, so the download name check and watching are skipped
		// for initialFile.
		setValue(initialFile);
		this.title = title;
		this.type = type;
		this.accept = accept;
		checkEngineState();
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		if (Objects.equals(title, this.title))
			return;
		this.title = title;
		markDirty(DefaultStyles.DIRTY_PROPERTIES);
	}
	
	public void setValue(String file) {
		setValue(file, false);
	}
	
	public void setValue(String file, boolean notify) {
		// A download name must be non-blank with no '/' or platform separator. For example
		// "out.csv" passes and "data/out.csv" throws.
		if (type == TYPE_DOWNLOAD && (file == null || file.trim().isEmpty() || file.contains("/") || file.contains(File.separator))) {
			throw EngineUtilities.presentableFormattedError(presentable, 
					"File name is incorrect (should be the name of file in the current model directory, files in subfolders are not supported): %s", file);
		}
		this.value = file;
		// Before registration nothing is watched; the first updateSVGProperties starts watching.
		if (type == TYPE_DOWNLOAD && isSvgRegistered())
			startWatching();
		if (notify)
			executeAction();
		markDirty(DefaultStyles.DIRTY_VALUE);
	}
	
	private boolean isSvgRegistered() {
		// An svgId of 0 means no SVG element has been created yet.
		return svgId != 0;
	}

	public String getValue() {
		return value;
	}
	
	private void startWatching() {
		try {
			if (watchService == null)
				watchService = FileSystems.getDefault().newWatchService();
			// A relative name resolves against the process's working directory, and its parent
			// directory is the one watched.
			Path dir = Paths.get(value).toAbsolutePath().normalize().getParent();
			if (dir == null || !Files.exists(dir)) {
				throw EngineUtilities.presentableFormattedError(presentable, "File's parent directory should exist: %s", dir);
			}
			// The directory is registered again only when it changes; the old key is cancelled so
			// its events no longer match watchKey.
			if (watchedDirectory == null || !Files.isSameFile(dir, watchedDirectory)) {
				if (watchKey != null)
					watchKey.cancel();
				watchKey = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY); 
				watchedDirectory = dir;
			}
			// Only one watch thread is started; a later call reuses it while it runs.
			if (watchThread == null) {
				watchThread = new Thread(this::processWatchEvents);
				watchThread.start();
			}
			// Checked at once so the enabled state is right before any event arrives.
			updateFileExists();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Interrupts and forgets the thread, cancels the key, forgets the directory and closes the
	 * service. A take() blocked on the closed service ends with ClosedWatchServiceException, so
	 * the old thread ends while a later startWatching starts a new one that registers again.
	 */
	private void stopWatching() {
		Thread t = watchThread;
		if (t != null) {
			t.interrupt();
			watchThread = null;
		}
		
		WatchKey key = watchKey;
		if (key != null) {
			key.cancel();
			watchKey = null;
		}
		watchedDirectory = null;
		
		WatchService service = watchService;
		if (service != null) {
			try {
				service.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			watchService = null;
		}
	}
	
	/**
	 * Runs on the watch thread, blocking in take() until an event arrives or the thread is
	 * interrupted.
	 */
	void processWatchEvents() {
		try {
			for (;;) {
				WatchKey key;
				try {
					key = watchService.take();
				} catch (InterruptedException ex) {
					return;
				}
				
				// Keys other than the current one, such as a cancelled earlier registration, are
				// logged and never reset.
				if (key != watchKey) {
					System.err.println("WatchKey not recognized!!!");
				} else {
					// Any event in the directory triggers a fresh existence check of the chosen
					// file.
					updateFileExists();
					// Reset is needed to get further events; an invalid key, for example after the
					// directory is deleted, ends watching.
					boolean valid = key.reset();
					if (!valid) {
						stopWatching();
						break;
					}
				}
			}
		} finally {
			// Cleared so a later startWatching can launch a new thread, unless one has already.
			if (watchThread == Thread.currentThread())
				watchThread = null;
		}
	}
	
	private void updateFileExists() {
		boolean exists;
		File f = new File(value);
		// A directory with the chosen name counts as missing.
		exists = f.exists() && f.isFile();
		if (exists != fileExists) {
			fileExists = exists;
			markDirty(DefaultStyles.DIRTY_FILE_EXISTS);
		}
	}
	
	public void destroy() {
		stopWatching();
	}
	
	@Override
	void setGroup(ShapeGroup newGroup) {
		super.setGroup(newGroup);
		// Removal from a group stops watching.
		if (newGroup == null) {
			stopWatching();
		}
	}

	@Override
	protected String getSVGTag() {
		return "ControlFileChooser";
	}

	@Override
	public void resetSVGState() {
		super.resetSVGState();
		// A later updateSVGProperties starts watching again if the control is not registered then.
		stopWatching();
	}
	
	@Override
	public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun, SVGElement parent, SVGElement before) {
		// Registration is read before the base call, which registers it, so watching starts right
		// after the first render.
		boolean isSvgRegistered = isSvgRegistered();
		SVGElement ret = super.updateSVGProperties(commands, drawMode, isRun, parent, before);
		if (type == TYPE_DOWNLOAD && !isSvgRegistered) {
			startWatching();
		}
		return ret;
	}
	
	@Override
	protected void collectSVGAttributes(List<String> attributes, List<String> attributeValues, boolean isRun) {
		super.collectSVGAttributes(attributes, attributeValues, isRun);
		if (isDirty(DefaultStyles.DIRTY_PROPERTIES)) {
			DefaultStyles.addAttribute(attributes, attributeValues, "upload", type == TYPE_UPLOAD);
			DefaultStyles.addAttribute(attributes, attributeValues, "title", title);
			DefaultStyles.addAttribute(attributes, attributeValues, "accept", accept);
		}
		if (isDirty(DefaultStyles.DIRTY_VALUE))
			DefaultStyles.addAttribute(attributes, attributeValues, "value", value);
	}
	
	@Override
	protected void addEnabledAttribute(List<String> attributes, List<String> attributeValues) {
		// A download control is enabled only while its file exists.
		DefaultStyles.addAttribute(attributes, attributeValues, "enabled", enabled && (type == TYPE_UPLOAD || fileExists));
	}
	
	@MireMexInternalAPI
	@Override
	public void executeUserAction(String data) {
		switch (type) {
		case TYPE_UPLOAD:
			// Upload stores the data sent by the client as the value, without setValue's checks or
			// dirty flag; download ignores the data.
			value = data;
			break;
		case TYPE_DOWNLOAD:
			break;
		}
		executeAction();
	}
	
	public enum Type {
		TYPE_UPLOAD, 
		TYPE_DOWNLOAD; 
		
		private Type() {
		}
	}

}
