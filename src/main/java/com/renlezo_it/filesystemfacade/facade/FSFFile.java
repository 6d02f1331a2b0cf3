package com.renlezo_it.filesystemfacade.facade;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A file or directory of an FSFSystem. Objects are read and written as JSON. Files sort by their
 * absolute path.
 */
public interface FSFFile extends Comparable<FSFFile> {
	FSFFile getChild(String name);

	FSFFile getParentFile();

	String getName();

	String getAbsolutePath();

	boolean exists();

	boolean mkdirs();

	void delete() throws Exception;

	void moveTo(FSFFile target) throws Exception;

	/**
	 * The directory's entries, or null if this is no directory.
	 */
	List<FSFFile> listFiles();

	<K> K readObject(Class<K> clazz) throws Exception;

	void writeObject(Object object) throws Exception;

	InputStream getInputStream() throws Exception;

	OutputStream getOutputStream(boolean append) throws Exception;

	byte[] readAllBytes() throws Exception;
}
