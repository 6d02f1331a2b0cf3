/*
 * Wraps java.io.File and java.nio.file.Files behind the FSFFile facade. createByPath wraps a path,
 * and each wrapper hands out new wrappers for its child, its parent and its directory entries.
 * Objects are stored as UTF-8 JSON through one Gson instance that every file shares.
 */
package com.renlezo_it.filesystemfacade.nativefs;

import com.google.gson.Gson;
import com.renlezo_it.filesystemfacade.facade.FSFFile;
import com.renlezo_it.filesystemfacade.facade.FSFSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * FSFSystem on the device's own file system.
 */
public class NativeFS implements FSFSystem {
	private static final Gson GSON = new Gson();

	@Override
	public FSFFile createByPath(String path) {
		return new NativeFile(new File(path));
	}

	private static class NativeFile implements FSFFile {
		private final File file;

		NativeFile(File file) {
			this.file = file;
		}

		@Override
		public FSFFile getChild(String name) {
			return new NativeFile(new File(file, name));
		}

		@Override
		public FSFFile getParentFile() {
			// Goes through the absolute file first, so a relative path such as "a.txt" gets the
			// working directory as its parent instead of null.
			return new NativeFile(file.getAbsoluteFile().getParentFile());
		}

		@Override
		public String getName() {
			return file.getName();
		}

		@Override
		public String getAbsolutePath() {
			return file.getAbsolutePath();
		}

		@Override
		public boolean exists() {
			return file.exists();
		}

		@Override
		public boolean mkdirs() {
			return file.mkdirs();
		}

		@Override
		public void delete() throws Exception {
			// Files.delete throws if the file is missing or the directory is not empty, whereas
			// File.delete would only return false.
			Files.delete(file.toPath());
		}

		@Override
		public void moveTo(FSFFile target) throws Exception {
			// The target is resolved from its absolute path, so any FSFFile can serve as the
			// target. Without options, Files.move fails if the target already exists.
			Files.move(file.toPath(), new File(target.getAbsolutePath()).toPath());
		}

		@Override
		public List<FSFFile> listFiles() {
			File[] files = file.listFiles();
			// File.listFiles gives null when the path is no directory or cannot be read.
			if (files == null) {
				return null;
			}
			List<FSFFile> result = new ArrayList<>();
			for (File oneFile : files) {
				result.add(new NativeFile(oneFile));
			}
			return result;
		}

		@Override
		public <K> K readObject(Class<K> clazz) throws Exception {
			// Decodes the whole file as UTF-8, the encoding writeObject uses, before Gson parses
			// it.
			return GSON.fromJson(new String(readAllBytes(), StandardCharsets.UTF_8), clazz);
		}

		@Override
		public void writeObject(Object object) throws Exception {
			// Files.write replaces any existing content.
			Files.write(file.toPath(), GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public InputStream getInputStream() throws Exception {
			return new FileInputStream(file);
		}

		@Override
		public OutputStream getOutputStream(boolean append) throws Exception {
			return new FileOutputStream(file, append);
		}

		@Override
		public byte[] readAllBytes() throws Exception {
			return Files.readAllBytes(file.toPath());
		}

		@Override
		public int compareTo(FSFFile other) {
			// Plain string order of absolute paths.
			return getAbsolutePath().compareTo(other.getAbsolutePath());
		}
	}
}
