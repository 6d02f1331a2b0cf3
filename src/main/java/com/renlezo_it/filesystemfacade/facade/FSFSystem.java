package com.renlezo_it.filesystemfacade.facade;

/**
 * A file system that hands out FSFFile objects by path.
 */
public interface FSFSystem {
	FSFFile createByPath(String path);
}
