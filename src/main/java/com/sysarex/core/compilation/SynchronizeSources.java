package com.sysarex.core.compilation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the built-in snippet sources (internal/snippets) into the user's snippets folder
 * when they are missing there or older.
 */
public class SynchronizeSources {

	public static final Logger Log = LoggerFactory.getLogger("SynchronizeSources");

	/** returns the number of files copied */
	public int synchronize() {
		Path from = new File(SQStructure.INTERNAL_SNIPPETS_PATH).toPath();
		Path to = new File(SQStructure.SNIPPETS_DIR_PATH).toPath();
		int copied = 0;
		try {
			Files.createDirectories(to);
			if (!Files.isDirectory(from)) {
				return 0;
			}
			List<Path> files;
			try (Stream<Path> s = Files.walk(from)) {
				files = s.filter(Files::isRegularFile).collect(Collectors.toList());
			}
			for (Path f : files) {
				Path target = to.resolve(from.relativize(f).toString());
				if (!Files.exists(target) || Files.getLastModifiedTime(target).toMillis() < Files.getLastModifiedTime(f).toMillis()) {
					Files.createDirectories(target.getParent());
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					copied++;
				}
			}
			Log.info("Snippet sources synchronized, " + copied + " file(s) copied.");
		} catch (IOException e) {
			Log.error("Synchronizing snippet sources failed.", e);
		}
		return copied;
	}
}
